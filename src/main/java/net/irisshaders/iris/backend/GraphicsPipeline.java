/*
 * Compiled graphics pipeline handle carrying the framebuffer layout it renders into.
 */
package net.irisshaders.iris.backend;

public interface GraphicsPipeline extends AutoCloseable {
    FramebufferDescription framebuffer();

    @Override
    void close();
}
