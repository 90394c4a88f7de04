// Stand-in for androidx.core.app.ActivityCompat (AndroidX Core, Google Maven only): the runtime
// permission calls WebActivity and ExtraDataDownloadActivity make, passed on to the platform
// Activity (API 23+; below that permissions are granted at install time).
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
