// Stand-in for the mod loader (a host, not part of this project): the class loader of the game and
// its mods, which runs every class it defines through the mixin transformer.
package modloader;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
	/** Libraries and the loader itself: shared with the loader's own class loader, never transformed. */
	private static final String[] SHARED = { "java.", "javax.", "jdk.", "sun.", "com.sun.", "modloader.",
		"org.spongepowered.", "com.llamalad7.", "org.objectweb.", "org.lwjgl.", "org.joml.", "org.slf4j.",
		"com.google.", "it.unimi.", "io.github.douira.", "org.anarres.", "org.antlr.", "org.jetbrains.",
		"org.junit.", "org.opentest4j." };
	/** Classes that mixin makes at run time for the transformed classes (e.g. for {@code @ModifyArgs}). */
	private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

	static {
		registerAsParallelCapable();
	}

	IMixinTransformer transformer;

	GameClassLoader(ClassLoader parent) {
		super("game", parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (isShared(name)) {
			return super.loadClass(name, resolve);
		}

		synchronized (getClassLoadingLock(name)) {
			Class<?> type = findLoadedClass(name);

			if (type == null) {
				byte[] bytes = transformer.transformClassBytes(name, name, readClass(name));

				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}

				type = defineClass(name, bytes, 0, bytes.length);
			}

			if (resolve) {
				resolveClass(type);
			}

			return type;
		}
	}

	/** The class's bytes as they are on the class path, or null if it is not there. */
	byte[] readClass(String name) throws ClassNotFoundException {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	private static boolean isShared(String name) {
		if (name.startsWith(SYNTHETIC)) {
			return false;
		}

		for (String prefix : SHARED) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}
}
