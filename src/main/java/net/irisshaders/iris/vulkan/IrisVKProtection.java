/*
 * Keeps a count of Vulkan crashes in a file named iris_vkcrash in the game directory, and once the
 * count reaches two, asks through an SDL error dialog whether to switch the game to OpenGL.
 * onVKCrash creates the file holding "1" or raises the stored number by one. check reads the
 * number at startup. weAreSafeNow deletes the file, which resets the count. Either answer to the
 * dialog clears the counter, so the question is asked again only after two more crashes.
 */
package net.irisshaders.iris.vulkan;

import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.List;

import net.irisshaders.iris.platform.IrisPlatformHelpers;

import org.lwjgl.sdl.SDLMessageBox;
import org.lwjgl.sdl.SDL_MessageBoxButtonData;
import org.lwjgl.sdl.SDL_MessageBoxData;

import static org.lwjgl.sdl.SDLMessageBox.SDL_MESSAGEBOX_BUTTON_ESCAPEKEY_DEFAULT;
import static org.lwjgl.sdl.SDLMessageBox.SDL_MESSAGEBOX_BUTTON_RETURNKEY_DEFAULT;
import static org.lwjgl.sdl.SDLMessageBox.SDL_MESSAGEBOX_ERROR;
import static org.lwjgl.system.MemoryUtil.memAllocInt;
import static org.lwjgl.system.MemoryUtil.memUTF8;

public class IrisVKProtection {
	public static void check() {
		if (Files.exists(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"))) {
			try {
				var i = Integer.parseInt(Files.readString(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash")));

				// With a single recorded crash the file is left in place, so the next crash raises
				// it to 2 and the dialog appears on the following start.
				if (i < 2) {
					// Give it some more chances :D
					return;
				}

				var data = SDL_MessageBoxData.calloc();
				// Button ID 0 keeps Vulkan and is chosen by Escape; ID 1 switches and is chosen by
				// Return. SDL writes the pressed ID into buff.
				var buttons = SDL_MessageBoxButtonData.calloc(2);

				buttons.get(0).buttonID(0).text(memUTF8("Keep Vulkan")).flags(SDL_MESSAGEBOX_BUTTON_ESCAPEKEY_DEFAULT);
				buttons.get(1).buttonID(1).text(memUTF8("Switch to OpenGL")).flags(SDL_MESSAGEBOX_BUTTON_RETURNKEY_DEFAULT);

				data.buttons(buttons);
				data.flags(SDL_MESSAGEBOX_ERROR);
				data.message(memUTF8("Iris has detected multiple crashes caused by your GPU on Vulkan. Would you like to switch to OpenGL, to attempt to solve this?"));
				data.title(memUTF8("Vulkan crashed!"));

				IntBuffer buff = memAllocInt(1);

				if (!SDLMessageBox.SDL_ShowMessageBox(data, buff)) {
					throw new IllegalStateException("how?");
				}

				if (buff.get(0) == 1) {
					List<String> lines = Files.readAllLines(IrisPlatformHelpers.getInstance().getGameDir().resolve("options.txt"));
					// Only lines starting with the preferredGraphicsBackend key are rewritten; if
					// options.txt has no such line it is written back unchanged, and the counter
					// is still cleared.
					lines.replaceAll(s -> s.startsWith("preferredGraphicsBackend:") ? "preferredGraphicsBackend:\"opengl\"" : s);
					Files.write(IrisPlatformHelpers.getInstance().getGameDir().resolve("options.txt"), lines);
					weAreSafeNow();
				} else {
					weAreSafeNow();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The first crash writes "1"; each later one parses the stored text and writes it plus one, so
	 * "2" becomes "3".
	 */
	public static void onVKCrash() {
		if (!Files.exists(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"))) {
			try {
				Files.writeString(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"), "1");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				Files.writeString(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"), String.valueOf(Integer.parseInt(Files.readString(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"))) + 1));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void weAreSafeNow() {
		try {
			// deleteIfExists makes this a no-op when no crash has been recorded.
			Files.deleteIfExists(IrisPlatformHelpers.getInstance().getGameDir().resolve("iris_vkcrash"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
