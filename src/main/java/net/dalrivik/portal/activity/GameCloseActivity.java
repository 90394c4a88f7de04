/*
 * Shows the game close confirmation that a running game asks for, and reports the user's choice
 * back through the shared play_info preferences. Input comes from two places: the launching
 * intent's extras and the total_play_left value in the play_info preferences. The output
 * close_flag is validated in those same preferences. mAppShared is assigned only in
 * onInputValidateComplete, and the getters called from the JS interface read from it. gameClose
 * stores true and finishes with RESULT_OK. cancel, the back key and a rejected confirmation store
 * false and finish with RESULT_CANCELED. A result of 5 for request 11 also leads to gameClose.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.GameCloseJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.BonusItem;
import net.dalrivik.portal.model.CoinStatus;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.Logger;

public class GameCloseActivity extends BaseWebActivity {

	// in: 直前に起動したゲームアプリからのデータ
	private static final String[] inExtraKeys = { "app_id", "package_name",
                "enable_cancel_flag" },
			// in: プレイ時にポータルアプリがアプリから受け取ったデータ
			inExtraKeysForShared = { "total_play_left", };

	// out: 直前に起動したゲームアプリへの返却データ
	private static final String[] outExtraKeys = { "close_flag", };

	/**
	 * Static, so it outlives a single screen. If gametransaction_id is not stored, the value from
	 * an earlier instance stays.
	 */
	private static String gameTransactionId = null;

	/**
	 * Assigned only in onInputValidateComplete. Every method that uses it depends on that having
	 * run.
	 */
	private PortalPrefs mAppShared;

	/** onInputValidateCompleteでインテントから設定 */
	private boolean mEnableCancelFlag;

	public void cancel() {
		// The caller reads close_flag from play_info, so it is written before finishing.
		mAppShared.putBoolean("close_flag", false);
		finish(RESULT_CANCELED);
	}

	public void gameClose() {
		Logger.debug("gameClose");
		mAppShared.putBoolean("close_flag", true);
		finish(RESULT_OK);
	}

	@Override
	public String getAppName() {
		return (new AppLauncher(this)).getLastPlayAppName();
	}

	public String getBonusEntryList() {
		return BonusItem.toJsonArray(mAppShared.getBonusItems()).toString();
	}

	public boolean getEnableCancelFlag() {
		return mEnableCancelFlag;
	}

	public String getGameTransactionId() {
		return gameTransactionId;
	}

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> input = new ArrayList<Tuple>();

		input.add(new Tuple(getIntent(), inExtraKeys));
		input.add(new Tuple(new PortalPrefs(this)
				.getSharedPreferences("play_info"),
				inExtraKeysForShared));

		return input;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new GameCloseJSInterface(this);
	}

	public int getMedalCount() {
		// Integer.MIN_VALUE tells the page that no medal count is stored.
		return mAppShared.getInt("play_medal", Integer.MIN_VALUE);
	}

	@Override
	protected List<Tuple> getOutput() {
		List<Tuple> output = new ArrayList<Tuple>();

		output.add(new Tuple(mAppShared
				.getSharedPreferences("play_info"),
				outExtraKeys));
		return output;
	}

	public String getPlayEntry() {
		CoinStatus result = mAppShared.getPlayInfo();
		if (result != null) {
			return result.toJson().toString();
		} else {
			// An empty string tells the page that no play info is stored.
			return "";
		}
	}

	@Override
	public long getRemainingPlayCount() {
		PlayTimer playTimer = new PlayTimer(this);
		if (playTimer.hasBootTimeStored()) {
			return playTimer.getTotalPlayLeft();
		} else {
			return -1L;
		}
	}

	@Override
	protected String getUrl() {
		// Trial and early flags both set give the early page. Trial alone gives the 2-3-3-1-1-2
		// page. No trial flag gives 2-3-3-1-1, and early_flag is then ignored.
		if (mAppShared.getBoolean("trial_flag", false)) {
			if (mAppShared.getBoolean("early_flag", false)) {
				return "file:///android_asset/2-3-3-1-1-2_early.html";
			}
			return "file:///android_asset/2-3-3-1-1-2.html";
		}
		return "file:///android_asset/2-3-3-1-1.html";
	}

	@Override
	public void goTo(String page) {
        // page is appended to the base URL as given. clear_view is passed to the web activity with
        // the intent.
        Intent intent = makeIntentForWebActivity(ApiUrls.baseUrl + page);
		intent.putExtra("clear_view", true);
		startActivity(intent);
	}

	@Override
	public boolean isPachislot() {
		return (1 == mAppShared.getInt("game_div", 0));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("onActivityResult:requestCode:" + requestCode
				+ ",resultCode:" + resultCode);
		// Only the pair of request 11 and result 5 closes the game. Any other result leaves this
		// screen open.
		if (requestCode == 11) {
			Logger.debug("onActivityResult");
			if (resultCode == 5) {
				Logger.debug("PortalConstants.REQ_GAME_CLOSE");
				gameClose();
			}
		}
	}

	@Override
	protected boolean onBackKey(KeyEvent event) {
		// Back behaves exactly like the cancel button and always consumes the key.
		cancel();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		// Created before the superclass handling runs, so whatever that handling reaches already
		// sees the preferences.
		mAppShared = new PortalPrefs(this);

		super.onInputValidateComplete(resultCode);
		// Runs before the resultCode check, so the stored transaction id is picked up even when
		// validation fails.
		if (mAppShared.isSet("gametransaction_id")) {
			gameTransactionId = mAppShared.getString(
					"gametransaction_id", "");
		}

		// 入力エラーなら終了
		if (resultCode != RESULT_OK) {
			return;
		}

		mEnableCancelFlag = getIntent().getBooleanExtra(
				"enable_cancel_flag", false);

	}

	@Override
	protected void onOutputValidateComplete(int resultCode) {
	}
}
