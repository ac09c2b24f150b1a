/*
 * A getter and setter for an optional Transparency on a texture; both allow null.
 */
package net.irisshaders.iris.mixinterface;

import com.mojang.blaze3d.platform.Transparency;

import org.jetbrains.annotations.Nullable;

public interface AbstractTextureExtended {
	@Nullable
	Transparency iris$getTransparency();

	void iris$setTransparency(@Nullable Transparency transparency);
}
