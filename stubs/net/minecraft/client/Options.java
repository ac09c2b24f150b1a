// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's options file: one key:value line each; the graphics API is stored as
 * preferredGraphicsBackend:"opengl" or "vulkan".
 */
public class Options {
	private static final String BACKEND_KEY = "preferredGraphicsBackend:";
	private final Path file;
	private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend;
	private PreferredGraphicsApi preferredGraphicsBackendFromStartup;

	public Options(Path gameDir) {
		this.file = gameDir.resolve("options.txt");
		PreferredGraphicsApi api = PreferredGraphicsApi.OPENGL;
		try {
			if (Files.exists(file)) {
				// Only the graphics-API line is read, the last such line winning, and any value
				// but vulkan means OpenGL; the game reads every option in the file.
				for (String line : Files.readAllLines(file)) {
					if (line.startsWith(BACKEND_KEY)) {
						api = PreferredGraphicsApi.byKey(line.substring(BACKEND_KEY.length()).replace("\"", "").trim());
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.preferredGraphicsBackend = new OptionInstance<>(api);
		this.preferredGraphicsBackendFromStartup = api;
	}

	public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() {
		return preferredGraphicsBackend;
	}

	public PreferredGraphicsApi preferredGraphicsBackendFromStartup() {
		return preferredGraphicsBackendFromStartup;
	}

	public void save() {
		try {
			List<String> lines = new ArrayList<>();
			if (Files.exists(file)) {
				Files.readAllLines(file).stream().filter(line -> !line.startsWith(BACKEND_KEY)).forEach(lines::add);
			}
			lines.add(BACKEND_KEY + "\"" + preferredGraphicsBackend.get().key() + "\"");
			Files.write(file, lines);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
