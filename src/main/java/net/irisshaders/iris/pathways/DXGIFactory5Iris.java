/*
 * Creates a DXGI factory through CreateDXGIFactory2, asking for the IDXGIFactory5 interface, and
 * calls its vtable methods through foreign-function method handles. hasAMDAdapter enumerates
 * adapters by index until DXGI reports that none remain. For each adapter it reads the description
 * into one reused native buffer and checks the vendor ID and software flag. Each adapter wrapper
 * is closed after its check, and any failure other than the end-of-list code becomes a crash or a
 * RuntimeException.
 */
package net.irisshaders.iris.pathways;

import com.mojang.renderpearl.util.dx.COMUnknown;
import com.mojang.renderpearl.util.dx.DXUtils;
import com.mojang.renderpearl.util.dx.IID;
import com.mojang.renderpearl.util.dx.OutPtrHelper;
import com.mojang.renderpearl.util.dx.dxgi.DXGIObject;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

// A minimal IDXGIFactory5 wrapper, used to detect whether a non-software AMD adapter is present.
public class DXGIFactory5Iris extends DXGIObject {
	private static final int DXGI_ERROR_NOT_FOUND = 0x887A0002;
	private static final int DXGI_ADAPTER_FLAG_SOFTWARE = 0x2;

	private static final int AMD_VENDOR_ID = 0x1002;

	private static final MethodHandle createDxgiFactory2 = loadStaticFunction("CreateDXGIFactory2", FunctionDescriptor.of(COMUnknown.Types.HRESULT, COMUnknown.Types.UINT32.withName("Flags"), COMUnknown.Types.IID_PTR, COMUnknown.Types.COM_OUTPTR.withName("ppFactory")));
	/**
	 * Slot 12 of the factory's vtable, called with the adapter index and an out pointer that
	 * receives the adapter.
	 */
	private final MethodHandle enumAdapters1 = vtable(12, FunctionDescriptor.of(COMUnknown.Types.HRESULT, COMUnknown.Types.SELF_PTR, COMUnknown.Types.UINT32.withName("Adapter"), COMUnknown.Types.COM_OUTPTR.withName("ppAdapter")));

	private DXGIFactory5Iris(MemorySegment address) {
		super(address);
	}

	public static DXGIFactory5Iris create() {
		try (OutPtrHelper factory = new OutPtrHelper()) {
			// Flags are 0; the helper supplies both the interface ID pointer and the out pointer
			// that receives the factory.
			DXUtils.crashIfFailure((int) createDxgiFactory2.invokeExact(0, (MemorySegment) factory.allocate(IID.IDXGIFactory5), (MemorySegment) factory.target()));
			return new DXGIFactory5Iris(factory.result());
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable);
		}
	}

	public boolean hasAMDAdapter() {
		try (Arena arena = Arena.ofConfined()) {
			try (OutPtrHelper adapter1 = new OutPtrHelper()) {
				// One description buffer, allocated in the confined arena, is reused for every
				// adapter and freed when the arena closes.
				MemorySegment desc1Mem = arena.allocate(DXGI_ADAPTER_DESC1_SIZE, 8);

				for (int i = 0;; i++) {
					int result = (int) enumAdapters1.invokeExact((MemorySegment) address(), i, (MemorySegment) adapter1.target());

					// The end-of-list code is checked before crashIfFailure, so running out of
					// adapters ends the loop instead of failing.
					if (result == DXGI_ERROR_NOT_FOUND) {
						break;
					}

					DXUtils.crashIfFailure(result);

					try (Adapter1 dxgiAdapter1 = new Adapter1(adapter1.result())) {
						dxgiAdapter1.getDesc1(desc1Mem);

						int vendorId = desc1Mem.get(ValueLayout.JAVA_INT, DXGI_ADAPTER_DESC1_VENDOR_ID);
						int flags = desc1Mem.get(ValueLayout.JAVA_INT, DXGI_ADAPTER_DESC1_FLAGS);

						// Adapters with the AMD vendor ID that carry the software flag are
						// skipped.
						if (vendorId == AMD_VENDOR_ID && (flags & DXGI_ADAPTER_FLAG_SOFTWARE) == 0) {
							return true;
						}
					}
				}
			}
		} catch (Throwable throwable) {
			throw new RuntimeException(throwable);
		}

		// Reached only when enumeration ends without a match.
		return false;
	}

	/**
	 * Size of the adapter description structure and byte offsets of the two fields that
	 * hasAMDAdapter reads from it.
	 */
	private static final long DXGI_ADAPTER_DESC1_SIZE = 312L;
	private static final long DXGI_ADAPTER_DESC1_VENDOR_ID = 256L;
	private static final long DXGI_ADAPTER_DESC1_FLAGS = 304L;

	private static final class Adapter1 extends DXGIObject {
		private final MethodHandle getDesc1 = vtable(10, FunctionDescriptor.of(COMUnknown.Types.HRESULT, COMUnknown.Types.SELF_PTR, COMUnknown.Types.POINTER.withName("pDesc")));

		private Adapter1(MemorySegment address) {
			super(address);
		}

		private void getDesc1(MemorySegment desc) throws Throwable {
			DXUtils.crashIfFailure((int) getDesc1.invokeExact((MemorySegment) address(), desc));
		}
	}
}
