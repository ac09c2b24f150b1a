// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.device;

public class BackendCreationException extends Exception {
	public BackendCreationException(String message) {
		super(message);
	}
}
