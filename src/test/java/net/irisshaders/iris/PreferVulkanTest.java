/*
 * Deletes the Iris config so the start counts as the first, then builds the game's Options twice
 * by reflection: the first build turns an OpenGL preference into Vulkan and records hasRunVulkan,
 * and the second keeps a later OpenGL choice.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import modloader.Launcher;
import org.junit.jupiter.api.Test;

class PreferVulkanTest {
	@Test
	void firstStartPrefersVulkanOnceThenKeepsTheUsersChoice() throws Exception {
		Files.deleteIfExists(Path.of("config", "iris.properties"));
		Files.writeString(Path.of("options.txt"), "preferredGraphicsBackend:\"opengl\"\n");
		ClassLoader game = Launcher.start();
		var options = Class.forName("net.minecraft.client.Options", true, game).getConstructor(Path.class);

		// Options is given the working directory, which holds the options.txt written above.
		options.newInstance(Path.of("").toAbsolutePath());
		assertTrue(Files.readString(Path.of("options.txt")).contains("\"vulkan\""));
		assertTrue(Files.readString(Path.of("config", "iris.properties")).contains("hasRunVulkan=true"));

		// the user goes back to OpenGL: a later start keeps it
		Files.writeString(Path.of("options.txt"), "preferredGraphicsBackend:\"opengl\"\n");
		options.newInstance(Path.of("").toAbsolutePath());
		assertTrue(Files.readString(Path.of("options.txt")).contains("\"opengl\""));
	}
}
