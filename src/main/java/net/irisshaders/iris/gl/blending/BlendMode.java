/*
 * Source and destination blend factors, set separately for color and alpha.
 */
package net.irisshaders.iris.gl.blending;

public record BlendMode(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
}
