/*
 * Renders on Vulkan with a copy of the example pack whose final program no longer compiles, and
 * expects the game's own frame instead of the pack's.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BrokenPackTest {
	@Test
	void packWithAProgramThatFailsToCompileIsLeftOut() throws Exception {
		Path pack = FrameTest.copyExample("broken");
		Path last = pack.resolve("shaders/final.fsh");
		// Swaps the term for an undeclared name so that final.fsh fails to compile.
		Files.writeString(last, Files.readString(last).replace("+ border", "+ undefinedThing"));
		BufferedImage frame = FrameTest.render("vulkan", pack.toString());
		// the game's own pipeline draws the frame: its clear colour, untinted
		assertEquals(new Color(128, 178, 255), new Color(frame.getRGB(2, 2)));
	}
}
