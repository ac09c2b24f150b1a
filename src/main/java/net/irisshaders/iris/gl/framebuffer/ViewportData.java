package net.irisshaders.iris.gl.framebuffer;

/**
 * Where a pass draws inside its target, as fractions of the target's size: scale sizes the
 * viewport and viewportX/viewportY place its origin.
 */
public record ViewportData(float scale, float viewportX, float viewportY) {
}
