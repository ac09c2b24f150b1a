package net.irisshaders.iris.pipeline.transform;

/**
 * The shader stages of a pack program, each with the file extension that its source has in a pack.
 */
public enum PatchShaderType {
	VERTEX(".vsh"),
	TESS_CONTROL(".tcs"),
	TESS_EVAL(".tes"),
	GEOMETRY(".gsh"),
	FRAGMENT(".fsh"),
	COMPUTE(".csh");

	public final String extension;

	PatchShaderType(String extension) {
		this.extension = extension;
	}
}
