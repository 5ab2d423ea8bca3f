package app.settings;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

/**
 * A single thread that takes requests from the queue and hands each non-cancelled one to the
 * executor as a RequestTask.
 */
final class RequestDispatcher extends Thread {

    /** The queue of requests to service. */
    private final BlockingQueue<Request<?, ?>> queue;

    /** Handed to each request task. */
    private final ResponseDelivery delivery;

    private final ExecutorService executor;

    /** Used to tell the dispatcher to die. */
    private volatile boolean stopped = false;

    /**
     * Creates a new dispatcher thread with the given queue and executor.
     *
     * @param queue  The queue of incoming requests
     * @param executor  Runs a task for each request
     * @param delivery  Handed to each request task
     */
    public RequestDispatcher(BlockingQueue<Request<?, ?>> queue,
                             ExecutorService executor,
                             ResponseDelivery delivery) {
        this.queue = queue;
        this.executor = executor;
        this.delivery = delivery;
    }

    /**
     * Forces this dispatcher to quit immediately. If any requests are still in the queue, they
     * are NOT guaranteed to be processed.
     */
    public void quit() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                // Blocks until a request arrives. The interrupt from quit ends the wait.
                final Request<?, ?> request = queue.take();
                // Cancelled requests are finished without being dispatched.
                if (request.isCanceled()) {
                    request.finish();
                    continue;
                }

                // After the executor shuts down, requests are still taken but dropped.
                if (!executor.isShutdown()) {
                    executor.execute(new RequestTask(request, delivery));
                }
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (stopped) {
                    return;
                }
            }
        }
    }
}
