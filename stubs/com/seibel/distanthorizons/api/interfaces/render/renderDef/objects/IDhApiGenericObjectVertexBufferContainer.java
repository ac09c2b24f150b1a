// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.render.renderDef.objects;

public interface IDhApiGenericObjectVertexBufferContainer {
}
