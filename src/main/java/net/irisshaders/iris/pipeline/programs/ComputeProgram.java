/*
 * Runs a shader pack compute program. The constructor checks the declared resources and builds the
 * uniform buffer and resource bindings. prepare patches the source and builds the pipeline on
 * first need, and dispatch uploads uniforms and records a dispatch. Work-group counts come from
 * fixed counts, from a fraction of the render size, or from the render size alone, divided by the
 * pipeline's local size and cached per size. Asking for the local size or the work groups builds
 * the pipeline, so these calls throw once the program is closed.
 */
package net.irisshaders.iris.pipeline.programs;

import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.backend.ComputePipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.ShaderResourceLayout;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.samplers.PackSamplers;
import net.irisshaders.iris.samplers.ProgramResources;
import net.irisshaders.iris.shaderpack.FilledIndirectPointer;
import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.irisshaders.iris.uniforms.buffer.BufferUniformHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector2f;
import org.joml.Vector3i;

public final class ComputeProgram implements AutoCloseable
{
	private final String name;
	private final String source;
	private final BufferUniformHolder uniforms;
	private final ProgramResources resources;
	private FilledIndirectPointer indirect;
	/**
	 * Absolute counts win over relative ones, and with neither set the full render size is used.
	 */
	private Vector3i absoluteWorkGroups;
	private Vector2f relativeWorkGroups;
	private float cachedWidth;
	private float cachedHeight;
	private Vector3i cachedWorkGroups;
	private ComputePipeline pipeline;
	private boolean closed;

	public ComputeProgram(PackSamplers pack, String name, String source)
	{
		this.name = name;
		this.source = source;
		ShaderResourceLayout layout = VulkanShaderPatcher.discover(Map.of(
				PatchShaderType.COMPUTE, source)).layout();
		// Only storage buffers, samplers, images and the iris_Uniforms block are accepted;
		// anything else fails construction.
		for (var resource : layout.descriptors()) {
			if (resource.kind() != ShaderResourceLayout.Kind.STORAGE_BUFFER
					&& resource.kind() != ShaderResourceLayout.Kind.SAMPLER
					&& resource.kind() != ShaderResourceLayout.Kind.IMAGE
					&& !resource.name().equals("iris_Uniforms")) {
				throw new UnsupportedOperationException("unsupported compute resource: "
						+ name + ": " + resource.name());
			}
		}
		this.uniforms = new BufferUniformHolder(layout);
		this.resources = new ProgramResources(pack, layout);
	}

	public void setWorkGroupInfo(Vector2f relative, Vector3i absolute,
								 FilledIndirectPointer indirect)
	{
		relativeWorkGroups = relative;
		absoluteWorkGroups = absolute;
		this.indirect = indirect;
		// Clearing the cache forces the next getWorkGroups call to recompute.
		cachedWorkGroups = null;
	}

	public Vector3i getWorkGroups(float width, float height)
	{
		Vector3i size = localSize();
		// Counts are reused until width or height changes: with width 1000, relative x 0.5 and
		// local x 16 the count is ceil(ceil(500)/16) = 32, and with no relative value it is
		// ceil(1000/16) = 63.
		if (cachedWidth != width || cachedHeight != height || cachedWorkGroups == null) {
			cachedWidth = width;
			cachedHeight = height;
			if (absoluteWorkGroups != null) {
				cachedWorkGroups = absoluteWorkGroups;
			} else if (relativeWorkGroups != null) {
				cachedWorkGroups = new Vector3i(
						(int) Math.ceil(Math.ceil(width * relativeWorkGroups.x) / size.x),
						(int) Math.ceil(Math.ceil(height * relativeWorkGroups.y) / size.y),
						1);
			} else {
				cachedWorkGroups = new Vector3i(
						(int) Math.ceil(width / size.x),
						(int) Math.ceil(height / size.y),
						1);
			}
		}
		return cachedWorkGroups;
	}

	public void dispatch(float width, float height)
	{
		ClientLevel level = Minecraft.getInstance().level;
		// With an indirect pointer, zero counts are passed and the pointer goes to the backend.
		// The tick is the level's game time, or 0 when no level is loaded.
		dispatch(indirect == null ? getWorkGroups(width, height) : new Vector3i(),
				level == null ? 0L : level.getGameTime(),
				SystemTimeUniforms.COUNTER.getAsInt());
	}

	public void destroy()
	{
		close();
	}

	public BufferUniformHolder getUniforms()
	{
		return uniforms;
	}

	public ProgramResources getResources()
	{
		return resources;
	}

	public Vector3i localSize()
	{
		prepare();
		return pipeline.localSize();
	}

	public void prepare()
	{
		if (closed) {
			throw new IllegalStateException("compute program is closed: " + name);
		}
		// Patching and pipeline creation run once; compute programs have no color outputs, hence
		// the null.
		if (pipeline == null) {
			var patched = TransformPatcher.patchProgram(name,
					Map.of(PatchShaderType.COMPUTE, source), resources, uniforms, null);
			pipeline = Iris.getRenderBackend().createComputePipeline(name,
					patched, resources, uniforms);
		}
	}

	public void dispatch(Vector3i workgroups, long tick, long frame)
	{
		prepare();
		uniforms.update(tick, frame);
		Iris.getRenderBackend().commands().dispatch(pipeline, workgroups, indirect);
	}

	@Override
	public void close()
	{
		if (closed) {
			return;
		}
		// The pipeline is passed to the backend's retire call, and since destroy delegates here,
		// repeated calls have no effect.
		closed = true;
		if (pipeline != null) {
			Iris.getRenderBackend().retire(pipeline::close);
		}
	}
}
