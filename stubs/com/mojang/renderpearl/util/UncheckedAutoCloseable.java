// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util;

/**
 * An AutoCloseable whose close throws no checked exception.
 */
public interface UncheckedAutoCloseable extends AutoCloseable {
	@Override
	void close();
}
