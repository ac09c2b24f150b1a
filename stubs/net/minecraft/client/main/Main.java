// Stand-in for the game's main class (a host, not part of this project): the game's part of one
// start, and no more. Run in the game folder (the working directory) through the loader stand-in:
// version detection, the options file, the device on the graphics API the options choose, one
// frame (or as many as the first argument says), and the main target's pixels written to frame.png.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.PipelineBuilder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.ShaderSource;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Function;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDebug;
import com.mojang.renderpearl.backend.vulkan.VulkanInstance;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureProvider2d;
import net.minecraft.resources.Identifier;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public final class Main {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	/**
	 * The scene's pipeline: positions already in clip space, one colour per vertex.
	 */
	private static final RenderPipeline SCENE = com.mojang.renderpearl.api.pipeline.RenderPipeline.builder()
		.withLocation("minecraft:pipeline/position_color")
		.withVertexShader("""
			#version 330 core
			in vec3 Position;
			in vec4 Color;
			out vec4 vertexColor;
			void main() { gl_Position = vec4(Position, 1.0); vertexColor = Color; }
			""")
		.withFragmentShader("""
			#version 330 core
			in vec4 vertexColor;
			out vec4 fragColor;
			void main() { fragColor = vertexColor; }
			""")
		.withVertexBinding(0, VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("Color", GpuFormat.RGBA32_FLOAT).build())
		.build();
	/**
	 * Two triangles: x, y, z, then r, g, b, a.
	 */
	private static final float[] SCENE_VERTICES = {
		-0.8F, -0.6F, 0, 0.2F, 0.7F, 0.2F, 1, 0.0F, -0.6F, 0, 0.2F, 0.7F, 0.2F, 1, -0.4F, 0.5F, 0, 0.3F, 0.9F, 0.3F, 1,
		0.1F, -0.7F, 0, 0.8F, 0.3F, 0.2F, 1, 0.8F, -0.7F, 0, 0.8F, 0.3F, 0.2F, 1, 0.45F, 0.6F, 0, 0.9F, 0.5F, 0.3F, 1
	};

	private Main() {
	}

	/**
	 * Unlike the game's main, which parses named options such as --username and then runs until
	 * the player quits, this takes at most one argument, a frame count, renders that many frames
	 * and returns; a first argument that is not a number throws NumberFormatException, and zero or
	 * a negative count renders no frame before the pixels are read.
	 */
	public static void main(String[] args) throws IOException, BackendCreationException {
		Path gameDir = Path.of("").toAbsolutePath();
		SharedConstants.tryDetectVersion();
		Options options = new Options(gameDir);

		boolean vulkan = options.preferredGraphicsBackendFromStartup() == PreferredGraphicsApi.VULKAN;
		Window window = vulkan ? null : new Window(WIDTH, HEIGHT);
		GpuDeviceBackend backend;
		Function<CompiledRenderPipeline.CreateInfo, BackendRenderPipeline> compiler;
		if (vulkan) {
			VulkanDevice device = VulkanDevice.create(new VulkanInstance(new VulkanDebug()));
			backend = device;
			compiler = device::compilePipeline;
		} else {
			GlDevice device = new GlDevice();
			backend = device;
			compiler = device::compilePipeline;
		}
		RenderSystem.setDevice(new FrontendGpuDevice(backend));
		GpuTexture color = RenderSystem.getDevice().createTexture("Main target", 15, GpuFormat.RGBA8_UNORM, WIDTH, HEIGHT, 1, 1);
		TextureManager textures = new TextureManager();
		DynamicTexture lightmap = new DynamicTexture(() -> "Lightmap", new NativeImage(16, 16));
		textures.register(new Identifier("minecraft", "dynamic/lightmap"), lightmap);
		new TextureProvider2d().createTexture(new TextureContents(new NativeImage(16, 16)), new Identifier("minecraft", "textures/block/stone.png"));
		Minecraft minecraft = new Minecraft(new GameRenderer(new RenderTarget(color), lightmap.textureView()), textures);

		RenderPassLayout layout = RenderPassLayout.builder().subpass("main")
			.withColorAttachment(new RenderPassLayout.Builder.Attachment(GpuFormat.RGBA8_UNORM), 0).end().build();
		CompiledRenderPipeline scene = new PipelineBuilder(compiler)
			.compilePipeline(SCENE, layout.subpasses().getFirst(), new ShaderSource()).finishCompile();
		ByteBuffer vertices = MemoryUtil.memAlloc(SCENE_VERTICES.length * 4);
		for (float value : SCENE_VERTICES) {
			vertices.putFloat(value);
		}
		GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Scene", 32, vertices.flip());
		MemoryUtil.memFree(vertices);

		// One frame, or as many as the first argument asks for.
		for (int frame = args.length > 0 ? Integer.parseInt(args[0]) : 1; frame > 0; frame--) {
			minecraft.gameRenderer.renderLevel(scene, buffer, SCENE_VERTICES.length / 7);
		}

		// On both APIs the image's first row is the bottom of the view.
		ByteBuffer pixels = MemoryUtil.memAlloc(WIDTH * HEIGHT * 4);
		if (vulkan) {
			((VulkanDevice) backend).readPixels((VulkanGpuTexture) color, pixels);
		} else {
			RenderSystem.runFencedTasks();
			GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, ((GlTexture) color).glId());
			GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
		}
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int i = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
				image.setRGB(x, y, (pixels.get(i + 3) & 0xFF) << 24 | (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
			}
		}
		MemoryUtil.memFree(pixels);
		ImageIO.write(image, "png", gameDir.resolve("frame.png").toFile());
		if (window != null) {
			window.close();
		}
	}
}
