package net.minecraft.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for Minecraft's Util: one background worker thread, in submission order. */
public final class Util {
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** Waits until every task submitted so far has finished (the worker runs them in order). */
    public static void awaitBackgroundWork() {
        try {
            BACKGROUND.submit(() -> { }).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
