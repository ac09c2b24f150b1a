package net.irisshaders.iris.helpers;

/**
 * A setting that is on, off, or left to the default that the code works out.
 */
public enum OptionalBoolean {
	DEFAULT,
	FALSE,
	TRUE
}
