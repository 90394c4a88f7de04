// Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX AppCompat): only the process-wide
// default night mode that BasePortalActivity sets. The app's activities are plain platform
// activities, so the value is kept here for the whole process, as AppCompat keeps it.
package androidx.appcompat.app;

public abstract class AppCompatDelegate {
    /** Night mode off: always the light theme. */
    public static final int MODE_NIGHT_NO = 1;

    private static int sDefaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        // This stub only stores the mode. AppCompat ignores an unknown mode and applies a valid
        // one to its running activities.
        sDefaultNightMode = mode;
    }
}
