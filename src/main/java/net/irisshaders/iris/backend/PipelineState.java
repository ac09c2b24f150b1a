/*
 * Immutable bundle of everything needed to build a graphics pipeline: the framebuffer layout, one
 * blend mode per color attachment, vertex layout, and an optional vanilla pipeline to borrow
 * fixed-function state from. The static helpers derive depth, culling and color-mask state from
 * that vanilla pipeline. They adjust the result for the shadow pass and fall back to defaults when
 * it is absent.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.irisshaders.iris.gl.blending.BlendMode;

public record PipelineState(FramebufferDescription framebuffer,
                            List<BlendMode> blendModes,
                            List<Attribute> vertexAttributes,
                            int vertexStride,
                            RenderPipeline vanillaPipeline,
                            boolean shadowPass,
                            GpuBuffer zeroVertexBuffer,
                            List<VertexFormat> vertexFormats) {
    public PipelineState(FramebufferDescription framebuffer,
                         List<BlendMode> blendModes,
                         List<Attribute> vertexAttributes,
                         int vertexStride,
                         RenderPipeline vanillaPipeline,
                         boolean shadowPass,
                         GpuBuffer zeroVertexBuffer) {
        // With no vanilla pipeline the vertex format list is empty.
        this(framebuffer, blendModes, vertexAttributes, vertexStride, vanillaPipeline, shadowPass, zeroVertexBuffer, vanillaPipeline == null ? List.of() : vanillaPipeline.getVertexFormatBindings());
    }

    public PipelineState {
        Objects.requireNonNull(framebuffer);
        // The ArrayList copy tolerates null blend modes, unlike List.copyOf used for the
        // attributes.
        blendModes = Collections.unmodifiableList(new ArrayList<>(blendModes));
        vertexAttributes = List.copyOf(vertexAttributes);
        vertexFormats = Collections.unmodifiableList(new ArrayList<>(vertexFormats));

        // One blend mode per color attachment: two color formats need exactly two blend modes.
        if (framebuffer.colorFormats().size() != blendModes.size()) {
            throw new IllegalArgumentException("color attachments and blend states differ");
        }
    }

    /**
     * Returns null without a vanilla pipeline or a depth attachment. In the shadow pass each
     * ordered comparison is mirrored and both bias terms are negated, so LESS_THAN with bias 1.0
     * becomes GREATER_THAN with bias -1.0. Any other comparison is kept as is.
     */
    public static DepthStencilState depthState(RenderPipeline vanillaPipeline, boolean depthAttachment, boolean shadowPass) {
        DepthStencilState state = vanillaPipeline != null && depthAttachment ? vanillaPipeline.getDepthStencilState() : null;

        if (state != null && shadowPass) {
            CompareOp depthTest = state.depthTest();
            depthTest = switch (depthTest) {
                case LESS_THAN -> CompareOp.GREATER_THAN;
                case LESS_THAN_OR_EQUAL -> CompareOp.GREATER_THAN_OR_EQUAL;
                case GREATER_THAN -> CompareOp.LESS_THAN;
                case GREATER_THAN_OR_EQUAL -> CompareOp.LESS_THAN_OR_EQUAL;
                default -> depthTest;
            };

            return new DepthStencilState(depthTest, state.writeDepth(), -state.depthBiasScaleFactor(), -state.depthBiasConstant());
        }

        return state;
    }

    /**
     * Culling is always off in the shadow pass and when no vanilla pipeline is given.
     */
    public static boolean cull(RenderPipeline vanillaPipeline, boolean shadowPass) {
        return vanillaPipeline != null && vanillaPipeline.isCull() && !shadowPass;
    }

    /**
     * Zero without a color attachment; otherwise the first target's write mask limited to its low
     * four bits, or all four bits when no target state exists.
     */
    public static int colorMask(RenderPipeline vanillaPipeline, boolean colorAttachment) {
        if (!colorAttachment) return 0;
        return vanillaPipeline != null && !vanillaPipeline.getColorTargetStates().isEmpty()
            && vanillaPipeline.getColorTargetStates().getFirst() != null
            ? vanillaPipeline.getColorTargetStates().getFirst().writeMask() & 0b1111
            : 0b1111;
    }

    /**
     * RGB10A2_UINT is matched by name; every other format counts as integer only if its component
     * type is a signed or unsigned 8-, 16- or 32-bit integer.
     */
    public static boolean isInteger(GpuFormat format) {
        return switch (format) {
            case RGB10A2_UINT -> true;
            default -> switch (format.componentType()) {
                case UINT_8, SINT_8, UINT_16, SINT_16, UINT_32, SINT_32 -> true;
                default -> false;
            };
        };
    }

    public List<GpuFormat> colorFormats() {
        return framebuffer.colorFormats();
    }

    public GpuFormat depthFormat() {
        return framebuffer.depthFormat();
    }

    public DepthStencilState depthState() {
        // Depth attachment presence comes from whether the framebuffer has a depth format.
        return depthState(vanillaPipeline, depthFormat() != null, shadowPass);
    }

    public record Attribute(int location, int binding, GpuFormat format, int offset) {
        /**
         * Shorthand that puts the attribute on binding 0.
         */
        public Attribute(int location, GpuFormat format, int offset) {
            this(location, 0, format, offset);
        }
    }
}
