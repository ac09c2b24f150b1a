package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.OptionSet;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import net.irisshaders.iris.shaderpack.option.values.MutableOptionValues;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.targets.WorldRenderTargets;

import net.minecraft.client.Minecraft;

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
	 * Made on first use: one target per color index that a gbuffers or shadow program draws to,
	 * each program registered for its phase (water, hand water and weather draw translucent).
	 */
	public WorldRenderTargets getWorldTargets() {
		if (worldTargets == null) {
			GpuTexture main = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
			int count = 1;
			for (ProgramSource program : programs.values()) {
				for (int index : program.getDirectives().getDrawBuffers()) count = Math.max(count, index + 1);
			}
			List<RenderTarget> color = new ArrayList<>();
			List<RenderTarget> shadow = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				color.add(target("colortex" + i, main.getWidth(0), main.getHeight(0)));
				shadow.add(target("shadowcolor" + i, main.getWidth(0), main.getHeight(0)));
			}
			var device = RenderSystem.getDevice();
			RenderTargets targets = new RenderTargets(color, device.createTexture("Iris depth", TARGET_USAGE, GpuFormat.D32_FLOAT,
				main.getWidth(0), main.getHeight(0), 1, 1), device.getDeviceInfo().limits().maxColorAttachments());
			ShadowRenderTargets shadows = new ShadowRenderTargets(shadow, device.createTexture("Iris shadow depth", TARGET_USAGE,
				GpuFormat.D32_FLOAT, main.getWidth(0), main.getHeight(0), 1, 1));
			worldTargets = new WorldRenderTargets(targets, () -> shadows, Set.of(), Set.of());
			for (ProgramSource program : programs.values()) {
				String name = program.getName();
				if (name.startsWith("gbuffers_") || name.startsWith("shadow") && !name.startsWith("shadowcomp")) {
					worldTargets.register(name, program.getDirectives().getDrawBuffers(), List.of(name.startsWith("shadow")
						? WorldRenderTargets.Phase.SHADOW
						: name.matches("gbuffers_(water|hand_water|weather)") ? WorldRenderTargets.Phase.TRANSLUCENT : WorldRenderTargets.Phase.OPAQUE));
				}
			}
		}
		return worldTargets;
	}

	private static RenderTarget target(String name, int width, int height) {
		var device = RenderSystem.getDevice();
		return new RenderTarget(InternalTextureFormat.RGBA8,
			device.createTexture(name, TARGET_USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1),
			device.createTexture(name + " alt", TARGET_USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1));
	}
}
