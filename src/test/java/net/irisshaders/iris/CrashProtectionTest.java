package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import modloader.Launcher;
import org.junit.jupiter.api.Test;

/**
 * After two Vulkan crashes the start asks, in SDL's message box, whether to switch to OpenGL; the
 * test answers with Return (the box's default, "Switch to OpenGL") wherever the box is.
 */
class CrashProtectionTest {
	@Test
	void afterTwoVulkanCrashesTheStartSwitchesToOpenGl() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config", "iris.properties"), "hasRunVulkan=true\n");
		Files.writeString(Path.of("options.txt"), "preferredGraphicsBackend:\"vulkan\"\n");
		Files.writeString(Path.of("iris_vkcrash"), "2");
		Files.deleteIfExists(Path.of("frame.png"));

		Thread game = new Thread(() -> {
			try {
				Launcher.launch("net.minecraft.client.main.Main", new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		game.start();
		Robot robot = new Robot();
		long end = System.currentTimeMillis() + 60_000;
		while (game.isAlive() && System.currentTimeMillis() < end) {
			for (int y = 40; y < 480 && game.isAlive(); y += 40) {
				for (int x = 40; x < 640; x += 80) {
					robot.mouseMove(x, y);
					robot.keyPress(KeyEvent.VK_ENTER);
					robot.keyRelease(KeyEvent.VK_ENTER);
					robot.delay(10);
				}
			}
		}
		game.join(30_000);

		assertFalse(game.isAlive());
		assertEquals("preferredGraphicsBackend:\"opengl\"\n", Files.readString(Path.of("options.txt")));
		assertFalse(Files.exists(Path.of("iris_vkcrash")));
		// the start goes on, on OpenGL
		assertTrue(Files.exists(Path.of("frame.png")));
	}
}
