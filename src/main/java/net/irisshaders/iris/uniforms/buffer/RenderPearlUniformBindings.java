/*
 * Converts a shader's resource layout into a RenderPearl bind group layout and binds the uniform
 * block slice on a render pass. Only single uniform buffers and non-buffer samplers get a binding
 * type; any other descriptor throws UnsupportedOperationException naming it.
 */
package net.irisshaders.iris.uniforms.buffer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;

public final class RenderPearlUniformBindings {
    private RenderPearlUniformBindings() {
    }

    public static BindGroupLayout createLayout(ShaderResourceLayout resources) {
        BindGroupLayout.Builder builder = BindGroupLayout.builder();
        for (ShaderResourceLayout.Descriptor descriptor : resources.descriptors()) {
            // A count other than one is rejected before the kind is looked at.
            if (descriptor.count() != 1) {
                throw new UnsupportedOperationException("RenderPearl cannot bind descriptor arrays: "
                    + descriptor.name());
            }
            UniformType bindingType = switch (descriptor.kind()) {
                case UNIFORM_BUFFER -> UniformType.UNIFORM_BUFFER;
                case SAMPLER -> {
                    // Sampler types containing BUFFER are rejected; all other samplers become
                    // combined image samplers.
                    if (descriptor.type().contains("BUFFER")) {
                        throw new UnsupportedOperationException("texel buffer format must be supplied: "
                            + descriptor.name());
                    }
                    yield UniformType.COMBINED_IMAGE_SAMPLER;
                }
                case IMAGE, STORAGE_BUFFER -> throw new UnsupportedOperationException(
                    "RenderPearl needs storage resource support: " + descriptor.name());
            };
            // Bindings are added in descriptor order, each under the descriptor's own name.
            builder.withUniform(descriptor.name(), bindingType);
        }
        return builder.build();
    }

    /**
     * Sets the slice under the fixed ShaderResourceLayout.UNIFORM_BLOCK name, not under a name
     * taken from the layout.
     */
    public static void bind(RenderPass pass, GpuBufferSlice uniforms) {
        pass.setUniform(ShaderResourceLayout.UNIFORM_BLOCK, uniforms);
    }
}
