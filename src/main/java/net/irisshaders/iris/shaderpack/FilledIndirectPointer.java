package net.irisshaders.iris.shaderpack;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

/**
 * The buffer and byte offset that an indirect compute dispatch reads its group counts from.
 */
public record FilledIndirectPointer(GpuBuffer buffer, long offset) {
}
