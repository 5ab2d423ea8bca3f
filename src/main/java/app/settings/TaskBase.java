package app.settings;

import java.io.IOException;

/**
 * An archive task: it reports its work to a ProgressMonitor and stops when asked to cancel.
 */
public abstract class TaskBase<T> {

    public static class Parameters {

        private final ProgressMonitor progressMonitor;

        public Parameters(ProgressMonitor progressMonitor) {
            this.progressMonitor = progressMonitor;
        }
    }

    private final ProgressMonitor progressMonitor;

    protected TaskBase(Parameters parameters) {
        this.progressMonitor = parameters.progressMonitor;
    }

    /**
     * Runs the task on the calling thread.
     */
    public void execute(T taskParameters) throws IOException {
        progressMonitor.startTask(getTaskType(), calculateTotalWork(taskParameters));
        try {
            executeTask(taskParameters, progressMonitor);
        } finally {
            progressMonitor.endTask();
        }
    }

    /**
     * Throws once the monitor asks for cancellation.
     */
    protected void checkCancelled() throws ZipException {
        if (progressMonitor.isCancelAllTasks()) {
            throw new ZipException("Task cancelled");
        }
    }

    protected abstract long calculateTotalWork(T taskParameters) throws ZipException;

    protected abstract void executeTask(T taskParameters, ProgressMonitor progressMonitor) throws IOException;

    protected abstract ProgressMonitor.Task getTaskType();
}
