/*
 * Gathers the memory-barrier bits needed for a set of resource reads and writes and issues them as
 * one glMemoryBarrier call. Calls to read or write add bits and return this command for chaining.
 * nextIs must be set before run. run clears the bits and the stage, so the same object can be
 * filled again for the next transition.
 */
package net.irisshaders.iris.opengl;

import java.util.Objects;

import net.irisshaders.iris.backend.SyncCommand;
import net.irisshaders.iris.gl.IrisRenderSystem;

import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

/// Collects OpenGL memory barrier bits from each declared access.
final class GlSyncCommand implements SyncCommand {
	private int barriers;
	private Stage stage;

	@Override
	public SyncCommand read(Object id, Access access) {
		Objects.requireNonNull(id);
		// Bits depend only on the kind of access. The resource id is only checked for null.
		barriers |= switch (access) {
			case SHADER -> GL42C.GL_TEXTURE_FETCH_BARRIER_BIT
				| GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT
				| GL43C.GL_SHADER_STORAGE_BARRIER_BIT;
			case UNIFORM -> GL42C.GL_UNIFORM_BARRIER_BIT;
			case VERTEX -> GL42C.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT;
			case INDEX -> GL42C.GL_ELEMENT_ARRAY_BARRIER_BIT;
			case INDIRECT -> GL42C.GL_COMMAND_BARRIER_BIT;
			case COLOR_ATTACHMENT, DEPTH_ATTACHMENT -> GL42C.GL_FRAMEBUFFER_BARRIER_BIT;
			case TRANSFER -> GL42C.GL_TEXTURE_UPDATE_BARRIER_BIT | GL42C.GL_BUFFER_UPDATE_BARRIER_BIT;
		};
		return this;
	}

	@Override
	public SyncCommand write(Object id, Access access) {
		// GL barriers do not tell reads and writes apart, so a write adds the same bits as a read.
		return read(id, access);
	}

	@Override
	public SyncCommand nextIs(Stage value) {
		stage = Objects.requireNonNull(value);
		return this;
	}

	@Override
	public void run() {
		if (stage == null) {
			throw new IllegalStateException("missing synchronization stage");
		}
		// No declared access means no barrier call.
		if (barriers != 0) {
			IrisRenderSystem.memoryBarrier(barriers);
		}
		barriers = 0;
		stage = null;
	}
}
