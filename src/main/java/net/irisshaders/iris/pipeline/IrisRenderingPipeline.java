package net.irisshaders.iris.pipeline;

import com.google.common.base.Suppliers;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import io.github.douira.glsl_transformer.parser.ParsingException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.FramebufferDescription;
import net.irisshaders.iris.backend.GraphicsPipeline;
import net.irisshaders.iris.backend.GraphicsShader;
import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.backend.PipelineState;
import net.irisshaders.iris.gl.buffer.ShaderStorageBufferHolder;
import net.irisshaders.iris.gl.framebuffer.ViewportData;
import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.texture.TextureType;
import net.irisshaders.iris.pipeline.programs.CompositeProgram;
import net.irisshaders.iris.pipeline.programs.ComputeProgram;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.WorldShaderTransformer;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.OptionSet;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import net.irisshaders.iris.shaderpack.option.values.MutableOptionValues;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.properties.PackRenderTargetDirectives;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.ColorAttachmentPlan;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.targets.WorldRenderTargets;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;

import net.minecraft.client.Minecraft;
import org.joml.Vector4f;

/**
 * The pipeline of a loaded shader pack: the programs of its shaders folder, its realtime options,
 * and its world targets, made on first use at the size of the game's main target.
 */
public class IrisRenderingPipeline implements WorldRenderingPipeline {
	/**
	 * Render-target usage: copy source and destination, sampled, and render attachment.
	 */
	private static final int TARGET_USAGE = 15;

	private final Map<String, ProgramSource> programs = new TreeMap<>();
	private final RealtimeSettings realtime;
	private final WorldRenderTargets.Phase phase = WorldRenderTargets.Phase.OPAQUE;
	private WorldRenderTargets worldTargets;
	private RenderTargets targets;
	private PackSamplers samplers;
	private final List<Runnable> passes = new ArrayList<>();
	/**
	 * Patches and compiles each pass's programs, run once every program has registered its samplers.
	 */
	private final List<Runnable> preparations = new ArrayList<>();
	private long frame;
	private long clearedFrame = -1;
	private final Map<Integer, Long> bufferSizes = new TreeMap<>();
	private final Set<Integer> mipmapped = new HashSet<>();
	/**
	 * image.&lt;name&gt; = &lt;sampler&gt; &lt;format&gt; &lt;internal format&gt; &lt;pixel type&gt; &lt;clear&gt;
	 * &lt;relative&gt; &lt;width or scale&gt; &lt;height or scale&gt;, by image name.
	 */
	private final Map<String, String[]> imageDirectives = new TreeMap<>();
	private final Map<String, IrisImage> images = new TreeMap<>();
	private ShaderStorageBufferHolder buffers;
	private final Map<com.mojang.blaze3d.pipeline.RenderPipeline, IrisRenderPipeline> overrides = new IdentityHashMap<>();

	/**
	 * Loads every program in the pack's shaders folder with the options' default values.
	 */
	public IrisRenderingPipeline(Path packRoot) throws IOException {
		Path shaders = packRoot.resolve("shaders");
		IncludeGraph graph = IncludeGraph.load(shaders);
		OptionSet options = OptionSet.read(graph);
		MutableOptionValues values = new MutableOptionValues(options, Map.of());
		Path propertiesFile = shaders.resolve("shaders.properties");
		String shadersText = Files.exists(propertiesFile) ? Files.readString(propertiesFile) : "";
		Properties shadersProperties = new Properties();
		shadersProperties.load(new StringReader(shadersText));
		shadersProperties.stringPropertyNames().stream().filter(key -> key.matches("bufferObject\\.\\d+")).forEach(key ->
			bufferSizes.put(Integer.parseInt(key.substring(13)), Long.parseLong(shadersProperties.getProperty(key).trim())));
		shadersProperties.stringPropertyNames().stream().filter(key -> key.startsWith("image.")).forEach(key ->
			imageDirectives.put(key.substring(6), shadersProperties.getProperty(key).trim().split("\\s+")));
		realtime = RealtimeSettings.create(read(shaders.resolve(RealtimeSettings.FILE_NAME)), options, graph, shadersText, values);

		for (var path : graph.getNodes().keySet()) {
			String file = path.getPathString().substring(1);
			for (PatchShaderType type : PatchShaderType.values()) {
				String name = file.substring(0, file.length() - type.extension.length());
				if (file.endsWith(type.extension) && name.indexOf('/') < 0 && !programs.containsKey(name)) {
					ProgramSource.load(graph, name, options, values, realtime, shadersProperties)
						.ifPresent(program -> programs.put(name, program));
				}
			}
		}
	}

	private static Properties read(Path file) throws IOException {
		Properties properties = new Properties();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				properties.load(reader);
			}
		}
		return properties;
	}

	public Optional<ProgramSource> getProgram(String name) {
		return Optional.ofNullable(programs.get(name));
	}

	public RealtimeSettings getRealtimeSettings() {
		return realtime;
	}

	public boolean shouldOverrideShaders() {
		return true;
	}

	public WorldRenderTargets.Phase getWorldTargetPhase() {
		return phase;
	}

	/**
	 * Made on first use, outside any pass: one target per color index that a gbuffers or shadow
	 * program draws to, each program registered for its phase (water, hand water and weather draw
	 * translucent), then the composite passes and the pack's programs for every game pipeline
	 * compiled so far, and last the composite passes' programs are compiled.
	 */
	public WorldRenderTargets getWorldTargets() {
		if (worldTargets == null) {
			GpuTexture main = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
			int width = main.getWidth(0);
			int height = main.getHeight(0);
			int count = 1;
			for (ProgramSource program : programs.values()) {
				for (int index : program.getDirectives().getDrawBuffers()) count = Math.max(count, index + 1);
			}
			List<String> sources = programs.values().stream().flatMap(program -> program.getSources().values().stream()).toList();
			Map<Integer, InternalTextureFormat> formats = PackRenderTargetDirectives.readFormats(sources);
			mipmapped.addAll(PackRenderTargetDirectives.readMipmapped(sources));
			List<RenderTarget> color = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				int levels = mipmapped.contains(i) ? 32 - Integer.numberOfLeadingZeros(Math.max(width, height)) : 1;
				color.add(target("colortex" + i, formats.getOrDefault(i, InternalTextureFormat.RGBA8), width, height, levels));
			}
			var device = RenderSystem.getDevice();
			buffers = new ShaderStorageBufferHolder(bufferSizes);
			imageDirectives.forEach((name, directive) -> {
				boolean relative = Boolean.parseBoolean(directive[5]);
				images.put(name, Iris.getRenderBackend().createImage(name, TextureType.TEXTURE_2D, InternalTextureFormat.valueOf(directive[2]).toGpuFormat(),
					relative ? (int) (width * Float.parseFloat(directive[6])) : Integer.parseInt(directive[6]),
					relative ? (int) (height * Float.parseFloat(directive[7])) : Integer.parseInt(directive[7]), 1, true));
			});
			targets = new RenderTargets(color, device.createTexture("Iris depth", TARGET_USAGE, GpuFormat.D32_FLOAT,
				width, height, 1, 1), device.getDeviceInfo().limits().maxColorAttachments());
			int shadowCount = count;
			// Shadow targets are made only when a shadow pass first asks for them.
			worldTargets = new WorldRenderTargets(targets, Suppliers.memoize(() -> {
				List<RenderTarget> shadow = new ArrayList<>();
				for (int i = 0; i < shadowCount; i++) {
					shadow.add(target("shadowcolor" + i, InternalTextureFormat.RGBA8, width, height, 1));
				}
				return new ShadowRenderTargets(shadow, device.createTexture("Iris shadow depth", TARGET_USAGE, GpuFormat.D32_FLOAT, width, height, 1, 1));
			}), Set.of(), Set.of());
			for (ProgramSource program : programs.values()) {
				String name = program.getName();
				if (name.startsWith("gbuffers_") || name.startsWith("shadow") && !name.startsWith("shadowcomp")) {
					worldTargets.register(name, program.getDirectives().getDrawBuffers(), List.of(name.startsWith("shadow")
						? WorldRenderTargets.Phase.SHADOW
						: name.matches("gbuffers_(water|hand_water|weather)") ? WorldRenderTargets.Phase.TRANSLUCENT : WorldRenderTargets.Phase.OPAQUE));
				}
			}
			prepareComposites();
			IrisPipelines.getPipelines().forEach(this::getRenderPipeline);
			preparations.forEach(Runnable::run);
		}
		// The first use in a frame comes before its first world pass: the frame counter and timer
		// advance, and both sides of every color target start the frame cleared.
		if (clearedFrame != frame) {
			clearedFrame = frame;
			SystemTimeUniforms.COUNTER.beginFrameUpdate();
			SystemTimeUniforms.TIMER.beginFrame();
			List<GpuTextureView> views = new ArrayList<>();
			for (int i = 0; i < targets.count(); i++) {
				views.add(targets.get(i).getTextureView(false, false));
				views.add(targets.get(i).getTextureView(true, false));
			}
			Iris.getRenderBackend().commands().clearColors(views, new Vector4f());
			images.forEach((name, image) -> {
				if (Boolean.parseBoolean(imageDirectives.get(name)[4])) image.clear();
			});
		}
		return worldTargets;
	}

	/**
	 * The pack's program for one of the game's world pipelines: gbuffers_ and the last part of
	 * the pipeline's location, else gbuffers_basic; null when the pack has neither.
	 */
	public IrisRenderPipeline getRenderPipeline(com.mojang.blaze3d.pipeline.RenderPipeline source) {
		return overrides.computeIfAbsent(source, this::createRenderPipeline);
	}

	private IrisRenderPipeline createRenderPipeline(com.mojang.blaze3d.pipeline.RenderPipeline source) {
		String location = source.location();
		ProgramSource program = programs.getOrDefault("gbuffers_" + location.substring(location.lastIndexOf('/') + 1), programs.get("gbuffers_basic"));
		if (program == null) {
			return null;
		}

		String name = program.getName();
		WorldRenderTargets world = getWorldTargets();
		ColorAttachmentPlan.Program outputs = world.getAttachmentPlan(phase, name).program(name);
		ShaderResourceLayout layout = parsed(name, () -> VulkanShaderPatcher.discover(program.getSources())).layout();
		BufferUniformHolder uniforms = new BufferUniformHolder(layout);
		ProgramResources resources = new ProgramResources(samplers(), layout);
		resources.addStorageBuffers(buffers);
		resources.finish();
		registerUniforms(uniforms);
		List<VertexFormat> formats = source.getVertexFormatBindings();
		Map<PatchShaderType, String> sources = WorldShaderTransformer.vertexInputs(program.getSources(), WorldShaderTransformer.availableFormats(formats));
		PatchedShader patched = TransformPatcher.patchProgram(name, sources, resources, uniforms, outputs);
		GraphicsShader shader = Iris.getRenderBackend().createGraphicsShader(name, patched, resources, uniforms);
		uniforms.resolveLayout(shader.getSource().layout());

		// Each vertex input reads the element of the game's vertex format with its name.
		List<PipelineState.Attribute> attributes = WorldShaderTransformer.attributes(shader.getSource().sources().get(PatchShaderType.VERTEX), formats);
		List<GpuFormat> colors = world.getFramebuffer(phase, name).getColorViews().stream().map(view -> view.texture().getFormat()).toList();
		GraphicsPipeline pipeline = shader.createPipeline(new PipelineState(new FramebufferDescription(colors, null),
			outputs.blends(program.getDirectives(), null), attributes, formats.getFirst().getVertexSize(), source, false, null));
		return new IrisRenderPipeline(new ExtendedShader(name, pipeline, uniforms, resources), source, formats);
	}

	/**
	 * Runs once the world is drawn: the pack's composite passes in their order, a compute program
	 * before the graphics program of its pass, then final into the game's main target. A pass
	 * reads each colortex from the side that the last write left it on and writes the other.
	 */
	public void renderComposites() {
		prepareComposites();
		passes.forEach(Runnable::run);
		frame++;
	}

	/**
	 * Made once, before any program is patched: the pack's samplers are all registered before its
	 * sampler layout is built.
	 */
	private void prepareComposites() {
		getWorldTargets();
		if (passes.isEmpty()) {
			Set<Integer> flipped = new HashSet<>();
			programs.keySet().stream().filter(name -> name.matches("composite\\d*"))
				.sorted(Comparator.comparingInt(name -> name.length() == 9 ? 0 : Integer.parseInt(name.substring(9))))
				.forEach(name -> addPass(programs.get(name), flipped, false));
			getProgram("final").ifPresent(program -> addPass(program, flipped, true));
		}
	}

	private void addPass(ProgramSource program, Set<Integer> flipped, boolean last) {
		String name = program.getName();
		GpuTexture main = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
		Set<Integer> read = Set.copyOf(flipped);
		program.getComputeSource().ifPresent(source -> {
			ComputeProgram compute = parsed(name, () -> new ComputeProgram(samplers(), name, source));
			bindTargets(compute.getResources(), read);
			registerUniforms(compute.getUniforms());
			preparations.add(compute::prepare);
			passes.add(() -> compute.dispatch(main.getWidth(0), main.getHeight(0)));
		});
		if (program.getVertexSource().isEmpty()) {
			return;
		}

		int[] drawBuffers = last ? new int[]{0} : program.getDirectives().getDrawBuffers();
		Set<Integer> writesToAlt = new HashSet<>();
		for (int index : drawBuffers) {
			if (!read.contains(index)) writesToAlt.add(index);
			if (!last && !flipped.remove(index)) flipped.add(index);
		}
		ColorAttachmentPlan.Program outputs = new ColorAttachmentPlan.Builder().program(name, drawBuffers, writesToAlt)
			.build(targets.maxDrawBuffers()).program(name);
		Map<PatchShaderType, String> sources = new EnumMap<>(program.getSources());
		sources.remove(PatchShaderType.COMPUTE);
		CompositeProgram composite = parsed(name, () -> new CompositeProgram(samplers(), name, sources, outputs, outputs.blends(program.getDirectives(), null)));
		bindTargets(composite.getResources(), read);
		registerUniforms(composite.getUniforms());
		List<GpuTextureView> views = new ArrayList<>();
		for (int index : drawBuffers) {
			views.add(last ? RenderSystem.getDevice().createTextureView(main, 0, 1) : targets.get(index).getTextureView(writesToAlt.contains(index), false));
		}
		preparations.add(() -> composite.prepare(views));
		passes.add(() -> {
			composite.draw(views, new ViewportData(1.0F, 0.0F, 0.0F), 0, frame);
			for (GpuTextureView view : views) {
				if (view.texture().getMipLevels() > 1) Iris.getRenderBackend().commands().generateMipmaps(view.texture(), true);
			}
		});
	}

	/**
	 * The uniforms that every program of the pack gets: its realtime options and the frame's count
	 * and times.
	 */
	private void registerUniforms(BufferUniformHolder uniforms) {
		realtime.registerUniforms(uniforms);
		SystemTimeUniforms.addSystemTimeUniforms(uniforms);
	}

	/**
	 * The parser's failure names the program that it failed on.
	 */
	private static <T> T parsed(String program, Supplier<T> parse) {
		try {
			return parse.get();
		} catch (ParsingException e) {
			throw new IllegalArgumentException("failed to parse " + program + ": " + e.getMessage(), e);
		}
	}

	private PackSamplers samplers() {
		if (samplers == null) {
			samplers = new PackSamplers();
		}
		return samplers;
	}

	/**
	 * colortexN samplers read, and colorimgN images write, each target on the side it was left on;
	 * storage blocks read the pack's buffer objects, and the pack's own images are bound by their
	 * image and sampler names.
	 */
	private void bindTargets(ProgramResources resources, Set<Integer> flipped) {
		resources.addStorageBuffers(buffers);
		for (int i = 0; i < targets.count(); i++) {
			int index = i;
			GpuTextureView view = targets.get(i).getTextureView(flipped.contains(i), false);
			GpuTextureView levels = targets.get(i).getTextureView(flipped.contains(i), true);
			if (resources.hasSampler("colortex" + i)) {
				resources.addTextureSampler(new SamplerHolder.TextureBinding(levels, () -> levels,
					() -> mipmapped.contains(index) ? GlSampler.MIPPED_NEAREST : GlSampler.NEAREST), false, "colortex" + i);
			}
			if (resources.hasImage("colorimg" + i)) {
				resources.addTextureImage(() -> view, targets.get(i).getInternalFormat(), "colorimg" + i);
			}
		}
		images.forEach((name, image) -> {
			InternalTextureFormat format = InternalTextureFormat.valueOf(imageDirectives.get(name)[2]);
			resources.addImage(() -> image, format, name);
			String sampler = imageDirectives.get(name)[0];
			if (resources.hasSampler(sampler)) {
				resources.addTextureSampler(new SamplerHolder.TextureBinding(image, () -> null, () -> GlSampler.NEAREST, null, () -> image), false, sampler);
			}
		});
		resources.finish();
	}

	private static RenderTarget target(String name, InternalTextureFormat format, int width, int height, int levels) {
		var device = RenderSystem.getDevice();
		int usage = TARGET_USAGE | (levels > 1 ? Iris.getRenderBackend().getMipmapUsage(format.toGpuFormat()) : 0);
		return new RenderTarget(format,
			device.createTexture(name, usage, format.toGpuFormat(), width, height, 1, levels),
			device.createTexture(name + " alt", usage, format.toGpuFormat(), width, height, 1, levels));
	}
}
