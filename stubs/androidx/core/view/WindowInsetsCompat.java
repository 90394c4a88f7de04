// Stand-in for androidx.core.view.WindowInsetsCompat (AndroidX Core, Google Maven only), under the
// minified names the code calls: f(typeMask) = getInsets, Type.c() = statusBars (the top inset),
// Type.b() = navigationBars (the bottom inset). It wraps the platform android.view.WindowInsets.
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    /** getInsets(typeMask). */
    public Insets f(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets i = insets.getInsets(typeMask);
            return Insets.of(i.left, i.top, i.right, i.bottom);
        }
        int left = 0, top = 0, right = 0, bottom = 0;
        if ((typeMask & Type.c()) != 0) {
            top = insets.getSystemWindowInsetTop();
        }
        if ((typeMask & Type.b()) != 0) {
            left = insets.getSystemWindowInsetLeft();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        return Insets.of(left, top, right, bottom);
    }

    /** Inset type masks; the values are the platform's WindowInsets.Type bits. */
    public static final class Type {
        /** statusBars. */
        public static int c() {
            return 1;
        }

        /** navigationBars. */
        public static int b() {
            return 1 << 1;
        }
    }
}
