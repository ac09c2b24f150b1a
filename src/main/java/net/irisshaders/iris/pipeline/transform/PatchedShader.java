/*
 * Immutable result of patching one shader: its sources per stage, resource layout, sampler plan,
 * and an optional set of written attachments that is cloned on the way in and on the way out.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.BitSet;
import java.util.Map;

import net.irisshaders.iris.samplers.SamplerBindingPlan;

public record PatchedShader(Map<PatchShaderType, String> sources, ShaderResourceLayout layout,
		SamplerBindingPlan samplers, BitSet writtenAttachments) {
	public PatchedShader {
		sources = Map.copyOf(sources);
		writtenAttachments = writtenAttachments == null ? null : (BitSet) writtenAttachments.clone();
	}

	@Override
	public BitSet writtenAttachments() {
		// Each call returns a new clone, so a caller that changes the returned bits does not
		// change this record.
		return writtenAttachments == null ? null : (BitSet) writtenAttachments.clone();
	}
}
