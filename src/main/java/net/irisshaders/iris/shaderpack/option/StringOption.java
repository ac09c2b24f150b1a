/*
 * Holds one declared option's kind, name, default value as written in the source, and its allowed
 * values, all fixed at construction.
 */
package net.irisshaders.iris.shaderpack.option;

import java.util.List;

/**
 * An option with a list of allowed values, e.g. "#define SHADOW_QUALITY 2 // [1 2 4]".
 */
public final class StringOption {
	private final OptionType type;
	private final String name;
	private final String defaultValue;
	private final List<String> allowedValues;

	public StringOption(OptionType type, String name, String defaultValue, List<String> allowedValues) {
		this.type = type;
		this.name = name;
		this.defaultValue = defaultValue;
		// Copied so later changes to the caller's list cannot alter the option; List.copyOf also
		// rejects a null list or null elements.
		this.allowedValues = List.copyOf(allowedValues);
	}

	public OptionType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public List<String> getAllowedValues() {
		return allowedValues;
	}
}
