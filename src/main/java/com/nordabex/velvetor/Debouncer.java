package com.nordabex.velvetor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task only once calls for the same key have been quiet for the given delay: each new call
 * for a key cancels the task still pending for it.
 */
public class Debouncer {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<Object, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();

    public void debounce(final Object key, final Runnable runnable, long delay, TimeUnit unit) {
        ScheduledFuture<?> previous = pending.put(key, scheduler.schedule(() -> {
            try {
                runnable.run();
            } finally {
                pending.remove(key);
            }
        }, delay, unit));
        if (previous != null) previous.cancel(false);
    }
}
