package androidx.activity;

import android.os.Build;

/** Observer run once the activity is created: links the back dispatcher to the window (API 33+). */
public final class f_2 implements Runnable {
    public final w_2 dispatcher;
    public final p_2 activity;

    public f_2(w_2 dispatcher, p_2 activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= 33) dispatcher.setInvoker(activity.getOnBackInvokedDispatcher());
    }
}
