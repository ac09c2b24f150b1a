// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;

import java.util.ArrayDeque;
import java.util.Queue;

public class Minecraft {
	private static Minecraft instance;
	public final GameRenderer gameRenderer;
	public ClientLevel level;
	private final TextureManager textureManager;
	private final Queue<Runnable> tasks = new ArrayDeque<>();

	public Minecraft(GameRenderer gameRenderer, TextureManager textureManager) {
		this.gameRenderer = gameRenderer;
		this.textureManager = textureManager;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	/**
	 * Queued until runTasks drains it; the game instead runs the task at once when called on its
	 * own thread outside a task.
	 */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void runTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			task.run();
		}
	}
}
