/*
 * Lets a prepared render type take a wrapper that runs around its draws.
 */
package net.irisshaders.iris.layer;

public interface WrappedPreparedRenderType {
	void setRenderWrapper(RenderingWrapper wrapper);
}
