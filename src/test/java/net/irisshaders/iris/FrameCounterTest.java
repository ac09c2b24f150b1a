/*
 * Replaces the copied pack's final shader with one that writes frameCounter to red and whether
 * frameTimeCounter is positive to green, then renders on OpenGL and reads the colour back.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FrameCounterTest {
	@Test
	void frameUniformsAdvanceOnEachFrame() throws Exception {
		Path pack = FrameTest.copyExample("counting");
		Files.writeString(pack.resolve("shaders/final.fsh"), """
			#version 330 core
			uniform int frameCounter;
			uniform float frameTimeCounter;
			layout(location = 0) out vec4 fragColor;
			void main() {
				fragColor = vec4(float(frameCounter) / 255.0, frameTimeCounter > 0.0 ? 1.0 : 0.0, 0.0, 1.0);
			}
			""");
		// The "2" is the game's main's only argument, and final then runs twice, so red reads 2 of
		// 255.
		BufferedImage frame = FrameTest.render("opengl", pack.toString(), "2");
		// final ran twice: the second frame's count (the first reads 1), and time has passed
		assertEquals(new Color(2, 255, 0), new Color(frame.getRGB(2, 2)));
	}
}
