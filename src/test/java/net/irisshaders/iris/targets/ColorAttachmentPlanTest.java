/*
 * Checks how ColorAttachmentPlan.Builder groups programs' color targets under a per-group
 * attachment limit. It covers one accepted grouping, with its merged target list and per-program
 * mappings, and two inputs that must fail with IllegalArgumentException.
 */
package net.irisshaders.iris.targets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ColorAttachmentPlanTest {
	@Test
	void programsShareAttachmentGroupsUpToTheDeviceLimit() {
		// Terrain needs targets 2 and 0, and water needs 0 and 1 with 0 in its set, which adds
		// Target(0, true). Together they fill exactly the limit of 4 attachments. Adding entities'
		// 3, 4 and 5 would make 7, so entities starts the second group.
		List<ColorAttachmentPlan> groups = new ColorAttachmentPlan.Builder()
			.program("gbuffers_terrain", new int[]{2, 0}, Set.of())
			.program("gbuffers_water", new int[]{0, 1}, Set.of(0))
			.program("gbuffers_entities", new int[]{3, 4, 5}, Set.of())
			.buildGroups(4);

		// targets merge sorted by index, main before alt; the third program opens a second group
		assertEquals(2, groups.size());
		assertEquals(List.of(new ColorAttachmentPlan.Target(0, false), new ColorAttachmentPlan.Target(0, true),
			new ColorAttachmentPlan.Target(1, false), new ColorAttachmentPlan.Target(2, false)), groups.getFirst().targets());
		// Terrain lists targets {2, 0}. In the merged list, target 2 sits at attachment 3 and main
		// target 0 at attachment 0, so its outputs map to 3 and 0 in the program's own order.
		assertEquals(List.of(3, 0), groups.getFirst().program("gbuffers_terrain").outputLocations());
		// -1 marks that water has nothing at 2: it neither writes target 2 nor has a third output.
		assertEquals(-1, groups.getFirst().program("gbuffers_water").attachment(2));

		// one program past the limit, and a target named twice, are errors
		assertThrows(IllegalArgumentException.class, () -> new ColorAttachmentPlan.Builder()
			.program("gbuffers_basic", new int[]{0, 1, 2, 3, 4}, Set.of()).buildGroups(4));
		// A single program with five targets already needs more than the limit of 4. A repeated
		// index 1 is rejected by program() itself, before any buildGroups call.
		assertThrows(IllegalArgumentException.class, () -> new ColorAttachmentPlan.Builder()
			.program("gbuffers_basic", new int[]{1, 1}, Set.of()));
	}
}
