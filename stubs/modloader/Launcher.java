// Stand-in for the mod loader (a host, not part of this project): starts mixin, reads each mod's
// metadata (mod.json), applies the mods' mixins to the game and calls the mods' entry points.
package modloader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
	private static GameClassLoader classLoader;

	private Launcher() {
	}

	/**
	 * Starts the loader once: mixin and MixinExtras, every mod's mixin config, then every mod's
	 * entry point ({@code onInitializeClient}), all inside the game's class loader.
	 */
	public static synchronized ClassLoader start() throws IOException, ReflectiveOperationException {
		if (classLoader != null) {
			return classLoader;
		}

		classLoader = new GameClassLoader(Launcher.class.getClassLoader());
		MixinBootstrap.init();
		classLoader.transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
		MixinExtrasBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

		List<String> entrypoints = new ArrayList<>();

		for (URL url : Collections.list(classLoader.getResources("mod.json"))) {
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				JsonObject metadata = new JsonParser().parse(reader).getAsJsonObject();
				Mixins.addConfiguration(metadata.get("mixins").getAsString());
				entrypoints.add(metadata.get("entrypoint").getAsString());
			}
		}

		Thread.currentThread().setContextClassLoader(classLoader);

		for (String entrypoint : entrypoints) {
			Class<?> type = Class.forName(entrypoint, true, classLoader);
			type.getMethod("onInitializeClient").invoke(type.getConstructor().newInstance());
		}

		return classLoader;
	}

	/**
	 * Runs the game: its main class, loaded through the game's class loader once the mods are in.
	 */
	public static void launch(String mainClass, String[] args) throws IOException, ReflectiveOperationException {
		Class.forName(mainClass, true, start()).getMethod("main", String[].class).invoke(null, (Object) args);
	}

	/**
	 * Starts the game's main class with the mods loaded; the arguments go to the game.
	 */
	public static void main(String[] args) throws IOException, ReflectiveOperationException {
		launch("net.minecraft.client.main.Main", args);
	}

	static GameClassLoader classLoader() {
		return classLoader;
	}
}
