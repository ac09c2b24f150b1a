/*
 * Lets callers record a write at a query index together with the submit index that wrote it.
 */
package net.irisshaders.iris.mixinterface;

public interface VulkanQueryPoolAccess {
	void iris$markWrite(int index, long submission);
}
