package net.irisshaders.iris.shaderpack.option;

/**
 * A string option as found across all the pack's files; the first declaration wins.
 */
public final class MergedStringOption {
	private final StringOption option;

	public MergedStringOption(StringOption option) {
		this.option = option;
	}

	public StringOption getOption() {
		return option;
	}
}
