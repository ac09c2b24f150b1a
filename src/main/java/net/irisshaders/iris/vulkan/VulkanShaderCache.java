package net.irisshaders.iris.vulkan;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.irisshaders.iris.backend.CompileTask;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkDevice;

/**
 * Deduplicates and parallelizes the shader-pack side of the Vulkan pipeline. Stages are compiled to
 * SPIR-V and cached by content hash, shared stage sets are built into one library, and builds run
 * on a small pool of compiler threads.
 */
public class VulkanShaderCache implements AutoCloseable {
	/**
	 * Distinct shader sets kept before idle ones are evicted.
	 */
	private static final int MAX_LIBRARIES = 256;
	/**
	 * Pipeline libraries get twice the shader-set budget, since one shader set can pair with
	 * several fixed states.
	 */
	private static final int MAX_PIPELINE_LIBRARIES = MAX_LIBRARIES * 2;
	/**
	 * Byte budget for cached SPIR-V; a single stage larger than this is returned but never cached.
	 */
	private static final int MAX_SPIRV_BYTES = 64 * 1024 * 1024;

	private final VkDevice device;

	// Compiled stages by content hash, evicted least recently used once over the byte budget.
	private final Map<StageKey, byte[]> stages = new LinkedHashMap<>(16, 0.75f, true);
	private final Map<StageKey, CompletableFuture<byte[]>> compilingStages = new HashMap<>();
	// Libraries are stored as futures so racing callers of the same set wait for one build
	// instead of each building a duplicate.
	private final Map<LibraryKey, CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary>> libraries = new LinkedHashMap<>(16, 0.75f, true);
	private final Map<PipelineLibraryKey, CompletableFuture<VulkanGraphicsPipeline.PipelineLibrary>> pipelineLibraries = new LinkedHashMap<>(16, 0.75f, true);

	// Builds not yet joined by finishCompilation; successful ones drop out on their own.
	private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

	private final Set<VulkanShaderCompiler> compilers = ConcurrentHashMap.newKeySet();
	private final ThreadLocal<VulkanShaderCompiler> compiler = ThreadLocal
		.withInitial(() -> {
			VulkanShaderCompiler instance = new VulkanShaderCompiler();
			compilers.add(instance);
			return instance;
		});
	private final ExecutorService executor;
	private int spirvBytes;
	private boolean closing;
	private volatile boolean closed;

	public VulkanShaderCache(VkDevice device) {
		this.device = device;
		int processors = Runtime.getRuntime().availableProcessors();
		// Half the cores rounded up, capped at 8 and never below 1; for example, 12 processors
		// give 6 threads and 1 processor gives 1.
		int threads = Math.clamp(Math.min(8, (processors + 1) / 2), 1, processors);
		this.executor = Executors.newFixedThreadPool(threads,
			Thread.ofPlatform().daemon().name("Iris shader compiler-", 0).factory());
	}

	public static <T> T await(CompletableFuture<T> future) {
		try {
			return future.join();
		} catch (CompletionException failure) {
			// Rethrows the build's own unchecked failure so callers see the original exception
			// rather than the CompletionException wrapper.
			if (failure.getCause() instanceof RuntimeException runtimeCause) {
				throw runtimeCause;
			}
			if (failure.getCause() instanceof Error error) {
				throw error;
			}
			// A checked cause cannot be rethrown as it is, so the wrapper propagates.
			throw failure;
		}
	}

	/** SHA-256 of the source text. */
	private static HashCode hash(String source) {
		return Hashing.sha256().hashString(source, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the SPIR-V for one stage in a newly allocated native buffer. A cache hit costs no
	 * compilation. The caller owns the buffer and must free it with {@code MemoryUtil.memFree}.
	 */
	public ByteBuffer compile(String name, PatchShaderType stage, String source) {
		StageKey key = new StageKey(stage, hash(source));
		CompletableFuture<byte[]> future;
		boolean compile;
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("shader cache is closed");
			}
			byte[] cached = stages.get(key);
			if (cached != null) {
				// Each caller gets a fresh native copy, so freeing one buffer never affects the
				// cached array or other callers.
				return MemoryUtil.memAlloc(cached.length).put(cached).flip();
			}

			future = compilingStages.get(key);
			// Only the first caller for a key compiles; later callers wait on its future.
			compile = future == null;
			if (compile) {
				future = new CompletableFuture<>();
				compilingStages.put(key, future);
			}
		}

		if (!compile) {
			// Another thread compiles this stage; copy its result into a buffer of our own.
			byte[] bytes = await(future);
			return MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
		}

		ByteBuffer spirv = null;
		try {
			spirv = compiler.get().compile(name, stage, source);
			byte[] bytes = new byte[spirv.remaining()];
			// The absolute get leaves the position unchanged, so the returned buffer can still be
			// read from its start.
			spirv.get(spirv.position(), bytes);
			synchronized (this) {
				if (bytes.length <= MAX_SPIRV_BYTES) {
					stages.put(key, bytes);
					spirvBytes += bytes.length;
					// Access order puts the least recently used stages first, so eviction walks
					// from the oldest; the stage just added is last and goes only if everything
					// before it has already gone.
					Iterator<byte[]> iterator = stages.values().iterator();
					while (spirvBytes > MAX_SPIRV_BYTES) {
						spirvBytes -= iterator.next().length;
						iterator.remove();
					}
				}
				// Removed and completed under the lock, so a new caller sees either the cached
				// bytes or the in-flight future, never neither.
				compilingStages.remove(key);
				future.complete(bytes);
			}
			return spirv;
		} catch (RuntimeException | Error failure) {
			// spirv is still null if the compiler threw, and freeing happens before the failure is
			// published.
			MemoryUtil.memFree(spirv);
			synchronized (this) {
				compilingStages.remove(key);
				// Waiters are woken with the same failure, and the key is cleared so a later call
				// retries.
				future.completeExceptionally(failure);
			}
			throw failure;
		}
	}

	/**
	 * Returns a retained library for the set of stages. Distinct libraries are built in parallel and
	 * racing callers of one set share one build.
	 */
	public synchronized CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> acquireLibrary(String name, Map<PatchShaderType, String> sources, VulkanSamplerHeap heap, VulkanResourceSets uniforms, VulkanResourceSets frame) {
		requireOpen();
		EnumMap<PatchShaderType, HashCode> hashes = new EnumMap<>(PatchShaderType.class);
		sources.forEach((stage, source) -> hashes.put(stage, hash(source)));
		// Copying the map keeps the key immutable, so later changes to the caller's map cannot
		// change its hash.
		LibraryKey key = new LibraryKey(Map.copyOf(hashes), VulkanGraphicsPipeline.LibraryLayout.of(heap, uniforms, frame));

		CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> future = libraries.get(key);
		if (future == null) {
			// Registered before the build is queued so racing callers wait on the same future.
			CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> created = new CompletableFuture<>();
			libraries.put(key, created);
			track(created);
			future = created;
			try {
				executor.execute(() -> {
					EnumMap<PatchShaderType, ByteBuffer> spirv = new EnumMap<>(PatchShaderType.class);
					try {
						for (var entry : sources.entrySet()) {
							// Runs on a pool thread, so this uses that thread's own compiler; a
							// stage already in flight elsewhere is awaited rather than recompiled.
							spirv.put(entry.getKey(), compile(name + entry.getKey().extension, entry.getKey(), entry.getValue()));
						}
						VulkanGraphicsPipeline.ShaderLibrary library = new VulkanGraphicsPipeline.ShaderLibrary(this, key.sources(), device, heap, uniforms, spirv, frame);
						synchronized (this) {
							created.complete(library);
							trimLibraries();
						}
					} catch (RuntimeException | Error failure) {
						synchronized (this) {
							// A failed build is unregistered only if it is still the entry, so the
							// next call retries instead of reusing the failure.
							libraries.remove(key, created);
							created.completeExceptionally(failure);
						}
					} finally {
						// The library is built from these buffers, so they are freed in every
						// outcome after construction.
						spirv.values().forEach(MemoryUtil::memFree);
					}
				});
			} catch (RuntimeException | Error failure) {
				// If the executor refuses the task, the entry is undone so the key does not wait
				// forever.
				libraries.remove(key, created);
				created.completeExceptionally(failure);
				throw failure;
			}
		}

		// Each caller gets its own retain once the build finishes, which keeps the library from
		// being evicted while held.
		CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> retained = future.thenApply(VulkanGraphicsPipeline.ShaderLibrary::retain);
		trimLibraries();
		return retained;
	}

	/**
	 * Returns a retained pipeline library for the shader set, layout and fixed state. Racing callers
	 * of one key share one build.
	 */
	public VulkanGraphicsPipeline.PipelineLibrary acquirePipelineLibrary(Map<PatchShaderType, HashCode> sources, VulkanGraphicsPipeline.LibraryLayout layout, Object state, LongSupplier compile) {
		PipelineLibraryKey key = new PipelineLibraryKey(sources, layout, state);
		CompletableFuture<VulkanGraphicsPipeline.PipelineLibrary> future;
		boolean create;
		CompletableFuture<VulkanGraphicsPipeline.PipelineLibrary> retained;
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("shader cache is closed");
			}
			future = pipelineLibraries.get(key);
			create = future == null;
			if (create) {
				future = new CompletableFuture<>();
				pipelineLibraries.put(key, future);
			}
			// The retain is chained under the lock, before any trim can see the library as unused
			// and close it.
			retained = future.thenApply(VulkanGraphicsPipeline.PipelineLibrary::retain);
		}

		if (create) {
			try {
				// The compile callback runs on the caller's thread, only for the first caller of a
				// key.
				VulkanGraphicsPipeline.PipelineLibrary library = new VulkanGraphicsPipeline.PipelineLibrary(device, compile.getAsLong());
				synchronized (this) {
					future.complete(library);
					trimPipelineLibraries();
				}
			} catch (RuntimeException | Error failure) {
				synchronized (this) {
					pipelineLibraries.remove(key, future);
					future.completeExceptionally(failure);
				}
			}
		}
		// A creator whose build failed rethrows that failure here through the retained future.
		return await(retained);
	}

	public <T> CompletableFuture<T> submit(Supplier<T> task) {
		requireOpen();
		return track(CompletableFuture.supplyAsync(task, executor));
	}

	/**
	 * A compile task, so that a caller waiting on it runs it inline when no worker has taken it.
	 */
	public <T, R> CompletableFuture<R> thenApply(CompletableFuture<T> future, Function<T, R> task) {
		requireOpen();
		CompileTask<R> compile = new CompileTask<>(() -> task.apply(future.join()), executor);
		compile.schedule(future);
		return track(compile);
	}

	private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
		pending.add(future);
		// Failed futures stay pending, so finishCompilation still reports their failure.
		future.whenComplete((result, failure) -> {
			if (failure == null) {
				pending.remove(future);
			}
		});
		return future;
	}

	/** Waits for all accepted builds to finish and drops their references before returning. */
	public void finishCompilation() {
		// Snapshot first; builds added after this point are not waited for.
		CompletableFuture<?>[] futures = pending.toArray(CompletableFuture[]::new);
		try {
			await(CompletableFuture.allOf(futures));
		} finally {
			for (CompletableFuture<?> future : futures) {
				// Removed even on failure, so the same failure is not raised again by the next
				// call.
				pending.remove(future);
			}
		}
	}

	/** Releases a shader library, making it eligible for bounded cache eviction once idle. */
	public synchronized void releaseLibrary(VulkanGraphicsPipeline.ShaderLibrary library) {
		library.close();
		trimLibraries();
		trimPipelineLibraries();
	}

	private void trimLibraries() {
		Iterator<CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary>> iterator = libraries.values().iterator();
		// The size check stops eviction at the limit; entries still building or still held are
		// skipped, so the map can stay above the limit.
		while (libraries.size() > MAX_LIBRARIES && iterator.hasNext()) {
			CompletableFuture<VulkanGraphicsPipeline.ShaderLibrary> future = iterator.next();
			// getNow is reached only for futures that completed normally, so it never blocks.
			VulkanGraphicsPipeline.ShaderLibrary library = future.isDone() && !future.isCompletedExceptionally() ? future.getNow(null) : null;
			// Only finished libraries that nobody holds are evicted.
			if (library != null && library.isUnused()) {
				iterator.remove();
				library.close();
			}
		}
	}

	private void trimPipelineLibraries() {
		Iterator<CompletableFuture<VulkanGraphicsPipeline.PipelineLibrary>> iterator = pipelineLibraries.values().iterator();
		while (pipelineLibraries.size() > MAX_PIPELINE_LIBRARIES && iterator.hasNext()) {
			CompletableFuture<VulkanGraphicsPipeline.PipelineLibrary> future = iterator.next();
			VulkanGraphicsPipeline.PipelineLibrary library = future.isDone() && !future.isCompletedExceptionally() ? future.getNow(null) : null;
			if (library != null && library.isUnused()) {
				iterator.remove();
				library.close();
			}
		}
	}

	private void requireOpen() {
		if (closing || closed) {
			throw new IllegalStateException("shader cache is closed");
		}
	}

	@Override
	public void close() {
		// Also returns when a close is already under way, so close is never run twice.
		if (closing || closed) {
			return;
		}
		closing = true;
		try {
			// Waits for queued builds before shutting the pool so no task runs against cleared
			// maps.
			finishCompilation();
		} catch (RuntimeException | Error ignored) {
			// Closing goes on regardless of failed builds.
		} finally {
			executor.close();
		}
		// Set after the executor is closed, so compile calls made by tasks finishing during
		// shutdown still succeed.
		closed = true;
		libraries.values().forEach(future -> {
			// Failed builds have nothing to close.
			if (!future.isCompletedExceptionally()) {
				future.join().close();
			}
		});
		libraries.clear();
		pipelineLibraries.values().forEach(future -> future.join().close());
		pipelineLibraries.clear();
		stages.clear();
		spirvBytes = 0;
		// Compilers are closed last, after every thread that could still use one has stopped.
		compilers.forEach(VulkanShaderCompiler::close);
		compilers.clear();
	}

	/** Keyed by the content hash of the source, so identical stages compile once. */
	public record StageKey(PatchShaderType stage, HashCode source) {
	}

	/** A set of stages together with the layout they bind against. */
	public record LibraryKey(Map<PatchShaderType, HashCode> sources, VulkanGraphicsPipeline.LibraryLayout layout) {
	}

	/** Shader set, layout and fixed state; the compile callback is not part of the key. */
	public record PipelineLibraryKey(Map<PatchShaderType, HashCode> sources, VulkanGraphicsPipeline.LibraryLayout layout, Object state) {
	}
}
