package com.im.commons.base;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link ExecutorService} that wraps every task with {@link ThreadContext#contextAware(Callable)} or
 * {@link ThreadContext#contextAware(Runnable)} when it is handed in, so it runs under the submitter's
 * {@link ThreadContext}. Shutdown and termination calls reach the wrapped executor unchanged.
 */
final class ContextAwareExecutorService extends ForwardingExecutorService {

    private final ExecutorService delegate;

    ContextAwareExecutorService(ExecutorService delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    protected ExecutorService delegate() {
        return delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(ThreadContext.contextAware(command));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(ThreadContext.contextAware(task));
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(ThreadContext.contextAware(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(ThreadContext.contextAware(task), result);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(contextAware(tasks));
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.invokeAll(contextAware(tasks), timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(contextAware(tasks));
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(contextAware(tasks), timeout, unit);
    }

    /** Wraps each task of the collection, capturing the submitter's context now. */
    private static <T> List<Callable<T>> contextAware(Collection<? extends Callable<T>> tasks) {
        List<Callable<T>> wrapped = new ArrayList<>(tasks.size());
        for (Callable<T> task : tasks)
            wrapped.add(ThreadContext.contextAware(task));
        return wrapped;
    }
}
