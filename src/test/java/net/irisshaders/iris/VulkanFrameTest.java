/*
 * Runs FrameTest's example-pack frame checks on the Vulkan backend.
 */
package net.irisshaders.iris;

import org.junit.jupiter.api.Test;

class VulkanFrameTest {
	@Test
	void examplePackDrawsTheFrameOnVulkan() throws Exception {
		FrameTest.assertExampleFrame("vulkan");
	}
}
