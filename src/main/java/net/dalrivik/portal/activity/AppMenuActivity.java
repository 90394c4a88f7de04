/*
 * A play-time menu page whose JavaScript bridge calls selectMenu, close and the getters here. Once
 * input validation reports RESULT_OK, the launching intent, the preference store and a play timer
 * are captured, and the three output flags in play_info are reset to false. Each menu choice
 * starts a sub-activity with a copy of the held intent's extras and a fixed request code.
 * onActivityResult then folds given and charged coins into that intent's "peace" extra and the
 * stored coin status. close writes coin_flag and charged_coin and finishes with RESULT_OK when any
 * output flag is set.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrivik.portal.jsinterface.AppMenuJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.CoinStatus;
import net.dalrivik.portal.model.PlayPoint;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

public class AppMenuActivity extends BaseWebActivity {

	/**
	 * Only names in this map are accepted by selectMenu; the request code sent with each comes
	 * from menuNameReqMap. onActivityResult acts on codes 5, 6 and 7 and has no branch for 4.
	 */
	static private final Map<String,Class<? extends Activity>> menuNameClassMap=new HashMap<String, Class<? extends Activity>>();
	static private final Map<String, Integer> menuNameReqMap=new HashMap<String, Integer>();
	static {
		menuNameClassMap.put("AppConfig", AppConfigActivity.class);
		menuNameClassMap.put("GameClose", GameCloseActivity.class);
		menuNameClassMap.put("ChargeCoin", ChargeCoinActivity.class);
		menuNameClassMap.put("SelectItem", PlayingSelectItemActivity.class);


		menuNameReqMap.put("AppConfig", 4);
		menuNameReqMap.put("GameClose", 5);
		menuNameReqMap.put("ChargeCoin", 6);
		menuNameReqMap.put("SelectItem", 7);
	}

	private static String gameTransactionId = null;

	Intent mInIntent;
	PortalPrefs mAppShared;
	PlayTimer mPlayTime;
	/**
	 * Running sum of charged_coin over every charge return; close writes it back to charged_coin
	 * and uses it to decide coin_flag.
	 */
	int mTotalChargedCoin=0;

	// 剩余游戏次数用完时屏蔽菜单键
	@Override
	protected boolean onMenuKey(KeyEvent e) {
		// With no plays left the menu key is consumed here and never reaches the superclass.
		if (mPlayTime.getTotalPlayLeft() <= 0) return true;
		return super.onMenuKey(e);
	}

	/**
	 * Extras checked on the launching intent through getInput.
	 */
	private static final String[] inExtraKeys={
		"app_id", "package_name",
		"peace",
		"give_peace_flag"
	};

	/**
	 * Flags kept in the play_info preferences: reset on start, checked by output validation, and
	 * any true one makes close finish with RESULT_OK.
	 */
	private static final String[] outExtraKeys={
			"coin_flag",
			"close_flag",
			"config_flag"

	};

	@Override
	public boolean isPachislot() {
		// Only a game_div of exactly 1 counts; a missing key reads as 0 and gives false.
		PortalPrefs prefs = new PortalPrefs(getApplicationContext());
		int gameDiv = prefs.getInt("game_div", 0);
		if (1 == gameDiv) return true;
		else return false;
	}

	@Override
	protected void onInputValidateComplete(int result) {
		super.onInputValidateComplete(result);
        if (result == Activity.RESULT_OK) {
			mInIntent = getIntent();
			mAppShared = new PortalPrefs(this);
			mPlayTime = new PlayTimer(this);

			// The field is static, so when the key is absent the value from an earlier instance
			// stays.
			if(mAppShared.isSet("gametransaction_id"))
				gameTransactionId = mAppShared.getString("gametransaction_id", "");

			// Resetting here keeps flags left from an earlier session from turning this session's
			// close into RESULT_OK.
			for(String key: outExtraKeys)
				mAppShared.putBoolean(key, false);
		}
	}

	@Override
	protected void onOutputValidateComplete(int result) {
		if (result == Activity.RESULT_OK) {
			for(String key: outExtraKeys)
			{
				boolean v =mAppShared.getBoolean(key, false);
				new StringBuilder().append(key).append(" = ").append(v).append(", ");
			}
		}
	}

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> inputTuple = new ArrayList<Tuple>();
		inputTuple.add(new Tuple(getIntent(), inExtraKeys));
		return inputTuple;
	}

	@Override
	protected List<Tuple> getOutput() {
		List<Tuple> outputTuple = new ArrayList<Tuple>();
		// Output is checked against the play_info preferences rather than a result intent.
		outputTuple.add(new Tuple(mAppShared.getSharedPreferences("play_info"), outExtraKeys));
		return outputTuple;
	}

	/**
	 * Adds given_peace to the held intent's peace and clears the give extras, e.g. peace 100 and
	 * given_peace 20 leave peace 120 and give_peace 0.
	 */
	private void doGivePeace() {
		int givePeace = mAppShared.getInt("given_peace", 0);
		int totalPeace
				= mInIntent.getIntExtra("peace", 0)
                + givePeace;
		mInIntent.putExtra("give_peace_flag", false);
		mInIntent.putExtra("give_peace", 0);
		mInIntent.putExtra("peace", totalPeace);
	}


	private void chargeCoin() {
		int gameDiv = mAppShared.getInt("game_div", 0);
		int chargedCoin = mAppShared.getInt("charged_coin", 0);
		mTotalChargedCoin += chargedCoin;
		// For example, with peace 500 and multiplyByFactor returning 150, peace becomes 350; the
		// same raw charge is also applied to the saved coin status.
		int newCoins = mInIntent.getIntExtra("peace", 0) - PlayPoint
				.multiplyByFactor(chargedCoin, gameDiv);
		mInIntent.putExtra("peace", newCoins);
		CoinStatus coinStatus = mAppShared.getPlayInfo();
		coinStatus.applyDelta(chargedCoin, gameDiv);
		mAppShared.savePlayInfo(coinStatus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This runs before the result check, so a canceled ChargeCoin return still folds in the
		// given peace.
		if (requestCode == 6) doGivePeace();

		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == 6) {
				chargeCoin();
			} else if (requestCode == 7) {
				// The item screen's own result code is passed on as this menu's result.
				finish(resultCode);
			} else if (requestCode == 5) {
				close();
			}
		} else if (requestCode == 7) {
			// A canceled item selection keeps the menu open and reloads its page.
			getWebView().reload();
		}
	}

	@Override
	protected boolean onBackKey(KeyEvent e) {
		// The back key is always consumed, even when close refuses to finish.
		close();
		return true;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new AppMenuJSInterface(this);
	}

	@Override
	protected String getUrl() {
		return "file:///android_asset/2-3-3.html";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns -1 when the timer has no boot time stored.
	 */
	public long getRemainingPalyTime() {
		if (mPlayTime.hasBootTimeStored())
			return mPlayTime.getRemainingPlayTime();
		return -1L;
	}

	@Override
	public long getRemainingPlayCount() {
		return mPlayTime.hasBootTimeStored()?mPlayTime.getTotalPlayLeft():-1;
	}

	public boolean getTrialFlag() {
		return mAppShared.getBoolean("trial_flag", false);
	}

	public boolean currentResult() {
		Intent intent = new Intent();
		intent.setClass(this, CurrentResultActivity.class);
		startActivity(intent);
		return true;
	}

	public boolean selectMenu(String aMenuName)
	{
		if(menuNameClassMap.containsKey(aMenuName))
		{
			Intent intent = new Intent();
			// Copying mInIntent passes on the peace values already adjusted by doGivePeace and
			// chargeCoin.
			intent.putExtras(mInIntent);
			intent.setClass(this, menuNameClassMap.get(aMenuName));

			// With no plays left the close screen is started with enable_cancel_flag false; a
			// fresh PlayTimer is read here rather than mPlayTime.
			if(aMenuName.equals("GameClose")
					&& new PlayTimer(AppMenuActivity.this).getTotalPlayLeft() <= 0)
				intent.putExtra("enable_cancel_flag",false);
			startActivityForResult(intent, menuNameReqMap.get(aMenuName));
			return true;
		} else
			return false;
	}

	// 关闭菜单；任一输出标志为真时以RESULT_OK结束
	public boolean close() {
		// With no plays left, closing is refused unless close_flag is set; the method then returns
		// false without finishing.
		if (mPlayTime.getTotalPlayLeft() <= 0 && !mAppShared.getBoolean("close_flag", false))
			return false;
		if (mTotalChargedCoin > 0) {
			mAppShared.putBoolean("coin_flag", true);
			mAppShared.putInt("charged_coin", mTotalChargedCoin);
		} else
			mAppShared.putBoolean("coin_flag", false);

		int resultCode = RESULT_CANCELED;
		for (String key : outExtraKeys)
			if (mAppShared.getBoolean(key, false)) {
				resultCode = RESULT_OK;
				break;
			}
		// finish(RESULT_OK) also runs output validation in BasePortalActivity.
		finish(resultCode);

		return true;
	}
}
