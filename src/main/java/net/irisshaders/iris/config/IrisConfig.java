/*
 * Reads and writes Iris's settings as a Java properties file at the path it is given. initialize
 * loads the file when it exists and otherwise writes the defaults out. save writes every field,
 * leaving out the shader pack while it is null, and creates missing parent folders first. Getters
 * and setters only touch the fields in memory, so a change reaches the file only through a later
 * save.
 */
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import net.irisshaders.iris.helpers.OptionalBoolean;

/**
 * Iris's own settings, kept as a properties file in the game folder's config directory.
 */
public class IrisConfig {
	/**
	 * Written by Properties.store as the header comment line of the file.
	 */
	private static final String COMMENT = "This file stores configuration options for Iris";

	private final Path propertiesPath;
	private boolean hasRunVulkan;
	/**
	 * Starts as DEFAULT, meaning neither forced on nor off, and stays so when the file lacks the
	 * key.
	 */
	private OptionalBoolean amdWorkaroundNeeded = OptionalBoolean.DEFAULT;
	private boolean enableDebugOptions;
	private String shaderPack;

	public IrisConfig(Path propertiesPath) {
		this.propertiesPath = propertiesPath;
	}

	/**
	 * A missing file keeps the defaults and is written out, so later launches find it.
	 */
	public void initialize() throws IOException {
		// load returns early on a missing file, so the check after it still sees no file and
		// writes the defaults.
		load();
		if (!Files.exists(propertiesPath)) {
			save();
		}
	}

	public void load() throws IOException {
		if (!Files.exists(propertiesPath)) {
			return;
		}

		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(propertiesPath)) {
			properties.load(reader);
		}

		// Boolean.parseBoolean gives true only for "true" in any case; any other text, such as
		// "yes", reads as false.
		hasRunVulkan = Boolean.parseBoolean(properties.getProperty("hasRunVulkan", "false"));
		// OptionalBoolean.valueOf needs the exact constant name; any other text throws
		// IllegalArgumentException, which is not an IOException.
		amdWorkaroundNeeded = OptionalBoolean.valueOf(properties.getProperty("amdWorkaroundNeeded", OptionalBoolean.DEFAULT.name()));
		enableDebugOptions = Boolean.parseBoolean(properties.getProperty("enableDebugOptions", "false"));
		// Left null when the key is absent, which getShaderPack reports as empty.
		shaderPack = properties.getProperty("shaderPack");
	}

	public void save() throws IOException {
		Properties properties = new Properties();
		properties.setProperty("hasRunVulkan", Boolean.toString(hasRunVulkan));
		properties.setProperty("amdWorkaroundNeeded", amdWorkaroundNeeded.name());
		properties.setProperty("enableDebugOptions", Boolean.toString(enableDebugOptions));
		// Properties cannot hold null values, so a null pack is left out, and a later load reads
		// it back as null.
		if (shaderPack != null) properties.setProperty("shaderPack", shaderPack);

		// A bare file name has no parent, and then there is no folder to create.
		if (propertiesPath.getParent() != null) {
			Files.createDirectories(propertiesPath.getParent());
		}
		try (Writer writer = Files.newBufferedWriter(propertiesPath)) {
			properties.store(writer, COMMENT);
		}
	}

	public boolean hasRunVulkan() {
		return hasRunVulkan;
	}

	public void setHasRunVulkan(boolean hasRunVulkan) {
		this.hasRunVulkan = hasRunVulkan;
	}

	public OptionalBoolean isAMDWorkaroundNeeded() {
		return amdWorkaroundNeeded;
	}

	public void setAMDWorkaroundNeeded(OptionalBoolean amdWorkaroundNeeded) {
		this.amdWorkaroundNeeded = amdWorkaroundNeeded;
	}

	public boolean areDebugOptionsEnabled() {
		return enableDebugOptions;
	}

	/**
	 * The folder of the shader pack in use, relative to the game folder's shaderpacks folder;
	 * empty while none is chosen.
	 */
	public Optional<String> getShaderPack() {
		// A blank name, such as spaces only, counts as no pack chosen, the same as null.
		return Optional.ofNullable(shaderPack).filter(name -> !name.isBlank());
	}
}
