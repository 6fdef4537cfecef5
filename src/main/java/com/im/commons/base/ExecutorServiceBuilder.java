/*
 * Builds ThreadPoolExecutors from settings gathered by chained setters, with static shortcuts for
 * fixed-size pools. build() turns the stored settings into a Guava ThreadFactoryBuilder and an
 * executor with a bounded LinkedBlockingQueue or a SynchronousQueue. It then wraps the executor in
 * GracefulExecutionService and, when contextAware is set, in ThreadContext's wrapper. With
 * autoShutdown, a phantom reference kept in the static REFS set and watched by FRQ shuts the
 * executor down once the wrapper is garbage collected.
 */
package com.im.commons.base;

import com.google.common.base.FinalizablePhantomReference;
import com.google.common.base.FinalizableReferenceQueue;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ForwardingExecutorService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExecutorServiceBuilder {

    public static ExecutorService newSingleThreadExecutor(String threadNameFormat) {
        return newFixedThreadPool(1, threadNameFormat);
    }

    public static ExecutorService newSingleThreadExecutor() {
        return newFixedThreadPool(1);
    }

    /**
     * Core and maximum sizes are both nThreads, but the defaults still apply: up to 100 queued
     * tasks before rejection, and idle threads, core ones included, end after 60 seconds.
     */
    public static ExecutorService newFixedThreadPool(int nThreads, String threadNameFormat) {
        return new ExecutorServiceBuilder().setNameFormat(threadNameFormat).setThreads(nThreads).setCoreThreads(nThreads).build();
    }

    public static ExecutorService newFixedThreadPool(int nThreads) {
        return newFixedThreadPool(nThreads, getCaller() + "-%s");
    }

    public ExecutorServiceBuilder setNameFormat(String nameFormat) {
        // build() checks this again, because the field starts as null when the setter is never
        // called.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(nameFormat), "nameFormat");
        this.nameFormat = nameFormat;
        return this;
    }

    public ExecutorServiceBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public ExecutorServiceBuilder setPriority(int priority) {
        // Thread.MIN_PRIORITY and MAX_PRIORITY are 1 and 10, which matches the message.
        Preconditions.checkArgument(priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY, "Priority out of range [1, 10]: " + priority);
        this.priority = priority;
        return this;
    }

    public ExecutorServiceBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    public ExecutorServiceBuilder setThreadFactory(ThreadFactory backingThreadFactory) {
        this.backingThreadFactory = backingThreadFactory;
        return this;
    }

    public ExecutorServiceBuilder setThreads(int nThreads) {
        Preconditions.checkArgument(nThreads > 0, "The 'nThreads' has to be greater than zero.");
        this.nThreads = nThreads;
        return this;
    }

    public ExecutorServiceBuilder setCoreThreads(int coreThreads) {
        Preconditions.checkArgument(coreThreads >= 0, "The 'coreThreads' has to be greater or equal to zero.");
        this.coreThreads = coreThreads;
        return this;
    }

    public ExecutorServiceBuilder setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
        return this;
    }

    public ExecutorServiceBuilder setKeepAliveTime(long keepAliveTime) {
        Preconditions.checkArgument(keepAliveTime >= 0, "The 'keepAliveTime' has to be greater or equals to zero.");
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    /**
     * When true, build() registers a phantom reference so that an unreachable executor is shut
     * down without an explicit call.
     */
    public ExecutorServiceBuilder setAutoShutdown(boolean autoShutdown) {
        this.autoShutdown = autoShutdown;
        return this;
    }

    /**
     * When true, shutdown() blocks until tasks finish or time runs out, instead of returning at
     * once.
     */
    public ExecutorServiceBuilder setShutdownGracefully(boolean shutdownGracefully) {
        this.shutdownGracefully = shutdownGracefully;
        return this;
    }

    public ExecutorServiceBuilder setContextAware(boolean contextAware) {
        this.contextAware = contextAware;
        return this;
    }

    public ExecutorServiceBuilder setQueueCapacity(int queueCapacity) {
        Preconditions.checkArgument(queueCapacity >= 0, "The 'queueCapacity' has to be greater or equals to zero.");
        this.queueCapacity = queueCapacity;
        return this;
    }

    public ExecutorService build() {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(nameFormat), "nameFormat");
        // A null here means setThreads was never called, and unboxing it on the next line would
        // throw a NullPointerException.
        Preconditions.checkArgument(nThreads != null, "threads");
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        // For nameFormat "io-%s" and 2 threads the format is "io-%s-of-2-threads", giving threads
        // "io-0-of-2-threads" and "io-1-of-2-threads".
        threadFactoryBuilder.setNameFormat(nameFormat + "-of-" + nThreads + (nThreads > 1 ? "-threads" : "-thread"));
        // Null fields leave ThreadFactoryBuilder's own default for that setting in place.
        if (daemon != null)
            threadFactoryBuilder.setDaemon(daemon);
        if (priority != null)
            threadFactoryBuilder.setPriority(priority);
        if (uncaughtExceptionHandler != null)
            threadFactoryBuilder.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        if (backingThreadFactory != null)
            threadFactoryBuilder.setThreadFactory(backingThreadFactory);
        // The pool grows past coreThreads only once the queue is full. With the defaults, a single
        // thread serves until 100 tasks are queued. When the queue is full and nThreads are busy,
        // submissions are rejected. coreThreads must not exceed nThreads, or the constructor
        // throws. keepAliveTime is in seconds. A queueCapacity of 0 hands each task straight to a
        // thread.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(coreThreads, nThreads, keepAliveTime, TimeUnit.SECONDS, queueCapacity > 0 ? new LinkedBlockingQueue<Runnable>(queueCapacity) : new SynchronousQueue<Runnable>(), threadFactoryBuilder.build());
        // Core threads cannot time out after 0 seconds, so a keepAliveTime of 0 keeps them.
        tpe.allowCoreThreadTimeOut(allowCoreThreadTimeOut && keepAliveTime > 0);
        // The phantom reference tracks this graceful wrapper, not the raw executor or the
        // context-aware wrapper around it.
        GracefulExecutionService ges = GracefulExecutionService.create(tpe, shutdownGracefully, autoShutdown);
        return contextAware ? ThreadContext.contextAware(ges) : ges;
    }

    /**
     * Used only by waitForTasks to warn when an executor fails to stop.
     */
    private static final Logger LOG = Logger.getLogger(ExecutorServiceBuilder.class.getName());
    private String nameFormat = null;
    private Boolean daemon = null;
    private Integer priority = null;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    private ThreadFactory backingThreadFactory = null;
    private Integer nThreads = null;
    private int coreThreads = 0;
    private boolean allowCoreThreadTimeOut = true;
    private long keepAliveTime = 60;
    private boolean autoShutdown = true;
    private boolean shutdownGracefully = true;
    private boolean contextAware = true;
    private int queueCapacity = 100;

    /** Returns "class:line" of the first stack frame outside this class. */
    private static String getCaller() {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // Index 0 is normally the frame of Thread.getStackTrace itself, whose class differs and
        // would be returned if not skipped.
        for (int i = 1; i < stacktrace.length; i++) {
            StackTraceElement e = stacktrace[i];
            if (!e.getClassName().equals(ExecutorServiceBuilder.class.getName())) {
                return e.getClassName() + ":" + e.getLineNumber();
            }
        }
        throw new IllegalStateException("Unknown caller");
    }

    /**
     * Guava runs a background thread for this queue, which calls finalizeReferent after each
     * referent becomes phantom reachable.
     */
    private static final FinalizableReferenceQueue FRQ = new FinalizableReferenceQueue();

    /**
     * Holds the phantom references strongly, because a reference object that is itself collected
     * never gets finalizeReferent called. It is a concurrent set because additions come from
     * builder threads and removals from FRQ's thread.
     */
    private static final Set<Reference<?>> REFS = Sets.newConcurrentHashSet();

    /**
     * Forwards every ExecutorService call to the delegate, except the two shutdown methods, which
     * go through waitForTasks when shutdownGracefully is set.
     */
    private static final class GracefulExecutionService extends ForwardingExecutorService {

        /**
         * The anonymous reference class captures only delegate and the flag, never ges. Capturing
         * ges would keep it reachable, and the reference would never be enqueued.
         */
        public static GracefulExecutionService create(ExecutorService delegate, final boolean shutdownGracefully, boolean autoShutdown) {
            GracefulExecutionService ges = new GracefulExecutionService(delegate, shutdownGracefully);
            // shut the delegate down once the wrapper becomes unreachable
            if (autoShutdown)
                REFS.add(new FinalizablePhantomReference<GracefulExecutionService>(ges, FRQ) {
                    @Override
                    public void finalizeReferent() {
                        // Removing itself from REFS lets the reference object be collected.
                        REFS.remove(this);
                        // A wrapper built with shutdownGracefully false skips the 60-second wait
                        // and goes straight to shutdownNow.
                        waitForTasks(shutdownGracefully, delegate);
                    }
                });
            return ges;
        }

        @Override
        public void shutdown() {
            // The graceful path can block the caller for up to about 70 seconds, as traced in
            // waitForTasks.
            if (shutdownGracefully)
                waitForTasks(true, delegate);
            else
                super.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            // Passing false skips the orderly wait, but still waits up to 10 seconds for running
            // tasks to react to interruption.
            if (shutdownGracefully)
                return waitForTasks(false, delegate);
            else
                return super.shutdownNow();
        }

        @Override
        protected ExecutorService delegate() {
            return delegate;
        }

        private final ExecutorService delegate;
        private final boolean shutdownGracefully;

        private GracefulExecutionService(ExecutorService delegate, boolean shutdownGracefully) {
            this.delegate = Preconditions.checkNotNull(delegate, "delegate");
            this.shutdownGracefully = shutdownGracefully;
        }

        /**
         * With finishScheduledTasks true, it calls shutdown and waits 60 seconds, returning an
         * empty list if all tasks ended. Otherwise, or when the flag is false, shutdownNow
         * interrupts workers and returns the queued tasks that never started. It then waits 10
         * more seconds and logs a warning if the executor is still running.
         */
        private static List<Runnable> waitForTasks(boolean finishScheduledTasks, ExecutorService executor) {
            try {
                if (finishScheduledTasks) {
                    executor.shutdown();
                    if (executor.awaitTermination(60, TimeUnit.SECONDS))
                        return Collections.emptyList();
                }
                List<Runnable> unfinishedTasks = executor.shutdownNow();
                if (!executor.awaitTermination(10, TimeUnit.SECONDS))
                    LOG.log(Level.WARNING, "ExecutionService did not terminate: {0}", executor);
                return unfinishedTasks;
            } catch (InterruptedException ie) {
                // Even when the wait is interrupted, the executor is still forced down, so no pool
                // outlives the call.
                List<Runnable> unfinishedTasks = executor.shutdownNow();
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for callers further up.
                Thread.currentThread().interrupt();
                return unfinishedTasks;
            }
        }
    }
}
