package net.irisshaders.iris.vertices;

/**
 * Flags that change how immediate rendering is handled while they are set.
 */
public class ImmediateState {
	/**
	 * Set while the game compiles its pipelines, so their vertex formats are used as declared.
	 */
	public static final ThreadLocal<Boolean> skipExtension = ThreadLocal.withInitial(() -> false);
	/**
	 * Set while an "entity_cutout_z_offset" render type draws.
	 */
	public static final ThreadLocal<Boolean> entityCutoutZOffset = ThreadLocal.withInitial(() -> false);
	/**
	 * While set, render passes are created as the game requested them.
	 */
	public static boolean bypass = false;
	/**
	 * Set around draws that Iris makes itself, so their passes are not redirected.
	 */
	public static boolean temporarilyIgnorePass = false;
}
