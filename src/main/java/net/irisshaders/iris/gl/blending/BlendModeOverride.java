/*
 * Holds one blend mode, wrapped in a record of its own.
 */
package net.irisshaders.iris.gl.blending;

public record BlendModeOverride(BlendMode blendMode) {
}
