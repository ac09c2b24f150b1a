/*
 * Checks std140 layout: vec3 aligns to 16 and fills 12 bytes, float[3] and mat3 each take three
 * 16-byte slots for 48, and align(20, 16) rounds up to 32; a 2-byte component, a zero-length array
 * and an align that would overflow are rejected.
 */
package net.irisshaders.iris.pipeline.transform;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Std140TypeTest {
	@Test
	void layoutFollowsStd140Rules() {
		Std140Type vec3 = new Std140Type("vec3", 4, 1, 3, List.of());
		assertEquals(16, vec3.alignment());
		assertEquals(12, vec3.size());
		assertEquals(48, new Std140Type("float", 4, 1, 1, List.of(3)).size());
		assertEquals(48, new Std140Type("mat3", 4, 3, 3, List.of()).size());
		assertEquals(32, Std140Type.align(20, 16));
		assertEquals("float[2](float(0),float(0))", new Std140Type("float", 4, 1, 1, List.of(2)).zeroConstant());
	}

	@Test
	void rejectsTypesThatCannotBeSized() {
		assertThrows(IllegalArgumentException.class, () -> new Std140Type("bad", 2, 1, 1, List.of()));
		assertThrows(IllegalArgumentException.class, () -> new Std140Type("float", 4, 1, 1, List.of(0)));
		assertThrows(ArithmeticException.class, () -> Std140Type.align(Integer.MAX_VALUE, 16));
	}
}
