/*
 * Lets callers set an in-render-pass flag on an implementing object.
 */
package net.irisshaders.iris.mixinterface;

public interface WorldCommandEncoderAccess {
	void iris$setInRenderPass(boolean inRenderPass);
}
