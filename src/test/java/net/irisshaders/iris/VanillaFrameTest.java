/*
 * Renders on OpenGL with an empty shader pack setting and expects the game's plain frame.
 */
package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class VanillaFrameTest {
	@Test
	void withoutPackTheGamesPipelineDraws() throws Exception {
		BufferedImage frame = FrameTest.render("opengl", "");
		// the game's clear colour and its own, untinted scene
		assertEquals(new Color(128, 178, 255), new Color(frame.getRGB(2, 2)));
		Color triangle = new Color(frame.getRGB(96, 150));
		// Equal red and blue mean no tint, whereas the example pack's composite scales blue by
		// 0.6.
		assertTrue(triangle.getGreen() > 150 && triangle.getBlue() == triangle.getRed(), triangle.toString());
	}
}
