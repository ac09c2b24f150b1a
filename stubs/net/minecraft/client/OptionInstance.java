// Stand-in for the game (a host, not part of this project): only what the mod calls.
package net.minecraft.client;

public class OptionInstance {
}
