/*
 * Tells whether an option came from a #define line or a const declaration.
 */
package net.irisshaders.iris.shaderpack.option;

public enum OptionType {
	DEFINE,
	CONST
}
