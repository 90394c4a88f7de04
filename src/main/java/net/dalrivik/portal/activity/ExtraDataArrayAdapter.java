/*
 * Renders each ExtraDataFile as a list row showing an app icon, its label and its total size, plus
 * the downloaded size and a stop control while its state is 1. The icon is loaded through
 * AppLauncher, using the file name as a package name, with a rewritten name when that package is
 * not installed. Each row's click hands its item to the listener from setOnItemClickListener, so
 * that listener must be set before rows can be tapped.
 */
package net.dalrivik.portal.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.R;

import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.ExtraDataFile;

/**
 * 追加データをリストに表示するアダプター.
 *
 *
 */
public class ExtraDataArrayAdapter extends ArrayAdapter<ExtraDataFile> {

  /** AppManager. */
  private AppLauncher appManager;

  /** LayoutInflater. */
  private LayoutInflater inflater;

  /** TextView ID. */
  private int textViewResourceId;

  /** OnItemClickListener. */
  private OnItemClickListener onItemClickListener;

  /**
   * OnItemClickListener.
   */
  public interface OnItemClickListener {

    /**
     * OnItemClick.
     *
     * @param extraDataFile ExtraDataFile
     */
    void onItemClick(ExtraDataFile extraDataFile);
  }

  /**
   * コンストラクタ.
   *
   * @param context Context
   * @param textViewResourceId TextView ID
   */
  public ExtraDataArrayAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    this.appManager = new AppLauncher(context);
    this.textViewResourceId = textViewResourceId;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Recycled rows keep their old contents, so every visibility and text below is set on every
      // bind to clear values left from an earlier item.
      convertView = inflater.inflate(textViewResourceId, null);
    }
    final ExtraDataFile extraData = getItem(position);

    // アイコンの設定
    Bitmap bitmap = null;
    String packageName = extraData.getFileName();

    try {
      PackageManager pm = convertView.getContext().getPackageManager();
      pm.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // When no installed app has that package name, "gp" is inserted after the second segment.
      // The limit of 3 keeps everything after the second dot together, so "a.b.c.d" becomes
      // "a.b.gp.c.d".
      String name[] = packageName.split("\\.", 3);
      packageName = name[0] + "." + name[1] + ".gp." + name[2];
    }

    // The icon is loaded for whichever name resulted; the rewritten name is not checked against
    // installed packages.
    bitmap = appManager.loadActivityIcon(packageName);

    ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
    icon.setImageBitmap(bitmap);
    int extraDataState = extraData.getState(); // ダウンロード状況
    // ダウンロードボタン
    convertView.findViewById(net.dalrivik.portal.R.id.download_button).setVisibility(View.VISIBLE);
    // 動画マーク
    convertView.findViewById(net.dalrivik.portal.R.id.movie_button).setVisibility(View.GONE);
    // 停止ボタン
    convertView.findViewById(net.dalrivik.portal.R.id.download_stop_button).setVisibility(extraDataState == 1 ? View.VISIBLE : View.GONE);
    // ダウンロード中マーク
    convertView.findViewById(net.dalrivik.portal.R.id.downloading_button).setVisibility(extraDataState == 1 ? View.VISIBLE : View.GONE);

    // 追加データ名を表示
    TextView titleView = (TextView) convertView
      .findViewById(R.id.title);
    titleView.setText(extraData.getLabel());
    // 追加データのサイズを表示
    TextView sizeView = (TextView) convertView.findViewById(net.dalrivik.portal.R.id.size);
    // Bytes are divided by 1024 * 1024 = 1,048,576, so the label counts mebibytes while showing
    // "MB".
    sizeView.setText(extraData.getSize() / (1024 * 1024) + "MB");
    // 現在の DL サイズを表示
    if (extraData.getState() == 1) {
      // The progress view is shown only during download (state 1) and uses the same mebibyte
      // division as the total size.
      convertView.findViewById(net.dalrivik.portal.R.id.current_size).setVisibility(View.VISIBLE);
      TextView progressView = (TextView) convertView.findViewById(net.dalrivik.portal.R.id.current_size);
      progressView.setText(extraData.getProgress() / (1024 * 1024) + "MB");
    } else {
      convertView.findViewById(net.dalrivik.portal.R.id.current_size).setVisibility(View.GONE);
    }

    // A new listener is attached on each bind and captures this position's item, so a recycled row
    // reports the item it currently shows.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onItemClickListener.onItemClick(extraData);
      }
    });

    return convertView;
  }

  /**
   * @param onItemClickListener OnItemClickListener
   */
  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }
}
