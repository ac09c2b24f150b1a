// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
	private long gameTime;

	public long getGameTime() {
		return gameTime;
	}

	public void tick() {
		gameTime++;
	}
}
