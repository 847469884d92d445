package androidx.activity;

import android.os.Build;

/** Observer run once the activity is created: links the back dispatcher to the window (API 33+). */
public final class BackInvokedObserver implements Runnable {
    public final OnBackPressedDispatcher dispatcher;
    public final ComponentActivity activity;

    public BackInvokedObserver(OnBackPressedDispatcher dispatcher, ComponentActivity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) dispatcher.setInvoker(activity.getOnBackInvokedDispatcher());
    }
}
