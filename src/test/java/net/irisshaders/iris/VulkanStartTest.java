package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDebug;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanInstance;
import com.mojang.renderpearl.backend.vulkan.VulkanQueryPool;
import modloader.Launcher;
import net.irisshaders.iris.mixin.VulkanCommandEncoderAccessor;
import net.irisshaders.iris.mixinterface.VulkanPipelineCacheAccess;
import net.irisshaders.iris.mixinterface.VulkanQueryPoolAccess;
import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VK10;

/**
 * The game's Vulkan start on lavapipe, with the mod's mixins in the instance, feature sets,
 * device and query pool and debug groups, checked inside the game's class loader.
 */
class VulkanStartTest {
	@Test
	void deviceStartsWithTheModsFeaturesPipelineCacheQueryPoolAndDebugGroups() throws Exception {
		Class.forName(Checks.class.getName(), true, Launcher.start()).getMethod("run").invoke(null);
	}

	public static final class Checks {
		public static void run() throws Exception {
			VulkanDevice device = VulkanDevice.create(new VulkanInstance(new VulkanDebug()));
			assertNotEquals(0L, ((VulkanPipelineCacheAccess) device).iris$getPipelineCache());
			// the device records the AMD workaround setting in the Iris config
			assertTrue(Files.readString(Path.of("config", "iris.properties")).contains("amdWorkaroundNeeded=FALSE"));

			VulkanQueryPool pool = new VulkanQueryPool(device, 1);
			VulkanCommandEncoder encoder = device.createCommandEncoder();
			VK10.vkCmdResetQueryPool(encoder.commandBuffer(), pool.vkQueryPool(), 0, 1);
			VK10.vkCmdWriteTimestamp(encoder.commandBuffer(), VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, pool.vkQueryPool(), 0);
			encoder.submit();
			assertTrue(pool.getValues(0, 1)[0].isPresent());
			// a query written by a submission that has not completed reads as not there yet
			long completed = ((VulkanCommandEncoderAccessor) encoder).iris$getCompletedSubmitIndex();
			((VulkanQueryPoolAccess) pool).iris$markWrite(0, completed + 1);
			assertTrue(pool.getValues(0, 1)[0].isEmpty());
			((VulkanQueryPoolAccess) pool).iris$markWrite(0, completed);
			assertEquals(1, pool.getValues(0, 1).length);
			assertTrue(pool.getValues(0, 1)[0].isPresent());
			pool.close();
			device.close();

			// debug groups are left out while the Iris debug options are off
			VulkanDebug.Enabled debug = new VulkanDebug.Enabled();
			debug.beginDebugGroup("world");
			assertTrue(debug.openGroups().isEmpty());
		}
	}
}
