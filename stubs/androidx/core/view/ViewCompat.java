// Stand-in for androidx.core.view.ViewCompat (AndroidX Core, Google Maven only):
// setOnApplyWindowInsetsListener, set on the platform View with the insets wrapped in and out of
// WindowInsetsCompat.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
    public static void setOnApplyWindowInsetsListener(View view, final OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
