/*
 * Repacks tightly packed source pixels into a direct buffer laid out for the target GPU format.
 * convert first checks that the source and target agree on being integer and that the source is
 * long enough. It then walks each texel channel by channel, reading a value through read or
 * readPacked and writing it either as one component of the target's component type or, for RGB565
 * and RGB5_A1, as bits shifted into a 16-bit word. Values pass between the reading and writing
 * steps as doubles, so unsigned 32-bit integers fit without loss.
 */
package net.irisshaders.iris.targets.backed;

import com.mojang.renderpearl.api.GpuFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;
import net.irisshaders.iris.gl.texture.PixelFormat;
import net.irisshaders.iris.gl.texture.PixelType;

/// Converts raw pixel data given in an OpenGL-style pixel format and type into the GPU format
/// of the requested internal texture format.
public final class RawTextureData {
	private RawTextureData() {
	}

	/// Converts tightly packed source data to the GPU format of `internal`.
	///
	/// @throws IllegalArgumentException if the source and target disagree on being integer-valued, if a packed
	///                                  pixel type does not match the source format, or if `pixels` is too short
	public static ByteBuffer convert(
		byte[] pixels,
		int texels,
		InternalTextureFormat internal,
		PixelFormat sourceFormat,
		PixelType type
	) {
		GpuFormat target = internal.toGpuFormat();
		boolean integer = sourceFormat.isInteger();
		if (integer != internal.getPixelFormat().isInteger()) {
			throw new IllegalArgumentException("integer texture upload format mismatch");
		}
		int stride;
		switch (type) {
			// Each component has its own slot, so for a 4-component source with UNSIGNED_SHORT the
			// stride is 4 * 2 = 8 bytes per texel.
			case BYTE, UNSIGNED_BYTE, SHORT, UNSIGNED_SHORT, INT, UNSIGNED_INT, HALF_FLOAT, FLOAT ->
				stride = Math.multiplyExact(sourceFormat.getComponentCount(), type.getByteSize());
			// A packed type holds a whole texel in one short, so the stride is the type size. The
			// source must have exactly the channel count the packing encodes: 3 for 5_6_5 and 4
			// for the 5_5_5_1 variants.
			case UNSIGNED_SHORT_5_6_5, UNSIGNED_SHORT_5_6_5_REV, UNSIGNED_SHORT_5_5_5_1,
				 UNSIGNED_SHORT_1_5_5_5_REV -> {
				int components = switch (type) {
					case UNSIGNED_SHORT_5_6_5, UNSIGNED_SHORT_5_6_5_REV -> 3;
					default -> 4;
				};
				if (integer || sourceFormat.getComponentCount() != components) {
					throw new IllegalArgumentException("packed raw pixel format mismatch: " + sourceFormat + " " + type);
				}
				stride = type.getByteSize();
			}
			default ->
				throw new UnsupportedOperationException("packed raw pixel conversion is not implemented: " + type);
		}
		if (pixels.length < Math.multiplyExact(texels, stride)) {
			throw new IllegalArgumentException("raw texture data is too short");
		}
		ByteBuffer input = ByteBuffer.wrap(pixels).order(ByteOrder.nativeOrder());
		// The output size comes from the target's block size per texel and does not depend on the
		// source stride; native byte order matches the order used to read the input.
		ByteBuffer output = ByteBuffer.allocateDirect(Math.multiplyExact(texels, target.blockSize()))
			.order(ByteOrder.nativeOrder());
		boolean bgr = sourceFormat == PixelFormat.BGR
			|| sourceFormat == PixelFormat.BGRA
			|| sourceFormat == PixelFormat.BGR_INTEGER
			|| sourceFormat == PixelFormat.BGRA_INTEGER;
		boolean packedTarget = internal == InternalTextureFormat.RGB565 || internal == InternalTextureFormat.RGB5_A1;
		int channels = packedTarget ? internal.getPixelFormat().getComponentCount() : target.componentCount();
		for (int i = 0; i < texels; i++) {
			int packed = 0;
			for (int channel = 0; channel < channels; channel++) {
				// For BGR sources, output channels 0..2 read source slots 2..0, so output red
				// comes from the third source component; alpha stays in slot 3.
				int logical = bgr && channel < 3 ? 2 - channel : channel;
				// Missing channels default to 0, except alpha which defaults to 1
				double value = channel == 3 ? 1.0 : 0.0;
				// A channel is read only when the internal format has it and the source supplies
				// it; otherwise the default stands, so an RGB source written to an RGBA target
				// gets alpha 1.0.
				if (channel < internal.getPixelFormat().getComponentCount() && logical < sourceFormat.getComponentCount()) {
					value = switch (type) {
						case UNSIGNED_SHORT_5_6_5, UNSIGNED_SHORT_5_6_5_REV, UNSIGNED_SHORT_5_5_5_1,
							 UNSIGNED_SHORT_1_5_5_5_REV -> readPacked(input, i * stride, logical, type);
						default -> read(input, i * stride + logical * type.getByteSize(), type, integer);
					};
				}
				if (packedTarget) {
					// Channels use 5/6/5 bits for RGB565 and 5/5/5/1 bits for RGB5_A1. Each
					// channel is shifted in after the previous ones, so red ends up in the highest
					// bits; a green value of 1.0 at 6 bits becomes 63.
					int bits = internal == InternalTextureFormat.RGB565 && channel == 1 ? 6 : (channel == 3 ? 1 : 5);
					packed = packed << bits | (int) Math.round(Math.clamp(value, 0.0, 1.0) * ((1 << bits) - 1));
					continue;
				}
				switch (target.componentType()) {
					case UNORM_8 -> output.put((byte) Math.round(Math.clamp(value, 0, 1) * 255.0));
					case SNORM_8 -> output.put((byte) Math.round(Math.clamp(value, -1, 1) * 127.0));
					case UNORM_16 -> output.putShort((short) Math.round(Math.clamp(value, 0, 1) * 65535.0));
					case SNORM_16 -> output.putShort((short) Math.round(Math.clamp(value, -1, 1) * 32767.0));
					// Integer targets clamp to the component range and truncate without any
					// scaling, unlike the normalized cases above, which scale and round.
					case UINT_8 -> output.put((byte) Math.clamp(value, 0, 255));
					case SINT_8 -> output.put((byte) Math.clamp(value, -128, 127));
					case UINT_16 -> output.putShort((short) Math.clamp(value, 0, 65535));
					case SINT_16 -> output.putShort((short) Math.clamp(value, -32768, 32767));
					// Going through long keeps values above the signed range: 4294967295.0 becomes
					// the int bit pattern -1, which is all ones as unsigned.
					case UINT_32 -> output.putInt((int) (long) Math.clamp(value, 0, 4294967295.0));
					case SINT_32 -> output.putInt((int) Math.clamp(value, -2147483648.0, 2147483647.0));
					case FLOAT_16 -> output.putShort(Float.floatToFloat16((float) value));
					case FLOAT_32 -> output.putFloat((float) value);
					default ->
						throw new UnsupportedOperationException("packed raw image format is not implemented: " + internal);
				}
			}
			if (packedTarget) {
				// Move the alpha bit from the lowest to the highest position
				if (internal == InternalTextureFormat.RGB5_A1) packed = packed >>> 1 | (packed & 1) << 15;
				output.putShort((short) packed);
			}
		}
		// flip sets the limit to the bytes written and the position to 0, so the buffer reads from
		// its start.
		return output.flip();
	}

	/**
	 * Extracts one RGBA-ordered channel from a packed 16-bit texel and normalizes it to 0..1 by
	 * dividing by its maximum; for 5_6_5 green this uses shift 5 and mask 63.
	 */
	private static double readPacked(ByteBuffer input, int offset, int channel, PixelType type) {
		boolean rgb =
			type == PixelType.UNSIGNED_SHORT_5_6_5 || type == PixelType.UNSIGNED_SHORT_5_6_5_REV;
		int bits = rgb && channel == 1 ? 6 : (channel == 3 ? 1 : 5);
		int shift = switch (type) {
			case UNSIGNED_SHORT_5_6_5 -> channel == 0 ? 11 : (channel == 1 ? 5 : 0);
			case UNSIGNED_SHORT_5_6_5_REV -> channel == 0 ? 0 : (channel == 1 ? 5 : 11);
			// This puts red at bit 11, green at bit 6, blue at bit 1 and alpha at bit 0; the REV
			// variant below reverses this, with red at bit 0 and alpha at bit 15.
			case UNSIGNED_SHORT_5_5_5_1 -> channel == 3 ? 0 : 11 - channel * 5;
			case UNSIGNED_SHORT_1_5_5_5_REV -> channel == 3 ? 15 : channel * 5;
			default -> throw new UnsupportedOperationException("packed raw pixel type: " + type);
		};
		int mask = (1 << bits) - 1;
		// getShort sign-extends, but the mask drops the extended bits, so alpha at shift 15 still
		// yields only 0 or 1.
		return (double) ((input.getShort(offset) >> shift) & mask) / mask;
	}

	/**
	 * Integer sources return the raw value. Signed normalized values divide by the largest
	 * positive value and clamp at -1, so a byte of -128 gives -1.0 rather than about -1.008. The
	 * float types ignore the integer flag.
	 */
	private static double read(ByteBuffer input, int offset, PixelType type, boolean integer) {
		return switch (type) {
			case BYTE -> integer ? input.get(offset) : Math.max(-1.0, input.get(offset) / 127.0);
			case UNSIGNED_BYTE ->
				integer ? Byte.toUnsignedInt(input.get(offset)) : Byte.toUnsignedInt(input.get(offset)) / 255.0;
			case SHORT -> integer ? input.getShort(offset) : Math.max(-1.0, input.getShort(offset) / 32767.0);
			case UNSIGNED_SHORT -> integer
				? Short.toUnsignedInt(input.getShort(offset))
				: Short.toUnsignedInt(input.getShort(offset)) / 65535.0;
			case INT -> integer ? input.getInt(offset) : Math.max(-1.0, input.getInt(offset) / 2147483647.0);
			case UNSIGNED_INT -> integer
				? Integer.toUnsignedLong(input.getInt(offset))
				: Integer.toUnsignedLong(input.getInt(offset)) / 4294967295.0;
			case HALF_FLOAT -> Float.float16ToFloat(input.getShort(offset));
			case FLOAT -> input.getFloat(offset);
			default -> throw new UnsupportedOperationException("raw pixel type: " + type);
		};
	}
}
