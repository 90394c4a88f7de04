/*
 * Lets the user turn SD card use on or off, saving the choice as sd_card_flag in the private
 * sd_status_pref preferences. Toggling the switch saves nothing; tapping the title applies the
 * switch's state. Enabling while getSdCardStatus is 0 first requests storage access through
 * snwExternalStorageManager, and onActivityResult sets the flag once a permitted URI exists. In
 * other states the flag is set directly. Disabling asks for confirmation only when the status is
 * 2. The close button opens the settings detail web page.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.SdCardHelper;

/**
 *  SDカードの使用許可を選択する画面クラス.
 *
 *
 */
public class ExternalStorageOptionActivity extends Activity {

  /**
   * オプションの Enable ボタン
   */
  private SwitchCompat optionEnableButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.external_storage_option);

    View view = findViewById(R.id.root);
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
      // Pads the top by the status bar and the bottom by the navigation bar so content clears the
      // system bars. The insets are returned unconsumed so child views still receive them.
      v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
      return windowInsets;
    });

    setView();
  }

  /**
   * 画面の設定.
   */
  private void setView() {
    ImageView closeButton = (ImageView) findViewById(R.id.external_storage_option_close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Closing replaces this screen with the settings detail page rather than simply returning
        // to the previous screen.
        String url = ApiUrls.baseUrl + "/page/contents/setting/detail";
        Intent intent = makeIntentForWebActivity(url);
        startActivity(intent);
        finish();
      }
    });
    boolean storageFlag = getStorageFlag();
    optionEnableButton = (SwitchCompat) findViewById(R.id.external_storage_option_enable_switch_button);
    // The switch starts from the stored flag, which is false when it was never saved.
    optionEnableButton.setChecked(storageFlag);
    optionEnableButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    TextView storageOptionTitle = (TextView) findViewById(R.id.external_storage_option_title);
    storageOptionTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (optionEnableButton.isChecked()) {
          int sdCardStatus = getSdCardStatus();
          // Status 0 only starts the access request; the flag is saved and the screen closed later
          // in onActivityResult, and only if access is granted.
          if (sdCardStatus == 0) {
            // SDカードアクセス許可取得ダイアログ
            requestSdCardAccessPermission();
          } else {
            setStorageFlag(true);
            finish();
          }
        } else {
          // Only status 2 gets a confirmation; choosing cancel keeps the screen open and leaves
          // the flag unchanged.
          if (getSdCardStatus() == 2) {
            // 確認ダイアログ表示
            DialogUtil.showConfirmDialog(ExternalStorageOptionActivity.this, getResources().getString(R.string.sd_option_title),
              getResources().getString(R.string.sd_option_disable_confirm),
              getResources().getString(R.string.button_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  setStorageFlag(false);
                  dialog.dismiss();
                  finish();
                }
              },
              getResources().getString(R.string.button_cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          } else {
            setStorageFlag(false);
            finish();
          }
        }
      }
    });
  }

  /**
   * SDカードのステータスを取得.
   */
  public int getSdCardStatus() {
    return SdCardHelper.getSdCardStatus(this);
  }

  /**
   * 引数の Url をもとに WebActivity の Intent を作成.
   *
   * @param url 遷移先の Url
   * @return Intent WebActivity の Intent
   */
  public Intent makeIntentForWebActivity(String url) {
    Intent intent = new Intent();
    intent.setClass(this, WebActivity.class);
    // With NEW_TASK, CLEAR_TOP and SINGLE_TOP, an existing WebActivity in the task has the
    // activities above it cleared and receives this intent, instead of a second instance being
    // stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.putExtra("url", url);
    return intent;
  }

  /**
   * SDカードへのアクセス許可を要求する.
   */
  public void requestSdCardAccessPermission() {
    // The manager is initialized with this activity before the request, because the grant comes
    // back through this activity's onActivityResult.
    snwExternalStorageManager.Initialize(this);
    snwExternalStorageManager.requestExternalStorageAccess(new snwExternalStorageManager.ICancelCallback() {
      @Override
      public void onCancel() {
        // ダイアログ表示
        DialogUtil.showAlertDialog(ExternalStorageOptionActivity.this, getResources().getString(R.string.sd_option_title),
          getResources().getString(R.string.sd_option_access_cancelled),
          getResources().getString(R.string.button_ok),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
        });
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both RESULT_OK and acceptance by snwExternalStorageManager (a permitted tree now stored; a
    // folder that is not a card root leaves its retry dialog up) are required. Every other result
    // falls through to super.
    if (resultCode == RESULT_OK && snwExternalStorageManager.onActivityResult(requestCode, resultCode, data)
        && snwExternalStorageManager.getPermittedUri() != null) {
      setStorageFlag(true);
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * SD カード使用フラグの取得.
   */
  public boolean getStorageFlag() {
    Logger.debug("WebJSInterfacegetStorageFlag: CALLED");
    SharedPreferences pref = getSharedPreferences("sd_status_pref", MODE_PRIVATE);
    return pref.getBoolean("sd_card_flag", false);
  }

  /**
   * SD カード使用フラグのセット.
   *
   * @param value on:true, off:false
   */
  public boolean setStorageFlag(boolean value) {
    SharedPreferences pref = getSharedPreferences("sd_status_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("sd_card_flag", value);
    // commit writes synchronously and returns whether the write succeeded; the callers in this
    // class ignore that result and finish right away.
    return editor.commit();
  }
}
