/*
 * Runs a bundled local HTML page that turns a budget passed in as intent extras into coins, and
 * reports the result through shared preferences. The base class first validates the extras named
 * by getInput. onInputValidateComplete then builds mPeace and mAppShared, and stores given_peace.
 * The methods the page calls, such as getPeace, getPeaceList, peaceToCoin and chargeCoin, read
 * that state, so they need validation to have passed first. Leaving through cancel or a successful
 * chargeCoin writes coin_flag and charged_coin before finishing. getOutput pairs all three result
 * keys with the play_info preferences.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.ChargeCoinJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.Budget;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.DialogUtil;

/**
 * 景品交換用のWebActivityクラス。
 *
 *
 */
public class ChargeCoinActivity extends BaseWebActivity {
  /**
   * Extras handed to input validation; give_peace is read only when give_peace_flag is true.
   */
  private static final String[] inExtraKeys = new String[] { "app_id",
      "package_name", "peace", "give_peace_flag", "give_peace" };

  /**
   * coin_flag and charged_coin are written by cancel and chargeCoin, and given_peace by
   * onInputValidateComplete.
   */
  private static final String[] outExtraKeys = new String[] { "coin_flag",
      "charged_coin", "given_peace" };

  WebView webView;
  Handler handler = new Handler();
  PortalPrefs mAppShared;
  Budget mPeace;
  Boolean mGivePeaceFlag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onOutputValidateComplete(int result) {
  }

  @Override
  protected List<Tuple> getOutput() {
    List<Tuple> list = new ArrayList<Tuple>();
    PortalPrefs shared = new PortalPrefs(this);
    list.add(new Tuple(shared.getSharedPreferences("play_info"), outExtraKeys));
    return list;
  }

  @Override
  protected String getUrl() {
    return "file:///android_asset/2-3-3-1.html";
  }

  @Override
  protected void onInputValidateComplete(int result) {
    super.onInputValidateComplete(result);
    // When validation fails, mAppShared and mPeace are not built, so the page-facing getters have
    // no state to read.
    if (result != Activity.RESULT_OK) {
      return;
    }
    mAppShared = new PortalPrefs(this);

    Intent intent = getIntent();
    // A missing peace extra gives -1. With the flag false, any give_peace extra is ignored: for
    // example, flag false and give_peace 50 gives Budget(peace, 0).
    mGivePeaceFlag = intent.getBooleanExtra("give_peace_flag", false);
    int peace = intent.getIntExtra("peace", -1);
    int givePeace;
    if (mGivePeaceFlag) {
      givePeace = intent.getIntExtra("give_peace", 0);
    } else {
      givePeace = 0;
    }
    // Stored at input time, so given_peace is present even if the user later cancels.
    mAppShared.putInt("given_peace", givePeace);
    mPeace = new Budget(peace, givePeace);
  }

  @Override
  protected List<Tuple> getInput() {
    ArrayList<Tuple> list = new ArrayList<Tuple>();
    list.add(new Tuple(getIntent(), inExtraKeys));
    return list;
  }

  @Override
  protected JSInterface getJSInterface() {
    return new ChargeCoinJSInterface(this);
  }

  public void dialog(String message) {
    DialogUtil.showAlertDialog(this, getString(R.string.charge_coin_dialog_title), message,
      getString(R.string.button_ok),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
  }

  public void cancel() {
    // coin_flag copies whether a bonus was granted instead of being forced to false, while
    // charged_coin is reset to 0.
    mAppShared.putBoolean("coin_flag", mGivePeaceFlag);
    mAppShared.putInt("charged_coin", 0);
    finish(Activity.RESULT_CANCELED);
  }

  public int getPeaceRatio() {
    // game_div defaults to 0 when it was never stored; isPachislot treats the value 1 as
    // pachislot.
    return Budget.levelMultiplier(mAppShared.getInt("game_div", 0));
  }

  @Override
  public boolean isPachislot() {
    return 1 == mAppShared.getInt("game_div", 0);
  }

  public int getGivePeace() {
    return mPeace.getBonus();
  }

  public int getPeace() {
    return mPeace.getSum();
  }

  public List<Integer> getPeaceList() {
    List<Integer> peaceList = mPeace.listUpToSum();
    // With nothing to choose, an alert is shown whose OK button runs cancel and ends the activity;
    // the empty list is still returned to the page.
    if (peaceList.size() == 0) {
      DialogUtil.showAlertDialog(this, R.string.charge_coin_no_peace_title,
        R.string.charge_coin_no_peace_message,
        R.string.button_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            cancel();
          }
        });
    }
    return peaceList;
  }

  public int peaceToCoin(int peace) {
    return Budget.scaled(peace, mAppShared.getInt("game_div", 0));
  }

  public boolean chargeCoin(int peace) {
    // Only amounts accepted by fitsWithin are stored. Conversion uses the same scaling as
    // peaceToCoin, so the figure the page previews equals the stored charged_coin. A rejected
    // amount writes nothing and leaves the screen open.
    if (mPeace.fitsWithin(peace)) {
      int coin = Budget.scaled(peace, mAppShared.getInt("game_div", 0));
      mAppShared.putBoolean("coin_flag", true);
      mAppShared.putInt("charged_coin", coin);
      finish(RESULT_OK);
    }
    return false;
  }

  @Override
  protected boolean onBackKey(KeyEvent event) {
    // The back key is consumed and handled the same way as an explicit cancel.
    cancel();
    return true;
  };
}
