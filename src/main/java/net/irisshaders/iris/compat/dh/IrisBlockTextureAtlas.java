/*
 * Keeps one shared GPU block atlas for Distant Horizons and fills it tile by tile with a full mip
 * chain. tryCreateOrResize must run before any write, because the texture and view fields stay
 * null until then. It reallocates only when the requested size changes. writeToTexture uploads the
 * caller's pixels as level 0. It then box-filters each level down to the next on the CPU with
 * generateNextMipLevel, and uploads every level until it reaches 1x1. getView exposes the view
 * used for sampling.
 */
package net.irisshaders.iris.compat.dh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.seibel.distanthorizons.api.interfaces.render.renderDef.IDhApiBlockTextureAtlas;
import com.seibel.distanthorizons.coreapi.util.BitShiftUtil;
import com.seibel.distanthorizons.coreapi.util.TextureUtil;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public class IrisBlockTextureAtlas implements IDhApiBlockTextureAtlas {
	public static final IrisBlockTextureAtlas INSTANCE = new IrisBlockTextureAtlas();

	private GpuTexture texture;
	private GpuTextureView view;

	private IrisBlockTextureAtlas() {
	}

	@Override
	public void tryCreateOrResize(int width, int height) {
		// An unchanged size keeps the existing texture, so repeated calls with the same dimensions
		// cost nothing and keep the pixels already written.
		if (texture != null && texture.getWidth(0) == width && texture.getHeight(0) == height) {
			return;
		}

		// The view is closed before the texture it was created from; both are then replaced
		// together so they always refer to each other.
		if (texture != null) {
			view.close();
			texture.close();
		}

		// This gives 4 + 1 = 5 levels, which is exactly the chain a 16-pixel tile produces when
		// halved down: 16, 8, 4, 2, 1.
		int mipmapLevelsCount = (int) Math.sqrt(16.0);
		mipmapLevelsCount += 1; // account for base level
		texture = RenderSystem.getDevice().createTexture("DH Atlas (Iris)", 5, GpuFormat.RGBA8_UNORM, width, height, 1, mipmapLevelsCount);
		view = RenderSystem.getDevice().createTextureView(texture);
	}

	@Override
	public void beforeWriteToTexture() {
	}

	@Override
	public void writeToTexture(ByteBuffer pixelBuffer, int destinationX, int destinationY, int tileWidth, int tileHeight) {
		// The halving loop below assumes one edge length for both axes, so rectangular tiles are
		// rejected before any upload.
		if (tileWidth != tileHeight) {
			throw new IllegalArgumentException("Mip maps require textures be a square, width: [" + tileWidth + "], height: [" + tileHeight + "].");
		}

		// width and height must be the same value, so we only need to track 1 value
		int textureWidthHeight = TextureUtil.TEXTURE_WIDTH_AND_HEIGHT;

		// Each pass writes one level and then halves the size. With a tile size of 4, levels 0, 1
		// and 2 receive 4x4, 2x2 and 1x1 data; the size then drops to 0 and the loop ends.
		int mipLevel = 0;
		ByteBuffer currentLevelData = pixelBuffer;
		try {
			do {
				// The destination shrinks with the level. A tile at x = 48 lands at 24 on level 1
				// and at 12 on level 2.
				RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, currentLevelData, mipLevel, 0, BitShiftUtil.divideByPowerOfTwo(destinationX, mipLevel), BitShiftUtil.divideByPowerOfTwo(destinationY, mipLevel), textureWidthHeight, textureWidthHeight);

				// automatically generate the next mip-maps if possible (if the current size is larger than 1x1)
				if (textureWidthHeight > 1) {
					ByteBuffer nextLevelData = generateNextMipLevel(currentLevelData, textureWidthHeight);

					// the caller's buffer is not ours to free, only the generated levels are
					if (currentLevelData != pixelBuffer) {
						// Each intermediate level is freed as soon as the next one exists, so at
						// most two generated buffers are alive at once.
						MemoryUtil.memFree(currentLevelData);
					}

					currentLevelData = nextLevelData;
				}

				textureWidthHeight /= 2;
				mipLevel++;
			} while (textureWidthHeight >= 1);
		} finally {
			// free the last generated mip-map level, if any
			if (currentLevelData != pixelBuffer) {
				// This runs on success as well as on failure. After a normal finish it frees the
				// last generated level (the 1x1 data); after an upload error it frees whichever
				// generated level was in hand.
				MemoryUtil.memFree(currentLevelData);
			}
		}
	}

	/**
	 * Generates the next mip-map level by averaging each 2x2 block of RGBA pixels
	 * of the given square source level.
	 */
	private ByteBuffer generateNextMipLevel(ByteBuffer sourceData, int sourceSize) {
		// Integer halving drops the last row and column of an odd-sized source. The source must
		// hold at least sourceSize² RGBA pixels in row-major order.
		int textureWidthHeight = sourceSize / 2;
		ByteBuffer mipData = MemoryUtil.memAlloc(textureWidthHeight * textureWidthHeight * 4);
		for (int v = 0; v < textureWidthHeight; v++) {
			for (int u = 0; u < textureWidthHeight; u++) {
				int sourceU = u * 2;
				int sourceV = v * 2;

				int index00 = (sourceV * sourceSize + sourceU) * 4;
				int index10 = (sourceV * sourceSize + sourceU + 1) * 4;
				int index01 = ((sourceV + 1) * sourceSize + sourceU) * 4;
				int index11 = ((sourceV + 1) * sourceSize + sourceU + 1) * 4;

				for (int channelIndex = 0; channelIndex < 4; channelIndex++) {
					// note: .get(index) doesn't change the bytebuffer's position,
					// so manually adding the channel index to the index is valid here
					int sum =
							(sourceData.get(index00 + channelIndex) & 0xFF)
									+ (sourceData.get(index10 + channelIndex) & 0xFF)
									+ (sourceData.get(index01 + channelIndex) & 0xFF)
									+ (sourceData.get(index11 + channelIndex) & 0xFF);
					// The average truncates. For example, 255, 254, 0 and 0 sum to 509, which is
					// stored as 127.
					mipData.put((byte) (sum / 4));
				}
			}
		}
		// The flip rewinds the buffer and sets its limit to the bytes written, so the upload reads
		// the whole level from position 0.
		mipData.flip();
		return mipData;
	}

	@Override
	public void afterWriteToTexture() {
	}

	/**
	 * Returns null until the first tryCreateOrResize.
	 */
	public GpuTextureView getView() {
		return view;
	}
}
