// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.coreapi.util;

public class BitShiftUtil {
	public static int divideByPowerOfTwo(int value, int power) {
		return value >> power;
	}
}
