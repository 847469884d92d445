/*
 * Routes one value to MainActivity by kind. Kind 0 takes a DownloadProgress and installs it in the
 * task state. Any other kind treats the value as a page message string.
 */
package app.core;

import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

public final class ActivityConsumer implements Consumer {
    public final MainActivity activity;
    public final int kind;

    public ActivityConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0 -> {
                MainActivity mainActivity = this.activity;
                DownloadProgress progress = (DownloadProgress) value;
                TaskState current = mainActivity.taskStateValue;
                // TaskState is rebuilt, not changed in place: keepAlive, chat, importTask and tts
                // are copied from the current value, so only the progress slot changes.
                mainActivity.setTaskState(new TaskState(current.keepAlive, current.chat, current.importTask, current.tts, progress));
            }
            default -> {
                MainActivity mainActivity = this.activity;
                String message = (String) value;
                mainActivity.handleWebMessage(message);
            }
        }
    }
}
