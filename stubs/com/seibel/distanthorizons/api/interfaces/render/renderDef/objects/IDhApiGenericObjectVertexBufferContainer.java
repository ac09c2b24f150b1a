// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.render.renderDef.objects;

import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBox;

import java.util.List;

public interface IDhApiGenericObjectVertexBufferContainer {
	void updateCpuSideVertexData(List<DhApiRenderableBox> boxes);

	void uploadDataToGpu();

	EState getState();

	void setState(EState state);

	void close();

	enum EState {
		NEW
	}
}
