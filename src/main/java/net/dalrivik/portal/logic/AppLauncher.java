/*
 * Looks up, launches and records other installed apps by package name, always aiming at the
 * activity named package + ".MainActivity". A launch builds an explicit launcher intent in
 * createLaunchIntentWithExtras and starts it. It then stores the app's label, id and package in
 * PortalPrefs, so launchLastPlayedApp can start the same app again later. The icon helpers turn
 * the activity icon into a bitmap and then into a PNG data URI. The version helpers report -1 or
 * "" for packages that are not installed.
 */
package net.dalrivik.portal.logic;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.util.Base64Utils;
import net.dalrivik.portal.util.NotificationHelper;

/**
 * Manages application launching.
 */
@SuppressWarnings("deprecation")
public class AppLauncher {
  private Context context;
  private PortalPrefs prefs;

  public AppLauncher(Context context) {
    this.context = context;
    prefs = new PortalPrefs(context);
  }

  /**
   * Millisecond clock value stamped into each launch intent as the "rvalue" extra.
   */
  private long currentTime() {
    return System.currentTimeMillis();
  }

  public String encodeBitmapToDataUri(Bitmap icon) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 has no effect on the output.
    icon.compress(Bitmap.CompressFormat.PNG, 100, os);
    String base64 = Base64Utils.encodeBase64(os.toByteArray());

    // The result can be used directly as an image source, e.g. "data:image/png;base64," followed
    // by the encoded PNG bytes.
    return "data:image/png;base64," + base64;
  }

  public String getDownloadActivityClassName() {
    return "net.dalrivik.portal.activity.ExtraDataDownloadActivity";
  }

  public String getUninstallActivityClassName() {
    return "net.dalrivik.portal.activity.ExtraDataUninstallActivity";
  }

  /**
   * Returns null for a null package, for a missing activity, or when the icon is neither a
   * BitmapDrawable nor, on API 26 and up, an AdaptiveIconDrawable.
   */
  public Bitmap loadActivityIcon(String packageName) {
    if (packageName == null)
      return null;

    ComponentName activityName = new ComponentName(packageName, getMainActivityName(packageName));

    PackageManager pm = context.getPackageManager();

    Intent intent = new Intent();
    intent.setComponent(new ComponentName(packageName, getMainActivityName(packageName)));

    try {
      // Check whether the drawable is BitmapDrawable
      Drawable drawable = pm.getActivityIcon(activityName);
      if (drawable instanceof BitmapDrawable) {
        return ((BitmapDrawable) drawable).getBitmap();
      }

      // Check whether the drawable is AdaptiveIconDrawable (API >= 26)
      drawable = pm.getActivityIcon(intent);
      // An adaptive icon has no single bitmap, so its background and foreground are stacked and
      // drawn into a new ARGB bitmap of the stack's intrinsic size.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (drawable instanceof AdaptiveIconDrawable) {
          // Create drawable if the drawable is AdaptiveIconDrawable.
          Drawable[] layers = new Drawable[2];

          layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
          layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();

          LayerDrawable icon = new LayerDrawable(layers);
          Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
              Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          // A drawable's bounds start empty, so without this call the layers would draw at zero
          // size.
          icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
          icon.draw(canvas);
          return bitmap;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
    }

    return null;
  }

  public String getActivityIconDataUri(String packageName) {
    Bitmap icon = loadActivityIcon(packageName);
    // A missing icon gives "" rather than null.
    if (icon == null)
      return "";

    return encodeBitmapToDataUri(icon);
  }

  /**
   * Every lookup and launch in this class uses this rule, e.g. "com.example.game" becomes
   * "com.example.game.MainActivity".
   */
  public String getMainActivityName(String packageName) {
    return packageName + ".MainActivity";
  }

  /**
   * Get label
   */
  public String getAppLabel(String packageName) {
    if (packageName == null)
      return "";

    ComponentName activityName = new ComponentName(packageName, getMainActivityName(packageName));

    PackageManager pm = context.getPackageManager();
    try {
      return pm.getActivityInfo(activityName, 0).loadLabel(pm).toString();
    } catch (PackageManager.NameNotFoundException e) {
    }

    return "";
  }

  /**
   * e.g. portalPlayId 42 gives MACHINE_ID_URL + "?machine_id=42".
   */
  public String getMachineIdUrl(int portalPlayId) {
    return ApiUrls.MACHINE_ID_URL + "?machine_id=" + portalPlayId;
  }

  public int getVersionCode(String packageName) {
    int ver = 0;
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      ver = packageInfo.versionCode;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      // -1 marks a package that is not installed.
      ver = -1;
    }
    return ver;
  }

  public String getVersionName(String packageName) {
    String ver = "";
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      ver = packageInfo.versionName;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      ver = "";
    }
    return ver;
  }

  /**
   * -1 here, and null for name and package, are the defaults before any launch has been recorded.
   */
  public int getLastPlayAppId() {
    return prefs.getInt("last_play_app_id", -1);
  }

  public String getLastPlayAppName() {
    return prefs.getString("last_play_app_name", null);
  }

  public String getLastPlayAppPackage() {
    return prefs.getString("last_play_app_package", null);
  }

  public boolean isAppInstalled(String packageName) {
    PackageManager pm = context.getPackageManager();
    try {
      // A missing package throws NameNotFoundException, so the catch is the path that returns
      // false.
      ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      if (appInfo != null) {
        return true;
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return false;
  }

  /**
   * Unlike createLaunchIntentWithExtras, this copies no extras, always sends init_flag false and
   * writes no preferences.
   */
  public Intent createLaunchIntent(int appId, String packageName) {
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(packageName, getMainActivityName(packageName)));
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra("init_flag", false);
    intent.putExtra("rvalue", currentTime());

    return intent;
  }

  /**
   * インテントを生成後、一部を置き換えて返す
   */
  public Intent createLaunchIntentWithExtras(int appId, String packageName, boolean isForceInitMode,
      boolean showMoneyAnimationsFlag, Intent extras) {
    Intent intent = new Intent();

    // Extras are copied first, so the fixed values set below (component, init_flag, rvalue)
    // replace any keys of the same name from the caller.
    if (extras != null)
      intent.putExtras(extras);

    intent.setComponent(new ComponentName(packageName, getMainActivityName(packageName)));
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra("init_flag", isForceInitMode);
    intent.putExtra("rvalue", currentTime());

    // close_flag is written on every call, before any activity is started.
    prefs.putBoolean("close_flag", showMoneyAnimationsFlag);

    return intent;
  }

  /**
   * Start last played app
   */
  public void launchLastPlayedApp(Intent extras) throws ActivityNotFoundException {
    // Reads the values written by launchAppAndRecord; if no launch was ever recorded, the package
    // is null.
    int lastAppId = getLastPlayAppId();
    String lastAppPackage = getLastPlayAppPackage();

    // Passes a null transaction id, so the stored transaction id is left as it was.
    launchAppAndRecord(lastAppId, lastAppPackage, false, false, extras, null);

    // popup notification
    NotificationHelper.showNotification(context);
  }

  public void launchApp(int appId, String packageName, boolean isForceInitMode, boolean showMoneyAnimationsFlag,
      Intent extras) throws ActivityNotFoundException {
    launchAppAndRecord(appId, packageName, isForceInitMode, showMoneyAnimationsFlag, extras, null);
  }

  /**
   * Start application by spawning new activity.
   * 
   * @throws ActivityNotFoundException
   */
  public void launchAppAndRecord(int appId, String packageName, boolean isForceInitMode,
      boolean showMoneyAnimationsFlag, Intent extras, String gameTransactionId) throws ActivityNotFoundException {

    // startActivity runs before anything is recorded, so if it throws ActivityNotFoundException
    // the previous last-played values remain.
    Intent intent = createLaunchIntentWithExtras(appId, packageName, isForceInitMode, showMoneyAnimationsFlag, extras);

    context.startActivity(intent);

    // record game transaction id
    if (gameTransactionId != null && gameTransactionId.length() != 0) {
      prefs.putGameTransactionId(gameTransactionId);
    }
    prefs.putString("last_play_app_name", getAppLabel(packageName));
    prefs.putInt("last_play_app_id", appId);
    prefs.putString("last_play_app_package", packageName);

    // popup notification
    NotificationHelper.showNotification(context);
  }
}
