package net.irisshaders.iris.uniforms;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.uniform.UniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;

/**
 * Frame count and real time since start, for the frameCounter, frameTime and frameTimeCounter
 * uniforms.
 */
public final class SystemTimeUniforms {
	public static final FrameCounter COUNTER = new FrameCounter();
	public static final Timer TIMER = new Timer();

	private SystemTimeUniforms() {
	}

	public static void addSystemTimeUniforms(UniformHolder uniforms) {
		uniforms
			.uniform1i(UniformUpdateFrequency.PER_FRAME, "frameCounter", COUNTER)
			.uniform1f(UniformUpdateFrequency.PER_FRAME, "frameTime", TIMER::getLastFrameTime)
			.uniform1f(UniformUpdateFrequency.PER_FRAME, "frameTimeCounter", TIMER::getFrameTimeCounter);
	}

	/**
	 * Counts the frames begun, wrapping to 0 after 720719.
	 */
	public static final class FrameCounter implements IntSupplier {
		private int count;

		private FrameCounter() {
		}

		@Override
		public int getAsInt() {
			return count;
		}

		public void beginFrameUpdate() {
			count = (count + 1) % 720720;
		}
	}

	/**
	 * Seconds of System.nanoTime between the starts of the last two frames, and their sum, which
	 * wraps after an hour.
	 */
	public static final class Timer {
		private long lastStartTime = System.nanoTime();
		private float lastFrameTime;
		private float frameTimeCounter;

		private Timer() {
		}

		public void beginFrame() {
			long now = System.nanoTime();
			lastFrameTime = (now - lastStartTime) / 1.0E9f;
			lastStartTime = now;
			frameTimeCounter = (frameTimeCounter + lastFrameTime) % 3600.0f;
		}

		public float getLastFrameTime() {
			return lastFrameTime;
		}

		public float getFrameTimeCounter() {
			return frameTimeCounter;
		}
	}
}
