// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client;

public enum PreferredGraphicsApi {
	OPENGL("opengl"),
	VULKAN("vulkan");

	private final String key;

	PreferredGraphicsApi(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}

	public static PreferredGraphicsApi byKey(String key) {
		return VULKAN.key.equals(key) ? VULKAN : OPENGL;
	}
}
