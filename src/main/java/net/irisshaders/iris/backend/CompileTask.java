/*
 * Wraps a compile step as a future whose supplier runs at most once: on the executor after a
 * dependency finishes (schedule), on the calling thread (await), or not at all (cancel). The
 * started flag, guarded by this object's monitor, picks the single winner, which clears the
 * supplier; the supplier itself runs outside the lock.
 */
package net.irisshaders.iris.backend;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

/**
 * Runs a compile supplier on an executor once scheduled, and can be cancelled before it starts.
 */
public class CompileTask<T> extends CompletableFuture<T> implements Runnable {
    private final ExecutorService executor;
    private Supplier<T> compile;
    /**
     * Set by whichever of run, cancel or a failed schedule acts first; once true, the other paths
     * return without touching the future.
     */
    private boolean started;

    public CompileTask(Supplier<T> compile, ExecutorService executor) {
        this.compile = compile;
        this.executor = executor;
    }

    /**
     * Runs an unstarted CompileTask on the calling thread, then joins and rethrows an unchecked
     * cause unwrapped instead of the CompletionException.
     */
    public static <T> T await(CompletableFuture<T> future) {
        if (future instanceof CompileTask<T> task) {
            task.run();
        }
        try {
            return future.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /**
     * A failed dependency or a rejected execute completes this future exceptionally without
     * running the supplier.
     */
    public void schedule(CompletableFuture<?> dependency) {
        dependency.whenComplete((result, throwable) -> {
            synchronized (this) {
                if (started) {
                    return;
                }
                if (throwable != null) {
                    started = true;
                    compile = null;
                    completeExceptionally(throwable);
                    return;
                }
                try {
                    executor.execute(this);
                } catch (RuntimeException e) {
                    started = true;
                    compile = null;
                    completeExceptionally(e);
                }
            }
        });
    }

    @Override
    public void run() {
        Supplier<T> compile;
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            compile = this.compile;
            this.compile = null;
            // Pulls the task out of a ThreadPoolExecutor queue when it is run from elsewhere, such
            // as await, so the pool does not keep the entry.
            remove();
        }

        try {
            complete(compile.get());
        } catch (Throwable throwable) {
            completeExceptionally(throwable);
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (started) {
            return false;
        }
        started = true;
        compile = null;
        remove();
        // Passes false because a started task is never cancelled here, so there is nothing to
        // interrupt.
        return super.cancel(false);
    }

    private void remove() {
        if (executor instanceof ThreadPoolExecutor pool) {
            pool.remove(this);
        }
    }
}
