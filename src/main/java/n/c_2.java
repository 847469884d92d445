package n;

import android.view.View;

/** A window-insets listener; insets.WindowInsetsHelper installs it on a view. */
public interface c_2 {
    /** Returns the insets left for the children, w_2.b when all are consumed. */
    w_2 a(View view, w_2 insets);
}
