/*
 * Models a framebuffer that stores each color attachment as a supplier keyed by buffer index, plus
 * one depth view it creates and closes itself. drawBuffers chooses which indices getColorViews
 * resolves and in what order, starting as {0}. The clear and validateAttachments methods work on
 * that same resolved list. After destroy, every method that calls checkValid throws.
 */
package net.irisshaders.iris.targets;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.irisshaders.iris.Iris;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;

public final class RenderFramebuffer {
    /**
     * Each supplier calls the RenderTarget's getTextureView on every getColorViews call, not when
     * the attachment is added.
     */
    private final Map<Integer, Supplier<GpuTextureView>> attachments = new HashMap<>();
    private int[] drawBuffers = {0};
    /**
     * Owned here: it is closed when replaced and on destroy.
     */
    private GpuTextureView depth;
    private boolean closed;

    private void checkValid() {
        if (closed) {
            throw new IllegalStateException("framebuffer closed");
        }
    }

    public void addColorAttachment(int index, RenderTarget target, boolean alt) {
        checkValid();
        // Replaces any attachment already registered at the same index.
        attachments.put(index, () -> target.getTextureView(alt, false));
    }

    public void addDepthAttachment(GpuTexture texture) {
        checkValid();
        // The new view is created before the old one is closed, so a failed creation leaves the
        // previous depth view in place.
        GpuTextureView next = RenderSystem.getDevice().createTextureView(texture, 0, 1);
        if (depth != null) depth.close();
        depth = next;
    }

    public List<GpuTextureView> getColorViews() {
        checkValid();
        // Views follow drawBuffers order. An index with no registered attachment throws
        // NullPointerException naming that index.
        return Arrays.stream(drawBuffers)
                .mapToObj(i -> Objects.requireNonNull(attachments.get(i), "missing attachment " + i).get())
                .toList();
    }

    public GpuTextureView getDepthView() {
        checkValid();
        return depth;
    }

    /**
     * Does not call checkValid, so it simply returns false after destroy.
     */
    public boolean hasDepthAttachment() {
        return depth != null;
    }

    public void setDrawBuffers(int[] drawBuffers) {
        checkValid();
        // Both the count and every index are limited by the device's maxColorAttachments. The
        // array is cloned so later changes by the caller do not affect it.
        int maximum = RenderSystem.getDevice().getDeviceInfo().limits().maxColorAttachments();

        if (drawBuffers.length > maximum) {
            throw new IllegalArgumentException("too many framebuffer attachments");
        }

        for (int index : drawBuffers) {
            if (index < 0 || index >= maximum) {
                throw new IllegalArgumentException("invalid attachment " + index);
            }
        }

        this.drawBuffers = drawBuffers.clone();
    }

    public void disableDrawBuffers() {
        checkValid();
        // With no draw buffers, getColorViews returns an empty list and color clears touch
        // nothing.
        drawBuffers = new int[0];
    }

    public void clear(Vector4f color, int flags) {
        checkValid();
        // Flags use the GL buffer bits. Color and depth are cleared before the stencil bit is
        // checked, so a request that includes stencil clears them and then throws.
        if ((flags & GL11C.GL_COLOR_BUFFER_BIT) != 0) {
            Iris.getRenderBackend().commands().clearColors(getColorViews(), color);
        }
        if ((flags & GL11C.GL_DEPTH_BUFFER_BIT) != 0 && depth != null) {
            // Depth is cleared to 0.0, and only when a depth view exists.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(depth.texture(), 0.0);
        }
        if ((flags & GL11C.GL_STENCIL_BUFFER_BIT) != 0) {
            throw new UnsupportedOperationException("stencil clear is not implemented");
        }
    }

    /**
     * Fails if there are no views at all, or if any view or its texture is closed. It also fails
     * if any view's level 0 size differs from the first view's size.
     */
    public void validateAttachments() {
        checkValid();
        ArrayList<GpuTextureView> views = new ArrayList<>(getColorViews());
        if (depth != null) views.add(depth);
        if (views.isEmpty()) {
            throw new IllegalStateException("no framebuffer attachments");
        }

        GpuTextureView first = views.getFirst();

        for (GpuTextureView view : views) {
            if (view.isClosed() || view.texture().isClosed()
                    || view.getWidth(0) != first.getWidth(0)
                    || view.getHeight(0) != first.getHeight(0)) {
                throw new IllegalStateException("invalid framebuffer attachments");
            }
        }
    }

    /**
     * Calling it again does nothing. Color views are not closed here; only the supplier entries
     * are dropped.
     */
    public void destroy() {
        if (closed) {
            return;
        }
        closed = true;
        if (depth != null) {
            depth.close();
        }
        depth = null;
        attachments.clear();
    }
}
