package net.irisshaders.iris.shaderpack.option.values;

import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.shaderpack.option.MergedStringOption;
import net.irisshaders.iris.shaderpack.option.OptionSet;

/**
 * The values a user chose for a pack's options, kept as the strings written in the source.
 */
public final class MutableOptionValues {
	private final OptionSet options;
	private final Map<String, String> stringValues;

	public MutableOptionValues(OptionSet options, Map<String, String> stringValues) {
		this.options = options;
		this.stringValues = new HashMap<>(stringValues);
	}

	/**
	 * The chosen value, else the declared default, else null for a name that is no option.
	 */
	public String getStringValueOrDefault(String key) {
		String value = stringValues.get(key);
		if (value != null) return value;
		MergedStringOption option = options.getStringOptions().get(key);
		return option == null ? null : option.getOption().getDefaultValue();
	}

	public void addAll(Map<String, String> values) {
		stringValues.putAll(values);
	}
}
