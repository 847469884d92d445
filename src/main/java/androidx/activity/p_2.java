package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import contract.PersonBuilder;
import result.IntentHandler;
import result.ResultCallback;
import results.ResultData;

/**
 * The activity base (ComponentActivity's part the app uses): activity-result launchers made by
 * f, whose permission and activity results reach their callbacks, and a back dispatcher (r) that
 * every back press goes through.
 */
public class p_2 extends Activity {
    /** Read by o_2 case 0 before it adds its observer (a class-init touch). */
    public static int s;

    /** Observers of the activity's creation (o_2 case 0 adds one). */
    public final Lifecycle a = new Lifecycle();
    /** The back dispatcher (w_2), made on the first call of r.a(). */
    public final Lazy r = new Lazy();
    /** Launchers by request code. */
    private final ArrayList<IntentHandler> launchers = new ArrayList<>();

    /** Registers a launcher (registerForActivityResult); its request code is its index. */
    public final IntentHandler f(PersonBuilder contract, ResultCallback callback) {
        IntentHandler launcher = new IntentHandler(this, contract, callback, launchers.size());
        launchers.add(launcher);
        return launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.created();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).callback.handleResult(new ResultData(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A permission request answers true only when its permission was granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).callback.handleResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        ((w_2) r.a()).onBackPressed();
    }

    /** The creation part of the activity's lifecycle. */
    public final class Lifecycle {
        private ArrayList<f_2> pending = new ArrayList<>();

        /** Adds an observer: it runs at once when the activity is created, else right after onCreate. */
        public void a(f_2 observer) {
            if (pending == null) observer.run();
            else pending.add(observer);
        }

        void created() {
            ArrayList<f_2> observers = pending;
            pending = null;
            for (f_2 observer : observers) observer.run();
        }
    }

    /** Holds the back dispatcher; without an enabled callback a back press does what Activity does. */
    public final class Lazy {
        private w_2 value;

        public Object a() {
            if (value == null) {
                value = new w_2(p_2.super::onBackPressed);
                if (Build.VERSION.SDK_INT >= 33) new o_2(p_2.this, value, 0).run();
            }
            return value;
        }
    }
}
