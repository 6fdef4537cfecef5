package com.im.commons.base;

import com.google.common.collect.ImmutableMap;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ThreadContextTest {

    static Object property() {
        return ThreadContext.getCurrent().getProperty("k");
    }

    static <T> T inContext(String value, Callable<T> task) throws Exception {
        return ThreadContext.callInContext(task, ImmutableMap.of("k", value));
    }

    @Test
    public void innerContextsSeeOuterKeysAndOverrideTheirOwn() throws Exception {
        List<Object> seen = ThreadContext.callInContext(() -> Arrays.asList(
            inContext("inner", () -> ThreadContext.getCurrent().getProperty("outer") + "," + property()),
            property()), ImmutableMap.of("outer", "o", "k", "outer"));
        assertEquals(Arrays.asList("o,inner", "outer"), seen);
        assertSame(ThreadContext.EMPTY, ThreadContext.getCurrent());
    }

    @Test
    public void runInContextWrapsTheTasksExceptionAndRestoresTheContext() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ThreadContext.runInContext(() -> {
            throw new UnsupportedOperationException();
        }, ImmutableMap.of("k", "v")));
        assertTrue(e.getCause() instanceof UnsupportedOperationException);
        assertSame(ThreadContext.EMPTY, ThreadContext.getCurrent());
    }

    @Test
    public void contextAwareTasksRunUnderTheWrappingThreadsContext() throws Exception {
        AtomicReference<Object> ran = new AtomicReference<>();
        Callable<Object> callable = inContext("caller", () -> ThreadContext.contextAware(ThreadContextTest::property));
        Runnable runnable = inContext("caller", () -> ThreadContext.contextAware(() -> ran.set(property())));
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            List<Object> seen = worker.submit(() -> inContext("worker", () -> {
                Object fromCallable = callable.call();
                runnable.run();
                return Arrays.asList(fromCallable, ran.get(), property());
            })).get();
            assertEquals(Arrays.asList("caller", "caller", "worker"), seen);
        } finally {
            worker.shutdown();
        }
        // on the thread that wrapped it, the task runs under the context current at that moment
        assertEquals("now", inContext("now", callable));
    }

    @Test
    public void contextAwareExecutorRunsEveryTaskUnderTheSubmittersContext() throws Exception {
        ExecutorService delegate = Executors.newFixedThreadPool(2);
        ExecutorService pool = ThreadContext.contextAware(delegate);
        Queue<Object> recorded = new ConcurrentLinkedQueue<>();
        Runnable record = () -> recorded.add(property());
        List<Callable<Object>> read = Collections.singletonList(ThreadContextTest::property);
        List<Object> results = inContext("submitter", () -> {
            pool.execute(record);
            pool.submit(record).get();
            pool.submit(record, null).get();
            List<Object> r = new ArrayList<>();
            r.add(pool.submit(read.get(0)).get());
            for (Future<Object> f : pool.invokeAll(read))
                r.add(f.get());
            for (Future<Object> f : pool.invokeAll(read, 10, TimeUnit.SECONDS))
                r.add(f.get());
            r.add(pool.invokeAny(read));
            r.add(pool.invokeAny(read, 10, TimeUnit.SECONDS));
            return r;
        });
        pool.shutdown();
        assertTrue(delegate.isShutdown());
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(Collections.nCopies(5, "submitter"), results);
        assertEquals(Collections.nCopies(3, "submitter"), new ArrayList<>(recorded));
    }
}
