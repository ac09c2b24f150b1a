/*
 * Exposes a pipeline cache as a raw long handle read from the implementing object.
 */
package net.irisshaders.iris.mixinterface;

public interface VulkanPipelineCacheAccess {
	long iris$getPipelineCache();
}
