/*
 * Inside the game's class loader, sets up a Vulkan device, makes a colour and a depth texture and
 * has the backend build mips for both, which fills its two mip-view maps and its framebuffer
 * cache. The private maps are reached by reflection, and closing the two textures must remove them
 * from all three.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDebug;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanInstance;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import modloader.Launcher;
import net.irisshaders.iris.backend.RenderBackend;
import org.junit.jupiter.api.Test;

/**
 * Closing a Vulkan texture frees the mip views that Iris keeps for it, and closing those views
 * frees the framebuffers made from them.
 */
class VulkanTextureLifecycleTest {
	@Test
	void closingATextureFreesItsMipViewsAndTheirFramebuffers() throws Exception {
		Class.forName(Checks.class.getName(), true, Launcher.start()).getMethod("run").invoke(null);
	}

	public static final class Checks {
		public static void run() throws Exception {
			RenderSystem.setDevice(new FrontendGpuDevice(VulkanDevice.create(new VulkanInstance(new VulkanDebug()))));
			RenderBackend backend = Iris.getRenderBackend();
			// The same 15 that the depth texture gets, plus whatever usage the backend needs to
			// build colour mips in this format.
			int usage = 15 | backend.getMipmapUsage(GpuFormat.RGBA16_FLOAT);
			GpuTexture color = RenderSystem.getDevice().createTexture("color", usage, GpuFormat.RGBA16_FLOAT, 16, 16, 1, 3);
			GpuTexture depth = RenderSystem.getDevice().createTexture("depth", 15, GpuFormat.D32_FLOAT, 16, 16, 1, 3);
			backend.commands().generateMipmaps(color, true);
			backend.commands().generateDepthMips(depth);

			// These private field names must match the backend's classes; a rename makes
			// getDeclaredField throw NoSuchFieldException.
			Map<?, ?> colorMips = (Map<?, ?>) field(field(backend, "mipmaps"), "resources");
			Map<?, ?> depthMips = (Map<?, ?>) field(field(backend, "depthMipmaps"), "depthMipViews");
			Map<?, ?> framebuffers = (Map<?, ?>) field(field(field(backend, "renderPassCache"), "framebuffers"), "framebuffers");
			// Checked first so that the emptiness after close cannot pass merely because nothing
			// was ever stored.
			assertTrue(colorMips.containsKey(color) && depthMips.containsKey(depth) && !framebuffers.isEmpty());
			color.close();
			depth.close();
			assertFalse(colorMips.containsKey(color) || depthMips.containsKey(depth));
			assertTrue(framebuffers.isEmpty());
		}

		/**
		 * getDeclaredField looks only at the owner's runtime class, not its superclasses, so each
		 * name must be declared on that exact class.
		 */
		private static Object field(Object owner, String name) throws ReflectiveOperationException {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
	}
}
