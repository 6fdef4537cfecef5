import com.google.common.collect.ImmutableMap;
import com.im.commons.Functional;
import com.im.commons.base.ExecutorServiceBuilder;
import com.im.commons.base.ThreadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Submits tasks that read the submitter's context on pool threads, then folds their results. */
public class Example {

    public static void main(String[] args) throws Exception {
        ExecutorService pool = new ExecutorServiceBuilder().setNameFormat("worker-%s").setThreads(2).setCoreThreads(2).build();
        List<Integer> results = ThreadContext.callInContext(() -> {
            List<Future<Integer>> futures = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                final int n = i;
                futures.add(pool.submit(() -> {
                    int factor = ThreadContext.getCurrent().<Integer>getProperty("factor");
                    System.out.println(Thread.currentThread().getName() + ": " + n + " * " + factor);
                    return n * factor;
                }));
            }
            List<Integer> values = new ArrayList<>();
            for (Future<Integer> future : futures)
                values.add(future.get());
            return values;
        }, ImmutableMap.of("factor", 10));
        System.out.println("sum: " + Functional.foldl((Integer sum, Integer x) -> sum + x, 0, results));
        pool.shutdown();
    }
}
