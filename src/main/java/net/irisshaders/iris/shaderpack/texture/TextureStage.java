/*
 * Maps the stage names used in texture overrides in shaders.properties to the stage groups they
 * apply to.
 */
package net.irisshaders.iris.shaderpack.texture;

import java.util.Optional;

/**
 * The group of programs that a custom texture override (texture.&lt;stage&gt;.&lt;name&gt; in
 * shaders.properties) applies to.
 */
public enum TextureStage {
	SETUP,
	BEGIN,
	SHADOWCOMP,
	PREPARE,
	GBUFFERS_AND_SHADOW,
	DEFERRED,
	COMPOSITE_AND_FINAL;

	public static Optional<TextureStage> parse(String name) {
		return switch (name) {
			case "setup" -> Optional.of(SETUP);
			case "begin" -> Optional.of(BEGIN);
			case "shadowcomp" -> Optional.of(SHADOWCOMP);
			case "prepare" -> Optional.of(PREPARE);
			// The single name gbuffers selects the group shared by gbuffers and shadow programs,
			// as composite does for composite and final.
			case "gbuffers" -> Optional.of(GBUFFERS_AND_SHADOW);
			case "deferred" -> Optional.of(DEFERRED);
			case "composite" -> Optional.of(COMPOSITE_AND_FINAL);
			// Matching is exact and case-sensitive, so an unknown name or a variant such as
			// "Setup" gives empty instead of throwing.
			default -> Optional.empty();
		};
	}
}
