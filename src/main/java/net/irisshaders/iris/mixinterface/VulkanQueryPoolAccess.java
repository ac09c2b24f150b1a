/*
 * Lets callers record a write at a query index together with a long offset.
 */
package net.irisshaders.iris.mixinterface;

public interface VulkanQueryPoolAccess {
	void iris$markWrite(int index, long offset);
}
