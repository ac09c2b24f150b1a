/*
 * One accessor giving the IrisRenderPass that goes with the implementing object.
 */
package net.irisshaders.iris.mixinterface;

import net.irisshaders.iris.backend.IrisRenderPass;

public interface RenderPassInterface {
	IrisRenderPass iris$getIrisPass();
}
