package net.irisshaders.iris.targets;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent mipmap validity for swappable color targets.
 *
 * @param main buffers whose current main copy already contains mips
 * @param alt  buffers whose current alternate copy already contains mips
 */
public record RenderTargetMipmapState(
	Set<Integer> main,
	Set<Integer> alt
) {
	/**
	 * Starting state in which no copy of any buffer holds valid mips.
	 */
	public static final RenderTargetMipmapState BASE = new RenderTargetMipmapState(Set.of(), Set.of());

	/**
	 * Copies both sets.
	 */
	public RenderTargetMipmapState {
		// Immutable copies keep later changes to the caller's sets from reaching this state.
		main = Set.copyOf(main);
		alt = Set.copyOf(alt);
	}

	/**
	 * @param target buffer to query
	 * @param readFromAlt whether readers use the alternate copy
	 * @return whether the copy being read already contains mips
	 */
	public boolean mipmapped(int target, boolean readFromAlt) {
		return (readFromAlt ? this.alt : this.main).contains(target);
	}

	/**
	 * @param buffers buffers whose mipmaps were regenerated
	 * @param flipped buffers whose main or alternate copy changed during the pass
	 * @return state with newly valid mipmaps added
	 */
	public RenderTargetMipmapState afterGeneration(
		Set<Integer> buffers,
		Set<Integer> flipped
	) {
		HashSet<Integer> main = new HashSet<>(this.main);
		HashSet<Integer> alt = new HashSet<>(this.alt);

		// A buffer flipped during the pass had its mips written into the alternate copy, so it is
		// marked there; otherwise it is marked in the main copy. Marks from earlier passes are
		// kept.
		for (int buffer : buffers) {
			(flipped.contains(buffer) ? alt : main).add(buffer);
		}

		return new RenderTargetMipmapState(main, alt);
	}
}
