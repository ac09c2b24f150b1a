/*
 * Describes a framebuffer layout as ordered color formats plus an optional depth format, and
 * checks concrete texture views against it. The constructor rejects formats lacking the needed
 * aspect. validate then requires matching attachment counts, matching depth presence, a positive
 * size, and views of the exact format, one mip level, attachment usage and at least the requested
 * extent.
 */
package net.irisshaders.iris.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.function.Predicate;

import org.joml.Vector2i;

public record FramebufferDescription(List<GpuFormat> colorFormats, GpuFormat depthFormat) {
    public FramebufferDescription(List<GpuFormat> colorFormats, GpuFormat depthFormat) {
        // List.copyOf rejects null entries and isolates the record from later changes to the
        // caller's list.
        colorFormats = List.copyOf(colorFormats);

        // A null depthFormat means no depth attachment and is allowed.
        if (colorFormats.stream().anyMatch(Predicate.not(GpuFormat::hasColorAspect)) || (depthFormat != null && !depthFormat.hasDepthAspect())) {
            throw new IllegalArgumentException("invalid framebuffer formats");
        }

        this.colorFormats = colorFormats;
        this.depthFormat = depthFormat;
    }

    public void validate(List<GpuTextureView> colors, GpuTextureView depth, Vector2i size) {
        // Depth presence must agree both ways: a depth view without a depth format fails, and so
        // does the reverse.
        if (colors.size() != colorFormats.size() || (depth == null) != (depthFormat == null) || size.x <= 0 || size.y <= 0) {
            throw new IllegalArgumentException("framebuffer attachments differ from description");
        }

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < colors.size(); i++) {
            // Colors are matched by index, so attachment order must follow colorFormats order.
            validate(colors.get(i), colorFormats.get(i), size);
        }

        if (depth != null) {
            validate(depth, depthFormat, size);
        }
    }

    /**
     * Larger textures pass: a 2048x2048 view fits a 1920x1080 size, but a 1024-wide one fails.
     */
    private static void validate(GpuTextureView view, GpuFormat format, Vector2i size) {
        // usage bit 8 marks a texture usable as a render attachment
        if (view.isClosed()
            || view.texture().isClosed()
            || view.texture().getFormat() != format
            || view.mipLevels() != 1
            || (view.texture().usage() & 8) == 0
            || view.getWidth(0) < size.x
            || view.getHeight(0) < size.y) {
            throw new IllegalArgumentException("invalid framebuffer attachment");
        }
    }
}
