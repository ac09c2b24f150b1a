// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
