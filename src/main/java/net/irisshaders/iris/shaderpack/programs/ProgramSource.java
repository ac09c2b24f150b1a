package net.irisshaders.iris.shaderpack.programs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.include.AbsolutePackPath;
import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.OptionSet;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import net.irisshaders.iris.shaderpack.option.values.MutableOptionValues;
import net.irisshaders.iris.shaderpack.properties.ProgramDirectives;

import org.anarres.cpp.DefaultPreprocessorListener;
import org.anarres.cpp.Feature;
import org.anarres.cpp.LexerException;
import org.anarres.cpp.Preprocessor;
import org.anarres.cpp.StringLexerSource;
import org.anarres.cpp.Token;

/**
 * One program of a pack: its name, the preprocessed source of each stage it has, and its
 * directives.
 */
public final class ProgramSource {
	/**
	 * #version and #extension lines, which the preprocessor would drop; group 1 is the directive.
	 */
	private static final Pattern KEPT = Pattern.compile("^\\s*(#\\s*(?:version|extension)\\b.*)$");
	private static final String MARK = "/*iris_kept:";
	private static final Pattern RESTORE = Pattern.compile("^\\s*/\\*iris_kept:(.*)\\*/\\s*$");

	private final String name;
	private final Map<PatchShaderType, String> sources;
	private final ProgramDirectives directives;

	public ProgramSource(String name, Map<PatchShaderType, String> sources, ProgramDirectives directives) {
		this.name = name;
		this.sources = Collections.unmodifiableMap(new EnumMap<>(sources));
		this.directives = directives;
	}

	/**
	 * Reads /&lt;name&gt;.vsh, .tcs, .tes, .gsh, .fsh and .csh from the graph, empty unless it has
	 * a vertex and a fragment stage or a compute stage. Each stage has its includes resolved, its
	 * option values written (a realtime option's uniform expression, else the chosen value), is
	 * run through the C preprocessor with comments kept, and gets the declarations of the
	 * realtime uniforms it reads after its leading directives. Directives come from the fragment
	 * stage. A preprocessor error fails the load.
	 */
	public static Optional<ProgramSource> load(IncludeGraph graph, String name, OptionSet options, MutableOptionValues values,
											   RealtimeSettings realtime, Properties shadersProperties) throws IOException {
		Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
		for (PatchShaderType type : PatchShaderType.values()) {
			AbsolutePackPath path = AbsolutePackPath.fromAbsolutePath("/" + name + type.extension);
			if (!graph.getNodes().containsKey(path)) continue;
			StringBuilder text = new StringBuilder();
			for (String line : graph.flatten(path)) {
				line = options.apply(line, key -> {
					String live = realtime.sourceValue(key);
					return live != null ? live : values.getStringValueOrDefault(key);
				});
				Matcher kept = KEPT.matcher(line);
				// Trailing comments are dropped so the mark's comment cannot end early.
				text.append(kept.matches() ? MARK + kept.group(1).replaceFirst("//.*", "").replace("*/", "") + "*/" : line).append('\n');
			}
			sources.put(type, declareRealtime(preprocess(path.getPathString(), text.toString()), realtime));
		}
		boolean graphics = sources.containsKey(PatchShaderType.VERTEX) && sources.containsKey(PatchShaderType.FRAGMENT);
		if (!graphics && !sources.containsKey(PatchShaderType.COMPUTE)) return Optional.empty();
		return Optional.of(new ProgramSource(name, sources, new ProgramDirectives(name, sources.get(PatchShaderType.FRAGMENT), shadersProperties)));
	}

	private static String preprocess(String file, String source) throws IOException {
		DefaultPreprocessorListener listener = new DefaultPreprocessorListener();
		StringBuilder out = new StringBuilder();
		try (Preprocessor preprocessor = new Preprocessor()) {
			preprocessor.addFeature(Feature.KEEPCOMMENTS);
			preprocessor.setListener(listener);
			preprocessor.addInput(new StringLexerSource(source, true));
			for (Token token = preprocessor.token(); token.getType() != Token.EOF; token = preprocessor.token()) {
				out.append(token.getText());
			}
		} catch (LexerException e) {
			throw new IOException("Could not preprocess " + file, e);
		}
		if (listener.getErrors() > 0) {
			throw new IOException("Could not preprocess " + file + ": " + listener.getErrors() + " errors");
		}
		List<String> lines = new ArrayList<>();
		for (String line : out.toString().lines().toList()) {
			Matcher restore = RESTORE.matcher(line);
			lines.add(restore.matches() ? restore.group(1).trim() : line);
		}
		return String.join("\n", lines) + "\n";
	}

	/**
	 * Inserts the realtime uniform declarations before the first line that is neither blank nor a
	 * directive.
	 */
	private static String declareRealtime(String source, RealtimeSettings realtime) {
		String declarations = realtime.declarationsFor(source);
		if (declarations.isEmpty()) return source;
		List<String> lines = new ArrayList<>(source.lines().toList());
		int at = 0;
		while (at < lines.size() && (lines.get(at).isBlank() || lines.get(at).trim().startsWith("#"))) at++;
		lines.add(at, declarations.stripTrailing());
		return String.join("\n", lines) + "\n";
	}

	public String getName() {
		return name;
	}

	/**
	 * Every stage this program has, for the program classes that take a map of stages.
	 */
	public Map<PatchShaderType, String> getSources() {
		return sources;
	}

	public Optional<String> getVertexSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.VERTEX));
	}

	public Optional<String> getTessControlSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.TESS_CONTROL));
	}

	public Optional<String> getTessEvalSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.TESS_EVAL));
	}

	public Optional<String> getGeometrySource() {
		return Optional.ofNullable(sources.get(PatchShaderType.GEOMETRY));
	}

	public Optional<String> getFragmentSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.FRAGMENT));
	}

	public Optional<String> getComputeSource() {
		return Optional.ofNullable(sources.get(PatchShaderType.COMPUTE));
	}

	public ProgramDirectives getDirectives() {
		return directives;
	}
}
