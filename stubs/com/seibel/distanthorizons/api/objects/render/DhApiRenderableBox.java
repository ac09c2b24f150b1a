// Stand-in for Distant Horizons' API (a host, not part of this project): only what the mod calls.
package com.seibel.distanthorizons.api.objects.render;

import org.joml.Vector3d;

import java.awt.Color;

public class DhApiRenderableBox {
	public Vector3d minPos;
	public Vector3d maxPos;
	public Color color;
	public byte material;

	public DhApiRenderableBox(Vector3d minPos, Vector3d maxPos, Color color, byte material) {
		this.minPos = minPos;
		this.maxPos = maxPos;
		this.color = color;
		this.material = material;
	}
}
