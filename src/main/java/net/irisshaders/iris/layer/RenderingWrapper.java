package net.irisshaders.iris.layer;

/**
 * Runs around each draw of the render type it is attached to.
 */
public interface RenderingWrapper {
	void setup();

	void clear();
}
