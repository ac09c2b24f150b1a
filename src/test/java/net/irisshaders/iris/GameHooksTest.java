/*
 * Each test runs one static method of Checks by name inside the class loader that Launcher.start
 * returns, where the game's classes carry the mod's mixins. The checks cover a subpass with more
 * colour attachments than other subpasses allow, render types with a wrapper, counting of Vulkan
 * crashes, and the transparency that textures keep until their next upload.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPassLayout;
import com.mojang.renderpearl.backend.opengl.GlDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import modloader.Launcher;
import net.minecraft.SharedConstants;
import net.irisshaders.iris.layer.RenderingWrapper;
import net.irisshaders.iris.layer.WrappedPreparedRenderType;
import net.irisshaders.iris.mixin.texture.TextureManagerAccessor;
import net.irisshaders.iris.mixinterface.AbstractTextureExtended;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureProvider2d;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VK10;

/**
 * Mixins into the game's own types, checked inside the game's class loader.
 */
class GameHooksTest {
	@Test
	void irisSubpassesTakeMoreThanFourColorAttachments() throws Exception {
		inGame("attachments");
	}

	@Test
	void renderTypesDrawThroughTheirWrapper() throws Exception {
		inGame("renderTypes");
	}

	@Test
	void vulkanCrashesAreCountedAndOneLeavesTheOptionsAlone() throws Exception {
		try {
			inGame("crashes");
		} finally {
			// The crash check writes iris_vkcrash; deleting it in finally keeps that count out of
			// later tests that use the same folder, even when the check fails.
			Files.deleteIfExists(Path.of("iris_vkcrash"));
		}
	}

	@Test
	void gameTexturesKeepTheirTransparencyUntilUploadedAgain() throws Exception {
		inGame("textures");
	}

	/**
	 * Loads Checks through the game's loader with initialization, so its references to game types
	 * resolve through that loader, then invokes the named static no-argument method; a failed
	 * assertion arrives wrapped in an InvocationTargetException.
	 */
	private static void inGame(String check) throws Exception {
		Class.forName(Checks.class.getName(), true, Launcher.start()).getMethod(check).invoke(null);
	}

	public static final class Checks {
		public static void attachments() {
			var attachment = new RenderPassLayout.Builder.Attachment(GpuFormat.RGBA8_UNORM);
			RenderPassLayout layout = RenderPassLayout.builder().subpass("Iris").withColorAttachment(attachment, 6).end().build();
			// Six requested copies of one attachment give the first subpass seven attachments; the
			// check pins that count.
			assertEquals(7, layout.subpasses().getFirst().colorAttachments().size());
			// A subpass with another name is refused at four, so the higher limit holds for the
			// "Iris" subpass only.
			assertThrows(IllegalArgumentException.class, () -> RenderPassLayout.builder().subpass("main").withColorAttachment(attachment, 4));
		}

		public static void crashes() throws Exception {
			Files.writeString(Path.of("options.txt"), "preferredGraphicsBackend:\"vulkan\"\n");
			// Starting from a Vulkan preference and no crash file makes the recorded count start
			// at 1.
			Files.deleteIfExists(Path.of("iris_vkcrash"));
			// a lost device is recorded before the game's own failure handling
			assertThrows(IllegalStateException.class, () -> VulkanUtils.crashIfFailure(null, VK10.VK_ERROR_DEVICE_LOST, "submit"));
			assertEquals("1", Files.readString(Path.of("iris_vkcrash")));
			// one crash: the next start keeps Vulkan and the count
			SharedConstants.tryDetectVersion();
			assertEquals("preferredGraphicsBackend:\"vulkan\"\n", Files.readString(Path.of("options.txt")));
			assertEquals("1", Files.readString(Path.of("iris_vkcrash")));
		}

		public static void textures() {
			// The texture provider below creates a GPU texture, so a window and an OpenGL device
			// are set up first.
			new Window(16, 16);
			RenderSystem.setDevice(new FrontendGpuDevice(new GlDevice()));
			NativeImage image = new NativeImage(2, 2);
			// Only pixel (0,0) is set, with 0x80 in its top byte, which the assertion below reads
			// as a translucent pixel.
			image.setPixel(0, 0, 0x80FFFFFF);
			TextureResources stone = new TextureProvider2d().createTexture(new TextureContents(image), new Identifier("minecraft", "stone"));
			// the transparency of the image that a resource texture was made from
			assertTrue(((AbstractTextureExtended) stone).iris$getTransparency().hasTranslucent());

			TextureManager manager = new TextureManager();
			DynamicTexture skin = new DynamicTexture(() -> "skin", new NativeImage(2, 2));
			manager.register(new Identifier("minecraft", "skin"), skin);
			// The accessor exposes the manager's map, and register must store the very instance
			// under its identifier.
			assertSame(skin, ((TextureManagerAccessor) manager).iris$getTextures().get(new Identifier("minecraft", "skin")));
			((AbstractTextureExtended) skin).iris$setTransparency(image.computeTransparency());
			// Transparency is set by hand just before, and upload must clear it, since the
			// uploaded pixels need not match the image it was computed from.
			skin.upload();
			assertNull(((AbstractTextureExtended) skin).iris$getTransparency());
		}

		public static void renderTypes() {
			PreparedRenderType wrapped = new PreparedRenderType("solid");
			PreparedRenderType plain = new PreparedRenderType("solid");
			// Two render types of the same name compare equal until one of them gets a wrapper.
			assertEquals(wrapped, plain);

			List<String> calls = new ArrayList<>();
			((WrappedPreparedRenderType) wrapped).setRenderWrapper(new RenderingWrapper() {
				@Override
				public void setup() {
					calls.add("setup");
				}

				@Override
				public void clear() {
					calls.add("clear");
				}
			});
			// Once the wrapper is set the two differ, so the wrapper takes part in equality.
			assertNotEquals(wrapped, plain);
			// Drawing with null arguments is enough for the wrapper's setup and then its clear to
			// run, in that order.
			wrapped.draw(null, null, null);
			assertEquals(List.of("setup", "clear"), calls);
		}
	}
}
