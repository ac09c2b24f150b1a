package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import modloader.Launcher;
import org.junit.jupiter.api.Test;

/**
 * The README's start: the game's main, with the example pack chosen, writes frame.png. Each
 * test class runs the game once, in a JVM of its own.
 */
class FrameTest {
	static final Path EXAMPLE = Path.of(System.getProperty("basedir", "../.."), "example", "shaderpack");

	@Test
	void examplePackDrawsTheFrameOnOpenGl() throws Exception {
		assertExampleFrame("opengl");
	}

	/**
	 * The game folder gets the options and the Iris config, then the game's main runs once.
	 */
	static BufferedImage render(String api, String shaderPack, String... args) throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config", "iris.properties"), "hasRunVulkan=true\nshaderPack=" + shaderPack.replace("\\", "/") + "\n");
		Files.writeString(Path.of("options.txt"), "preferredGraphicsBackend:\"" + api + "\"\n");
		Files.deleteIfExists(Path.of("frame.png"));
		Launcher.launch("net.minecraft.client.main.Main", args);
		return ImageIO.read(Path.of("frame.png").toFile());
	}

	/**
	 * A copy of the example pack in the game folder, for a test to change.
	 */
	static Path copyExample(String name) throws Exception {
		Path pack = Path.of(name).toAbsolutePath();
		try (var files = Files.walk(EXAMPLE)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				Path copy = pack.resolve(EXAMPLE.relativize(file));
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return pack;
	}

	static void assertExampleFrame(String api) throws Exception {
		BufferedImage frame = render(api, EXAMPLE.toAbsolutePath().toString());
		// compute pass: a dark border
		Color border = new Color(frame.getRGB(2, 2));
		Color inside = new Color(frame.getRGB(12, 12));
		assertTrue(border.getBlue() * 2 < inside.getBlue() && border.getGreen() * 2 < inside.getGreen(), border + " " + inside);
		// the pack's own image, marked by the compute pass and read by final: a red tinge
		assertTrue(border.getRed() > border.getGreen() + 40, border.toString());
		// final's glow from a small mip level of colortex0 brightens the sky
		assertTrue(inside.getBlue() > 235, inside.toString());
		// composite pass: the sky gradient where nothing was drawn, blue at the top
		Color sky = new Color(frame.getRGB(160, 20));
		assertTrue(sky.getBlue() > sky.getRed() + 60, sky.toString());
		// gbuffers program into colortex0, tinted by the composite (blue scaled by 0.6)
		Color triangle = new Color(frame.getRGB(96, 150));
		assertTrue(triangle.getGreen() > 150 && triangle.getBlue() < triangle.getRed(), triangle.toString());
	}
}
