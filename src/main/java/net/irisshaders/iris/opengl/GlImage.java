/*
 * Wraps one OpenGL texture as an IrisImage: the constructor creates the texture, allocates storage
 * of the requested type with no initial data, sets nearest filtering with a single mip level, and
 * clears it to zero. upload and clear later rewrite the whole image through the same bound target,
 * and close deletes the texture. An id of 0 marks a closed image, which getView and getImage
 * reject. clear prefers a direct texture clear and falls back to uploading a zero-filled buffer.
 */
package net.irisshaders.iris.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;

import net.irisshaders.iris.backend.IrisImage;
import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.ARBClearTexture;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.system.MemoryUtil;

final class GlImage implements IrisImage {
	/**
	 * GL target from TextureType.getGlType(); upload switches on it and the other methods switch
	 * on type, so the two must stay consistent.
	 */
	private final int target;
	private final TextureType type;
	private final GpuFormat format;
	private final int width;
	private final int height;
	private final int depth;
	private int id;

	GlImage(TextureType type, GpuFormat format, int width, int height, int depth) {
		// Width must be at least 1, but a height or depth of 0 is accepted and raised to 1 below,
		// so a 1D image reports height 1 and depth 1.
		if (width < 1 || height < 0 || depth < 0) {
			throw new IllegalArgumentException("invalid image extent");
		}

		this.width = width;
		this.type = type;
		this.height = Math.max(1, height);
		this.depth = Math.max(1, depth);
		this.format = format;
		this.target = type.getGlType();
		this.id = GlStateManager._genTexture();

		GlShaderBindings.bindTexture(target, this.id);
		int internal = GlConst.toGlInternalId(format);
		int externalFormat = GlConst.toGlExternalId(format);
		int pixelType = GlConst.toGlType(format);

		// Storage is allocated with null data, so its contents are undefined until clear() runs at
		// the end of the constructor.
		switch (type) {
			case TEXTURE_1D -> IrisRenderSystem.texImage1D(this.id, target, 0, internal, width, 0, externalFormat, pixelType, null);
			case TEXTURE_2D, TEXTURE_RECTANGLE -> IrisRenderSystem.texImage2D(this.id, target, 0, internal, width, this.height, 0, externalFormat, pixelType, null);
			case TEXTURE_3D -> IrisRenderSystem.texImage3D(this.id, target, 0, internal, width, this.height, this.depth, 0, externalFormat, pixelType, null);
		}

		GlStateManager._texParameter(target, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
		GlStateManager._texParameter(target, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
		// Max level 0 keeps the texture complete with only level 0 allocated.
		GlStateManager._texParameter(target, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
		clear();
	}

	@Override
	public TextureType getType() {
		return type;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public long getView() {
		if (id == 0) {
			throw new IllegalStateException("image closed");
		}

		return id;
	}

	@Override
	public long getImage() {
		return getView();
	}

	@Override
	public void upload(ByteBuffer data) {
		GlShaderBindings.bindTexture(target, id);
		int previousAlignment = GlStateManager._getInteger(GL11C.GL_UNPACK_ALIGNMENT);
		// Alignment 1 reads rows tightly packed; the previous value is restored in finally, even
		// if the upload throws.
		GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 1);
		try {
			int externalFormat = GlConst.toGlExternalId(format);
			int pixelType = GlConst.toGlType(format);
			switch (target) {
				case GL11C.GL_TEXTURE_1D -> GL11C.glTexSubImage1D(target, 0, 0, width, externalFormat, pixelType, data);
				case GL12C.GL_TEXTURE_3D -> GL12C.glTexSubImage3D(target, 0, 0, 0, 0, width, height, depth,
					externalFormat, pixelType, data);
				// The default branch covers 2D and rectangle targets.
				default -> GlStateManager._texSubImage2D(target, 0, 0, 0, width, height, externalFormat, pixelType, data);
			}
		} finally {
			GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, previousAlignment);
		}
	}

	@Override
	public void clear() {
		int externalFormat = GlConst.toGlExternalId(format);
		int pixelType = GlConst.toGlType(format);
		// A null data pointer makes glClearTexImage fill level 0 with zeros; core 4.4 is tried
		// before the ARB extension.
		if (GL.getCapabilities().OpenGL44) {
			GL44C.glClearTexImage(id, 0, externalFormat, pixelType, (ByteBuffer) null);
			return;
		}
		if (GL.getCapabilities().GL_ARB_clear_texture) {
			ARBClearTexture.glClearTexImage(id, 0, externalFormat, pixelType, (ByteBuffer) null);
			return;
		}

		// Buffer sized for one slice, e.g. 64 x 64 with a block size of 4 gives 16384 bytes;
		// multiplyExact throws ArithmeticException on overflow instead of under-allocating.
		ByteBuffer zeros = MemoryUtil.memCalloc(Math.multiplyExact(Math.multiplyExact(width, height), format.blockSize()));
		GlShaderBindings.bindTexture(target, id);
		int previousAlignment = GlStateManager._getInteger(GL11C.GL_UNPACK_ALIGNMENT);
		GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, 1);
		try {
			switch (type) {
				case TEXTURE_1D -> GL11C.glTexSubImage1D(target, 0, 0, width, externalFormat, pixelType, zeros);
				case TEXTURE_2D, TEXTURE_RECTANGLE -> GlStateManager._texSubImage2D(target, 0, 0, 0, width, height, externalFormat, pixelType, zeros);
				case TEXTURE_3D -> {
					// 3D images reuse the single slice buffer, uploading one depth layer per
					// iteration.
					for (int layer = 0; layer < depth; layer++) {
						GL12C.glTexSubImage3D(target, 0, 0, 0, layer, width, height, 1, externalFormat, pixelType, zeros);
					}
				}
			}
		} finally {
			GlStateManager._pixelStore(GL11C.GL_UNPACK_ALIGNMENT, previousAlignment);
			MemoryUtil.memFree(zeros);
		}
	}

	@Override
	public void close() {
		// Safe to call twice; resetting id makes later getView calls fail.
		if (id != 0) {
			GlStateManager._deleteTexture(id);
			id = 0;
		}
	}
}
