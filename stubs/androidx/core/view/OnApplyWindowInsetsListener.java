// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (AndroidX Core, Google Maven only):
// the listener type of ViewCompat.setOnApplyWindowInsetsListener.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
