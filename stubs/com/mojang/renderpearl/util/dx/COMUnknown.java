// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.util.dx;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * A COM object: its address, calls of its vtable slots, and Release on close.
 */
public class COMUnknown implements AutoCloseable {
	private final MemorySegment address;
	private final MethodHandle release;

	protected COMUnknown(MemorySegment address) {
		this.address = address;
		this.release = vtable(2, FunctionDescriptor.of(Types.UINT32, Types.SELF_PTR));
	}

	public MemorySegment address() {
		return address;
	}

	/**
	 * A handle for the function in the given slot of this object's vtable.
	 */
	protected MethodHandle vtable(int index, FunctionDescriptor descriptor) {
		MemorySegment table = address.reinterpret(ValueLayout.ADDRESS.byteSize()).get(ValueLayout.ADDRESS, 0)
			.reinterpret(ValueLayout.ADDRESS.byteSize() * (index + 1));
		return Linker.nativeLinker().downcallHandle(table.getAtIndex(ValueLayout.ADDRESS, index), descriptor);
	}

	/**
	 * A handle for an exported function of the DXGI library.
	 */
	protected static MethodHandle loadStaticFunction(String name, FunctionDescriptor descriptor) {
		MemorySegment function = SymbolLookup.libraryLookup("dxgi.dll", Arena.global()).find(name)
			.orElseThrow(() -> new IllegalStateException("dxgi.dll has no " + name));
		return Linker.nativeLinker().downcallHandle(function, descriptor);
	}

	@Override
	public void close() {
		try {
			int remaining = (int) release.invokeExact(address);
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable);
		}
	}

	public static final class Types {
		public static final ValueLayout.OfInt HRESULT = ValueLayout.JAVA_INT;
		public static final ValueLayout.OfInt UINT32 = ValueLayout.JAVA_INT;
		public static final AddressLayout IID_PTR = ValueLayout.ADDRESS;
		public static final AddressLayout COM_OUTPTR = ValueLayout.ADDRESS;
		public static final AddressLayout SELF_PTR = ValueLayout.ADDRESS;
		public static final AddressLayout POINTER = ValueLayout.ADDRESS;

		private Types() {
		}
	}
}
