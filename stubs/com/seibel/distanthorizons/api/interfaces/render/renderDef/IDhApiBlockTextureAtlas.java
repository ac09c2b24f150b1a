// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.render.renderDef;

import java.nio.ByteBuffer;

public interface IDhApiBlockTextureAtlas {
	void tryCreateOrResize(int width, int height);

	void beforeWriteToTexture();

	void writeToTexture(ByteBuffer pixelBuffer, int destinationX, int destinationY, int tileWidth, int tileHeight);

	void afterWriteToTexture();
}
