package net.irisshaders.iris.pipeline;

/**
 * The pipeline that renders the world; the pipeline manager holds the active one.
 */
public interface WorldRenderingPipeline {
}
