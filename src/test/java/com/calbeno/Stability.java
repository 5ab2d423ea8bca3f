package com.calbeno;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lets a test start from a quiet process: the tests of one class share AppConfig's static task pool
 * and download queue, and what an earlier test left running there delays or drops this test's work
 * (list fragments clear the pool's queue; a running download keeps the next one queued).
 */
public final class Stability {
    private Stability() {
    }

    /** Ends the download an earlier test left running or queued, then waits for the pool to idle. */
    public static void settleBackground() {
        AppConfig config = AppConfig.getInstance();
        try {
            Field jobField = AppConfig.class.getDeclaredField("job");
            Field queueField = AppConfig.class.getDeclaredField("queue");
            jobField.setAccessible(true);
            queueField.setAccessible(true);
            List<String> keys;
            synchronized (config) {
                keys = new ArrayList<>((List<String>) queueField.get(config));
                Object job = jobField.get(config);
                if (job != null) {
                    Field key = job.getClass().getDeclaredField("key");
                    key.setAccessible(true);
                    keys.add((String) key.get(job));
                }
            }
            for (String key : keys) config.removeDownload(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppConfig.executor;
        long end = System.currentTimeMillis() + 60000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
