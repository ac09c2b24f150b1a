package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import modloader.Launcher;
import org.junit.jupiter.api.Test;

/**
 * The game's Vulkan start on lavapipe, with the mod's mixins in the instance, feature sets and
 * device.
 */
class VulkanStartTest {
	@Test
	void deviceStartsWithTheModsFeaturesAndPipelineCache() throws Exception {
		ClassLoader game = Launcher.start();
		Class<?> debug = Class.forName("com.mojang.renderpearl.backend.vulkan.VulkanDebug", true, game);
		Class<?> instanceType = Class.forName("com.mojang.renderpearl.backend.vulkan.VulkanInstance", true, game);
		Object instance = instanceType.getConstructor(debug).newInstance(debug.getConstructor().newInstance());
		Object device = Class.forName("com.mojang.renderpearl.backend.vulkan.VulkanDevice", true, game)
			.getMethod("create", instanceType).invoke(null, instance);

		long cache = (long) device.getClass().getMethod("iris$getPipelineCache").invoke(device);
		assertNotEquals(0L, cache);
		// the device records the AMD workaround setting in the Iris config
		assertTrue(Files.readString(Path.of("config", "iris.properties")).contains("amdWorkaroundNeeded=FALSE"));
		device.getClass().getMethod("close").invoke(device);
	}
}
