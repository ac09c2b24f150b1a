package net.irisshaders.iris.shaderpack.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.blending.BlendMode;
import net.irisshaders.iris.gl.blending.BlendModeFunction;
import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendInformation;

/**
 * What a program's source comments and the pack's shaders.properties direct for it: the targets
 * it draws to and its blending.
 */
public final class ProgramDirectives {
	/**
	 * Group 1 is one digit per target, e.g. "/* DRAWBUFFERS:037 *&#47;" draws to 0, 3 and 7;
	 * group 2 is a comma list, e.g. "/* RENDERTARGETS: 0,12 *&#47;".
	 */
	private static final Pattern DRAW_BUFFERS = Pattern.compile("/\\*\\s*(?:DRAWBUFFERS\\s*:\\s*(\\d*)|RENDERTARGETS\\s*:\\s*([\\d\\s,]*))\\s*\\*/");
	/**
	 * The targets of a program that names none: it writes its first output only.
	 */
	private static final int[] DEFAULT_DRAW_BUFFERS = {0};

	private final int[] drawBuffers;
	private final boolean unknownDrawBuffers;
	private final BlendModeOverride blendModeOverride;
	private final List<BufferBlendInformation> bufferBlendOverrides = new ArrayList<>();

	/**
	 * Reads the last draw buffer comment of <code>source</code> (null for a program without a
	 * fragment stage), and blend.&lt;name&gt; and blend.&lt;name&gt;.&lt;target&gt; from
	 * shaders.properties, each "off" or four factors, e.g. "SRC_ALPHA ONE_MINUS_SRC_ALPHA ONE ZERO".
	 */
	public ProgramDirectives(String name, String source, Properties shadersProperties) {
		int[] found = null;
		if (source != null) {
			Matcher matcher = DRAW_BUFFERS.matcher(source);
			while (matcher.find()) {
				found = matcher.group(1) != null
					? matcher.group(1).chars().map(digit -> digit - '0').toArray()
					: Arrays.stream(matcher.group(2).split(",")).map(String::trim).filter(index -> !index.isEmpty()).mapToInt(Integer::parseInt).toArray();
			}
		}
		this.unknownDrawBuffers = found == null;
		this.drawBuffers = found == null ? DEFAULT_DRAW_BUFFERS.clone() : found;

		String prefix = "blend." + name;
		String program = shadersProperties.getProperty(prefix);
		// "off" overrides with a null mode, meaning no blending; an invalid value overrides nothing.
		this.blendModeOverride = program == null ? null : program.trim().equalsIgnoreCase("off") ? new BlendModeOverride(null)
			: parseBlend(prefix, program).map(BlendModeOverride::new).orElse(null);
		for (String key : shadersProperties.stringPropertyNames()) {
			if (!key.startsWith(prefix + ".")) continue;
			String target = key.substring(prefix.length() + 1);
			int index = target.startsWith("colortex") ? parseIndex(target.substring("colortex".length()))
				: PackRenderTargetDirectives.LEGACY_RENDER_TARGETS.indexOf(target);
			if (index < 0) {
				Iris.logger.warn("Ignoring " + key + ": " + target + " is not a render target");
				continue;
			}
			String value = shadersProperties.getProperty(key);
			if (value.trim().equalsIgnoreCase("off")) {
				bufferBlendOverrides.add(new BufferBlendInformation(index, null));
			} else {
				parseBlend(key, value).ifPresent(mode -> bufferBlendOverrides.add(new BufferBlendInformation(index, mode)));
			}
		}
	}

	private static int parseIndex(String digits) {
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Empty, with a warning, when the value is not four blend factors.
	 */
	private static Optional<BlendMode> parseBlend(String key, String value) {
		String[] factors = value.trim().split("\\s+");
		try {
			if (factors.length != 4) throw new IllegalArgumentException("expected 4 blend factors");
			int[] ids = Arrays.stream(factors).mapToInt(factor -> BlendModeFunction.valueOf(factor.toUpperCase(Locale.ROOT)).getGlId()).toArray();
			return Optional.of(new BlendMode(ids[0], ids[1], ids[2], ids[3]));
		} catch (IllegalArgumentException e) {
			Iris.logger.warn("Ignoring " + key + "=" + value + ": " + e.getMessage());
			return Optional.empty();
		}
	}

	public int[] getDrawBuffers() {
		return drawBuffers.clone();
	}

	/**
	 * True when the source names no draw buffers, so getDrawBuffers gives the default {0}.
	 */
	public boolean hasUnknownDrawBuffers() {
		return unknownDrawBuffers;
	}

	public Optional<BlendModeOverride> getBlendModeOverride() {
		return Optional.ofNullable(blendModeOverride);
	}

	public List<BufferBlendInformation> getBufferBlendOverrides() {
		return List.copyOf(bufferBlendOverrides);
	}
}
