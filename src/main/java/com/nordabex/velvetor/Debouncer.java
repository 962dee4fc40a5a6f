package com.nordabex.velvetor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a task only once calls for the same key have been quiet for the given delay: each new call
 * for a key cancels the task still pending for it.
 */
public class Debouncer {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<Object, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    public void debounce(final Object key, final Runnable runnable, long delay, TimeUnit unit) {
        final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
        self.set(scheduler.schedule(() -> {
            try {
                runnable.run();
            } finally {
                pending.remove(key, self.get());
            }
        }, delay, unit));
        ScheduledFuture<?> previous = pending.put(key, self.get());
        if (previous != null) previous.cancel(false);
    }
}
