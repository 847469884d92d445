package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;

/**
 * The activity base (ComponentActivity's part the app uses): activity-result launchers made by
 * registerForActivityResult, whose permission and activity results reach their callbacks, and a
 * back dispatcher (onBackPressedDispatcher) that every back press goes through.
 */
public class ComponentActivity extends Activity {
    /** Observers of the activity's creation (DeferredTask case 0 adds one). */
    public final Lifecycle lifecycle = new Lifecycle();
    /** The back dispatcher (OnBackPressedDispatcher), made on the first call of get(). */
    public final Lazy onBackPressedDispatcher = new Lazy();
    /** Launchers by request code. */
    private final ArrayList<ActivityResultLauncher> launchers = new ArrayList<>();

    /** Registers a launcher (registerForActivityResult); its request code is its index. */
    public final ActivityResultLauncher registerForActivityResult(ActivityResultContract contract, ActivityResultCallback callback) {
        ActivityResultLauncher launcher = new ActivityResultLauncher(this, contract, callback, launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.created();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).callback.onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A permission request answers true only when its permission was granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).callback.onActivityResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.get().onBackPressed();
    }

    /** The creation part of the activity's lifecycle. */
    public final class Lifecycle {
        private ArrayList<BackInvokedObserver> pending = new ArrayList<>();

        /** Adds an observer: it runs at once when the activity is created, else right after onCreate. */
        public void addObserver(BackInvokedObserver observer) {
            if (pending == null) observer.run();
            else pending.add(observer);
        }

        void created() {
            ArrayList<BackInvokedObserver> observers = pending;
            pending = null;
            for (BackInvokedObserver observer : observers) observer.run();
        }
    }

    /** Holds the back dispatcher; without an enabled callback a back press does what Activity does. */
    public final class Lazy {
        private OnBackPressedDispatcher value;

        public OnBackPressedDispatcher get() {
            if (value == null) {
                value = new OnBackPressedDispatcher(ComponentActivity.super::onBackPressed);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) new DeferredTask(ComponentActivity.this, value, 0).run();
            }
            return value;
        }
    }
}
