package net.irisshaders.iris.platform;

import java.nio.file.Path;

/**
 * What Iris needs from the platform it runs on. The game runs with its game folder as the working
 * directory, as its launcher starts it.
 */
public final class IrisPlatformHelpers {
	private static final IrisPlatformHelpers INSTANCE = new IrisPlatformHelpers();

	private IrisPlatformHelpers() {
	}

	public static IrisPlatformHelpers getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return Path.of("").toAbsolutePath();
	}
}
