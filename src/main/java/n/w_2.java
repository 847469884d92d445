package n;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/** The window insets a c_2 listener receives. */
public final class w_2 {
    /** Marks the insets as consumed. */
    public static final w_2 b = new w_2(null);

    public final Impl a;

    public w_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * The insets of the types in mask (the WindowInsets.Type bits: 1 status bars, 2
         * navigation bars, 4 caption bar, 8 IME, 128 display cutout). Before API 30 the system
         * window insets, widened by the display cutout from API 28.
         */
        public k.b_2 f(int mask) {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets i = insets.getInsets(mask);
                return new k.b_2(i.left, i.top, i.right, i.bottom);
            }
            int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
            DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 && (mask & 128) != 0 ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            return new k.b_2(left, top, right, bottom);
        }
    }
}
