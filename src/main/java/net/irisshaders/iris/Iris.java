package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import com.mojang.blaze3d.systems.RenderSystem;

import net.irisshaders.iris.backend.RenderBackend;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.opengl.GlRenderBackend;
import net.irisshaders.iris.pipeline.GraphicsBackend;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.platform.IrisPlatformHelpers;
import net.irisshaders.iris.vulkan.VulkanRenderBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point, called by the mod loader once the mixins are in place.
 */
public class Iris {
	public static final String MODID = "iris";
	public static final Logger logger = LoggerFactory.getLogger(MODID);

	private static IrisConfig irisConfig;
	private static RenderBackend renderBackend;
	private static PipelineManager pipelineManager;

	public void onInitializeClient() {
		irisConfig = new IrisConfig(IrisPlatformHelpers.getInstance().getGameDir().resolve("config").resolve("iris.properties"));

		try {
			irisConfig.initialize();
		} catch (IOException e) {
			logger.error("Failed to load the Iris configuration file", e);
		}
	}

	public static IrisConfig getIrisConfig() {
		return irisConfig;
	}

	/**
	 * Made on first use, once the game's device exists, for the backend that the device runs on.
	 */
	public static RenderBackend getRenderBackend() {
		if (renderBackend == null) {
			GraphicsBackend.initialize(RenderSystem.getDevice());
			renderBackend = GraphicsBackend.isVulkan() ? new VulkanRenderBackend() : new GlRenderBackend();
		}

		return renderBackend;
	}

	public static PipelineManager getPipelineManager() {
		if (pipelineManager == null) {
			pipelineManager = new PipelineManager(Iris::createPipeline);
		}

		return pipelineManager;
	}

	/**
	 * The pipeline of the configured shader pack, or null while none is chosen or it fails to load.
	 */
	private static WorldRenderingPipeline createPipeline() {
		Optional<String> pack = irisConfig == null ? Optional.empty() : irisConfig.getShaderPack();
		if (pack.isEmpty()) {
			return null;
		}

		Path root = IrisPlatformHelpers.getInstance().getGameDir().resolve("shaderpacks").resolve(pack.get());
		try {
			IrisRenderingPipeline pipeline = new IrisRenderingPipeline(root);
			// Its programs are patched and compiled with its targets: one that fails fails the pack.
			pipeline.getWorldTargets();
			getRenderBackend().finishCompilation();
			return pipeline;
		} catch (IOException | RuntimeException e) {
			logger.error("Failed to load the shader pack " + root, e);
			return null;
		}
	}
}
