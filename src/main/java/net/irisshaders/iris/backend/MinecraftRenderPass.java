/*
 * Adapts a WorldPassCommands object into an IrisRenderPass by forwarding backend calls through
 * ForwardingRenderPass and routing pipeline and viewport calls to the same object.
 */
package net.irisshaders.iris.backend;

public final class MinecraftRenderPass extends ForwardingRenderPass implements IrisRenderPass {
    /**
     * The same object as the delegate, kept with its richer type.
     */
    private final WorldPassCommands commands;

    public MinecraftRenderPass(WorldPassCommands commands) {
        super(commands);

        this.commands = commands;
    }

    @Override
    public void bindPipeline(GraphicsPipeline pipeline) {
        commands.bindPipeline(pipeline);
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        commands.setViewport(x, y, width, height);
    }

    /**
     * Intentionally leaves the wrapped commands open; it does not call end on them.
     */
    @Override
    public void close() {
    }
}
