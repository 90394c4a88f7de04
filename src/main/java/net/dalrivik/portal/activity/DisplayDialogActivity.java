/*
 * Shows a DOS-judgment alert as soon as it is created; pressing the positive button finishes the
 * activity, so the screen lives only as long as the dialog.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalrivik.portal.R;
import net.dalrivik.portal.util.DialogUtil;

/**
 * ポータルアプリ側でダイアログを表示する場合のActivity.
 *
 *
 */
public class DisplayDialogActivity extends Activity {

  /**
   * DOS判定ダイアログ。
   */
  private AlertDialog authLoginDosDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    showAuthLoginDosDialog();
    super.onCreate(savedInstanceState);
  }

  /**
   * DOS判定ダイアログを表示する。
   */
  private void showAuthLoginDosDialog() {
    authLoginDosDialog = DialogUtil.createDialog(this,
      getString(R.string.auth_dos_title), getString(
        R.string.auth_dos_message),
      getString(R.string.button_positive),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // This finish closes the hosting activity itself, not just the dialog.
          finish();
        }
      });
    authLoginDosDialog.show();
  }
}
