/*
 * Runs one of two deferred actions on a background task service, chosen by kind. Kind 0 cancels
 * the pending timeout and then applies the given task state. Every other kind acts as a timeout
 * firing: it clears the stored timeout handle, and only if the shared static task state is still
 * this task does it reset that state to EMPTY and stop the service.
 */
package app.core;

import land.deepseek.app.BackgroundTaskService;

public final class BackgroundTaskRunner implements Runnable {
    public final int kind;
    public final BackgroundTaskService service;
    public final TaskState task;

    public BackgroundTaskRunner(BackgroundTaskService service, TaskState task, int kind) {
        this.kind = kind;
        this.service = service;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BackgroundTaskService service = this.service;
                TaskState task = this.task;
                service.cancelTimeout();
                service.applyTaskState(task);
                return;
            case 1:
                service = this.service;
                task = this.task;
                service.timeoutTask = null;
                // The identity check keeps a stale timeout from stopping a task that has since
                // replaced this one.
                if (BackgroundTaskService.taskState == task) {
                    BackgroundTaskService.taskState = TaskState.EMPTY;
                    service.stopTaskService();
                }
                return;
            default:
                service = this.service;
                task = this.task;
                service.timeoutTask = null;
                if (BackgroundTaskService.taskState == task) {
                    BackgroundTaskService.taskState = TaskState.EMPTY;
                    service.stopTaskService();
                }
                return;
        }
    }
}
