/*
 * A page shown for the last played game, letting its JavaScript bridge either close or resume that
 * game. Input validation checks intent extras and keys in the play_info preferences; only on
 * RESULT_OK are the launcher, preferences and timer created for the other methods. gameClose and
 * gameResume relaunch the last app with different flags, fall back to the forced close screen when
 * no activity can handle the launch, and always finish with RESULT_OK. With getOutput returning
 * null, that finish passes output validation.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.AppUnmatchJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.BonusItem;
import net.dalrivik.portal.model.CoinStatus;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

public class AppUnmatchActivity extends BaseWebActivity {
	private static final String[] inExtraKeys = {
		"app_id",
		"package_name"
	};
	/**
	 * Keys in the play_info preferences that are checked by ExtraValidator together with the
	 * intent extras.
	 */
	private static final String[] inExtraKeysForShared={
		"diff_coin",
		"coin",
		"invest_coin",
		"diff_peace",
		"total_play_count",
		"bonus_name_",
	};
	private AppLauncher mAppManager;
	private PlayTimer mPlayTime;
	private PortalPrefs mAppShared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int result) {
        super.onInputValidateComplete(result);
        // The fields below stay null when validation fails, so the bridge methods depend on this
        // having succeeded.
        if (result != Activity.RESULT_OK) return;
		mAppManager = new AppLauncher(this);
		mAppShared = new PortalPrefs(this);
		mPlayTime = new PlayTimer(this);
	}

	@Override
	protected void onOutputValidateComplete(int result) {
    }

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> inputTuple = new ArrayList<Tuple>();
		inputTuple.add(new Tuple(getIntent(), inExtraKeys));
		inputTuple.add(new Tuple(
				new PortalPrefs(this).getSharedPreferences("play_info"),
				inExtraKeysForShared));
		return inputTuple;
	}

	@Override
	protected List<Tuple> getOutput() {
    	// A null list makes validate return RESULT_OK, so finishing with RESULT_OK never fails
    	// output checks.
    	return null;
    }

	@Override
	public boolean isPachislot() {
		return 1 == mAppShared.getInt("game_div", 0);
	}

	@Override
	protected JSInterface getJSInterface() {
		return new AppUnmatchJSInterface(this);
	}

	@Override
	protected String getUrl() {
		return "file:///android_asset/2-3-3-1-2.html";
	}

	// 结束上次的游戏；无法启动时转到强制关闭画面
	public void gameClose() {
		String packageName = mAppManager.getLastPlayAppPackage();
		int appId = mAppManager.getLastPlayAppId();
		try {
			// The only difference from gameResume is the fourth argument, true here and false
			// there.
			mAppManager.launchApp(appId, packageName, false, true, null);
		} catch (ActivityNotFoundException e) {
			// The fallback copies this screen's extras and disables cancelling on the forced close
			// screen.
			Intent intent = new Intent(new Intent(this, ForceGameCloseActivity.class));
			intent.putExtras(getIntent());
			intent.putExtra("enable_cancel_flag",false);
			startActivity(intent);
		}

		// Reached after both a successful launch and the fallback.
		finish(Activity.RESULT_OK);
	}

	public void gameResume() {
		String packageName = mAppManager.getLastPlayAppPackage();
		int appId = mAppManager.getLastPlayAppId();

		try {
			mAppManager.launchApp(appId, packageName, false, false, null);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(new Intent(this, ForceGameCloseActivity.class));
			intent.putExtras(getIntent());
			intent.putExtra("enable_cancel_flag",false);
			startActivity(intent);
		}
		finish(Activity.RESULT_OK);
	}

	public String getPlayEntry() {
		CoinStatus coinStatus = mAppShared.getPlayInfo();
		// Returns an empty string when no coin status is stored.
		return coinStatus != null ? coinStatus.toJson().toString() : "";
	}

	@Override
	public String getAppName() {
		return new AppLauncher(this).getLastPlayAppName();
	}

	@Override
	public long getRemainingPlayCount() {
		// Returns -1 when no boot time is stored.
		return mPlayTime.hasBootTimeStored()?mPlayTime.getTotalPlayLeft():-1;
	}

	public String getBonusEntryList() {
		return BonusItem.toJsonArray(mAppShared.getBonusItems()).toString();
	}
}
