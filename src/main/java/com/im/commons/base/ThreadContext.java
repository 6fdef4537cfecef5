package com.im.commons.base;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A context is an immutable key/value map chained to the context it was created in. Lookups fall
 * through to the parent.
 */
public final class ThreadContext {

    /**
     * "Static" context for use when no actual context is present.
     */
    public static final ThreadContext EMPTY = new ThreadContext(null, ImmutableMap.of());

    /**
     * Null here means no context is active; getCurrent maps null to EMPTY.
     */
    private static final ThreadLocal<ThreadContext> TL = new ThreadLocal<>();

    /**
     * Sets value as the new context for the current thread. This should usually only be called by context management
     * code.
     * <p>
     * @param value The new {@link ThreadContext}
     */
    public static void set(final ThreadContext value) {
        TL.set(value);
    }

    /**
     * Gets the current context for the current thread.
     * <p>
     * @return The current {@link ThreadContext}. If there is no active {@link ThreadContext} this returns
     *         {@link #EMPTY}
     */
    public static ThreadContext getCurrent() {
        ThreadContext tc = TL.get();
        return tc != null ? tc : EMPTY;
    }

    /**
     * This methods executes a {@link java.lang.Runnable} within a {@link ThreadContext}. This is useful for providing
     * the current context to asynchronous method calls.
     * <p>
     * @param  task    The task
     * @param  context The key/value pairs of the {@link ThreadContext}
     * <p>
     * @throws IllegalStateException Wrapping any exception thrown by the task
     */
    public static void runInContext(final Runnable task, final Map<?, ?> context) {
        try {
            // Runtime exceptions thrown by the task are also caught here and rethrown wrapped in
            // IllegalStateException.
            callInContext(Executors.callable(task), context);
        } catch (Exception ex) {
            throw new IllegalStateException(ex); // should not happen unless task throws Exception
        }
    }

    /**
     * This methods executes a {@link java.util.concurrent.Callable} within a {@link ThreadContext}. This is useful for
     * providing the current context to asynchronous method calls.
     * <p>
     * @param  <V>     The return type of the {@link Callable}
     * @param  task    The task
     * @param  context The key/value pairs of the {@link ThreadContext}
     * <p>
     * @return The result of the task
     * @throws Exception Exceptions raised by the task
     */
    public static <V> V callInContext(final Callable<V> task, final Map<?, ?> context) throws Exception {
        Preconditions.checkNotNull(task, "task");
        Preconditions.checkNotNull(context, "context");
        final ThreadContext originalTc = TL.get();
        // The new context's parent is the current one, so nested calls still see the outer keys.
        TL.set(new ThreadContext(originalTc, context));
        try {
            return task.call();
        } finally {
            // Runs even when the task throws, so the previous context (possibly null) is always
            // restored.
            TL.set(originalTc);
        }
    }

    /**
     * Returns a task that when executed will run the given task within the current {@link ThreadContext}. When the
     * decorated task is executed in the same thread the original task was created it will behave like the original
     * {@link Callable}. When executed in a different thread associate the current {@link ThreadContext} to the thread
     * during the execution of the original task.
     * <p>
     * @param  <V>  The result type of the tasks
     * @param  task The task which shall be executed in the current {@link ThreadContext}
     * <p>
     * @return The newly generated {@link Callable}
     */
    public static <V> Callable<V> contextAware(final Callable<V> task) {
        Preconditions.checkNotNull(task, "task");
        // The context is captured when the task is wrapped, not when it runs. It may be null.
        final ThreadContext callerContext = TL.get();
        final Thread callerThread = Thread.currentThread();
        return () -> {
            ThreadContext originalContext = null;
            // On the creating thread the task runs unchanged, under whatever context is current at
            // that moment.
            if (callerThread != Thread.currentThread()) {
                originalContext = TL.get();
                TL.set(callerContext);
            }
            try {
                return task.call();
            } finally {
                // originalContext is null when the worker had no context, so this clears the
                // worker's context again.
                if (callerThread != Thread.currentThread())
                    TL.set(originalContext);
            }
        };
    }

    public static Runnable contextAware(final Runnable task) {
        Preconditions.checkNotNull(task, "task");
        // The context is captured when the task is wrapped, not when it runs.
        final ThreadContext callerContext = TL.get();
        final Thread callerThread = Thread.currentThread();
        return () -> {
            ThreadContext originalContext = null;
            if (callerThread != Thread.currentThread()) {
                originalContext = TL.get();
                TL.set(callerContext);
            }
            try {
                task.run();
            } finally {
                if (callerThread != Thread.currentThread())
                    TL.set(originalContext);
            }
        };
    }

    /**
     * Wraps the given {@link ExecutorService} in order to associate the current {@link ThreadContext} to unrelated
     * threads launched by the {@link ExecutorService} and revert them when the task gets finished.
     * <p>
     * @param  executors The {@link ExecutorService} which shall be wrapped for context association
     * <p>
     * @return The newly wrapped {@link ExecutorService}
     */
    public static ExecutorService contextAware(final ExecutorService executors) {
        return new ContextAwareExecutorService(executors);
    }

    /** The context this context inherits from */
    private final ThreadContext originalContext;

    /** The (immutable) key/value pairs of this context */
    private final ImmutableMap<Object, Object> map;

    private ThreadContext(final ThreadContext originalContext, final Map<?, ?> map) {
        this.originalContext = originalContext;
        // ImmutableMap rejects null keys and values, so a context map containing nulls throws
        // NullPointerException.
        this.map = ImmutableMap.copyOf(map);
    }

    /**
     * Gets the value of the particular property from this {@link ThreadContext} or any of the {@link
     * ThreadContext}'s this {@link ThreadContext} inherits from. This returns <code>null</code> if there was no
     * property with the given {@code key} discovered in the hierarchy.
     * <p>
     * @param  <T> The expected type of the value
     * @param  key The key
     * <p>
     * @return The value or <code>null</code>
     */
    public <T> T getProperty(final Object key) {
        Preconditions.checkNotNull(key, "key");
        // Values are never null here, so null means the key is absent and the lookup moves to the
        // parent.
        Object value = map.get(key);
        if (value != null) {
            // An unchecked cast: a mismatched T surfaces as ClassCastException in the caller.
            @SuppressWarnings("unchecked")
            final T typedValue = (T) value;
            return typedValue;
        } else if (originalContext != null) {
            return originalContext.getProperty(key);
        } else
            return null;
    }

    @Override
    public String toString() {
        // The parent chain is printed recursively, down to the root context.
        return MoreObjects.toStringHelper(this)
            .add("properties", map)
            .add("originalContext", originalContext)
            .toString();
    }
}
