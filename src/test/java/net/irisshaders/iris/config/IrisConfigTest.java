/*
 * Writes a new config into a temporary game folder, checks that hasRunVulkan starts false and that
 * initialize creates the file, then saves true and reads it back with a second instance.
 */
package net.irisshaders.iris.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IrisConfigTest {
	@TempDir
	Path gameDir;

	@Test
	void hasRunVulkanIsSavedAndReloaded() throws IOException {
		Path file = gameDir.resolve("config").resolve("iris.properties");
		IrisConfig first = new IrisConfig(file);
		first.initialize();
		assertFalse(first.hasRunVulkan());
		assertTrue(Files.exists(file));

		first.setHasRunVulkan(true);
		first.save();

		IrisConfig later = new IrisConfig(file);
		later.initialize();
		assertTrue(later.hasRunVulkan());
	}
}
