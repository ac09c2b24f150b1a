package net.irisshaders.iris;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import modloader.Launcher;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class ModStartTest {
	@Test
	void loaderAppliesMixinsAndStartsIris() throws Exception {
		ClassLoader game = Launcher.start();

		// the entry point wrote its config into the game folder (the tests' working directory)
		assertTrue(Files.exists(Path.of("config", "iris.properties")));
		Class<?> pipeline = Class.forName("com.mojang.renderpearl.frontend.FrontendRenderPipeline", true, game);
		assertTrue(Arrays.stream(pipeline.getInterfaces()).anyMatch(type -> type.getSimpleName().equals("FrontendRenderPipelineAccess")));
		// Every mixin of the config applies to its target: audit loads each target, and a failed
		// mixin of the required config throws.
		MixinEnvironment.getCurrentEnvironment().audit();
	}
}
