/*
 * Pairs a blend mode with the integer index it belongs to.
 */
package net.irisshaders.iris.gl.blending;

public record BufferBlendInformation(int index, BlendMode blendMode) {
}
