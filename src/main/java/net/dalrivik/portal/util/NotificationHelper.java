/*
 * Posts and cancels status-bar notifications built from a custom RemoteViews layout that shows an
 * app's icon and label obtained from AppLauncher. Id 1 is the shortcut to the last played app and
 * id 2 is the text notification; the two cancel methods remove exactly those ids. On Android O and
 * later, both show methods create or refresh the low-importance channel channel-02 before posting
 * through NotificationCompat; older releases post a Notification built directly.
 */
package net.dalrivik.portal.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.logic.AppLauncher;

public class NotificationHelper {
	/**
	 * 実行中の1件目の通知を消去する。
	 * 
	 * @param context ステータスバー通知のために必要なコンテキスト
	 */
	public static void cancelFirstNotification(Context context) {
		// Id 1 matches the notification that showNotification posts.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}
	
	/**
	 * 2件目の実行中の通知を消去する。
	 * @param context ステータスバー通知のために必要なコンテキスト
	 */
	public static void cancelSecondNotification(Context context) {
		// Id 2 matches the notification that showTextNotification posts.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(2);
	}

	/**
	 * 最後に遊んだアプリの起動用通知を表示する。
	 * @param context ステータスバー通知のために必要なコンテキスト
	 */
	public static void showNotification(Context context) {
		AppLauncher launcher = new AppLauncher(context);
		int playAppId = launcher.getLastPlayAppId();
		String playPkgName = launcher.getLastPlayAppPackage();
		String label = launcher.getAppLabel(playPkgName);
		// Nothing is posted unless AppLauncher returns both a last played package and a non-empty
		// label for it.
		if(playPkgName == null || playPkgName.length() == 0 || label == null || label.length() == 0) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// If loadActivityIcon returns null, the layout's appIcon keeps its default image.
		RemoteViews cview = new RemoteViews(context.getPackageName(),R.layout. notification_play_last);
		Bitmap icon = launcher.loadActivityIcon(playPkgName);
		if(icon != null) {
			cview.setImageViewBitmap(R.id.appIcon, icon);
		}
		cview.setTextViewText(R.id.appLabel, label);

		// Tapping opens the last played app through the intent AppLauncher builds from its id and
		// package.
		Intent intent = launcher.createLaunchIntent(playAppId, playPkgName);

		PendingIntent pintent = null;
		// From Android 12 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
		// used; earlier releases use FLAG_UPDATE_CURRENT so that a repeat call refreshes the
		// extras of a matching intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android12(API31)の場合
			pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		else {
			pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "channel-02";
			// 通知チャンネル名
			CharSequence name = "Channel Name";
			// 通知チャンネルの説明
			String description = "\u901a\u77e5\u30c1\u30e3\u30f3\u30cd\u30eb\u306e\u8aac\u660e";
			// 優先度等その他の詳細
			int importance = NotificationManager.IMPORTANCE_LOW;
			// IDとチャンネル名と重要度を設定します
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setDescription(description);
			// ロック画面での表示
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(false);
			channel.setShowBadge(false);
			// 通知マネージャにチャンネルを作成します
			notificationManager.createNotificationChannel(channel);

			// 通知メッセージ作成
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setSmallIcon(R.drawable.statusbar);
			builder.setCustomContentView(cview);
			builder.setContentIntent(pintent);
			Notification notify = builder.build();

			// Posting under id 1 again replaces the previous shortcut instead of adding a second
			// one.
			NotificationManagerCompat.from(context).notify(1, notify);
		}
		else {
			// Before O, the notification is built with the older constructor and no ticker text,
			// and the custom view and tap intent are set as fields.
			Notification notification = new Notification(R.drawable.statusbar, null, System.currentTimeMillis());
			notification.contentView = cview;
			notification.contentIntent = pintent;

			// 通知
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * 文字列付きの通知を表示する。
	 * @param context ステータスバー通知のために必要なコンテキスト
	 * @param packageName アイコンとラベルを取得するパッケージ名
	 * @param label 通知に表示する文字列
	 * @param autoCancel タップで通知を消すかどうか
	 * @param openWeb タップでWebActivityを開くかどうか
	 */
	public static void showTextNotification(Context context,
			String packageName, String label, boolean autoCancel, boolean openWeb) {
		AppLauncher launcher = new AppLauncher(context);
		String appLabel = launcher.getAppLabel(packageName);
		// appLabel only checks that the package resolves to a label; the text shown is the
		// caller's label.
		if(packageName == null || packageName.length() == 0 || appLabel == null || appLabel.length() == 0) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews cview = new RemoteViews(context.getPackageName(),R.layout. notification_play_last);
		Bitmap icon = launcher.loadActivityIcon(packageName);
		if(icon != null) {
			cview.setImageViewBitmap(R.id.appIcon, icon);
		}
		cview.setTextViewText(R.id.appLabel, label);
		// The text variant hides the appLevel view of the shared layout.
		cview.setViewVisibility(R.id.appLevel, View.GONE);

		Intent intent = new Intent();
		// When openWeb is false, the intent is left without a class or an action.
		if(openWeb) {
			intent.setClass(context.getApplicationContext(), WebActivity.class);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setAction(Intent.ACTION_MAIN);
			// NEW_TASK lets WebActivity start from the notification outside any existing task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		PendingIntent pintent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android12(API31)の場合
			pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		else {
			pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "channel-02";
			// 通知チャンネル名
			CharSequence name = "Channel Name";
			// 通知チャンネルの説明
			String description = "\u901a\u77e5\u30c1\u30e3\u30f3\u30cd\u30eb\u306e\u8aac\u660e";
			// 優先度等その他の詳細
			int importance = NotificationManager.IMPORTANCE_LOW;
			// IDとチャンネル名と重要度を設定します
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setDescription(description);
			// ロック画面での表示
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(false);
			channel.setShowBadge(false);
			// 通知マネージャにチャンネルを作成します
			notificationManager.createNotificationChannel(channel);

			// 通知メッセージ作成
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setSmallIcon(R.drawable.statusbar);
			// The label is also set as the standard content text, alongside the custom view.
			builder.setContentText(label);
			builder.setCustomContentView(cview);
			builder.setContentIntent(pintent);
			Notification notify = builder.build();
			// AutoCancel
			if (autoCancel) {
				// The auto-cancel flag is added to the built notification, so tapping it removes
				// id 2.
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			// Id 2 keeps this notification separate from the shortcut under id 1, so both can be
			// shown together.
			NotificationManagerCompat.from(context).notify(2, notify);
		}
		else {
			Notification notification = new Notification(R.drawable.statusbar, null, System.currentTimeMillis());
			notification.contentView = cview;
			if (autoCancel) {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			notification.contentIntent = pintent;

			// 通知
			notificationManager.notify(2, notification);
		}
	}
}
