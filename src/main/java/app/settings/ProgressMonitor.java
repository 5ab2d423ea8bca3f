/*
 * Tracks one archive task at a time. startTask sets the task and its total and zeroes progress,
 * updateWorkCompleted adds to the progress, and endTask resets only the task to NONE, so the
 * totals stay readable afterwards.
 */
package app.settings;

/**
 * Progress of the archive task under way, and the request to cancel it.
 */
public class ProgressMonitor {

    public enum Task {
        NONE,
        REMOVE_ENTRY
    }

    private Task currentTask = Task.NONE;
    private long totalWork;
    private long workCompleted;
    /**
     * Volatile so that a cancel set on one thread is seen by a worker polling isCancelAllTasks on
     * another.
     */
    private volatile boolean cancelAllTasks;

    public Task getCurrentTask() {
        return currentTask;
    }

    public long getTotalWork() {
        return totalWork;
    }

    public long getWorkCompleted() {
        return workCompleted;
    }

    public boolean isCancelAllTasks() {
        return cancelAllTasks;
    }

    public void setCancelAllTasks(boolean cancelAllTasks) {
        this.cancelAllTasks = cancelAllTasks;
    }

    void startTask(Task task, long totalWork) {
        this.currentTask = task;
        this.totalWork = totalWork;
        this.workCompleted = 0;
    }

    void updateWorkCompleted(long work) {
        // Not clamped, so progress can pass totalWork.
        workCompleted += work;
    }

    void endTask() {
        currentTask = Task.NONE;
    }
}
