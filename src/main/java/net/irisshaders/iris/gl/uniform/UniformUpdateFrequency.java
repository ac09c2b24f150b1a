package net.irisshaders.iris.gl.uniform;

/**
 * When a uniform's value is read again; pack uniforms are read on each upload.
 */
public enum UniformUpdateFrequency {
	ONCE,
	PER_TICK,
	PER_FRAME,
	CUSTOM
}
