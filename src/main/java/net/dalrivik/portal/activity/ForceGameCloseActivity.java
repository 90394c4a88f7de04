/*
 * Runs the forced game close web page and sends the user on to a machine page when they answer.
 * getInput checks only enable_cancel_flag when this app started the screen itself, and also checks
 * app_id and package_name when another caller started it. The JS interface calls ok or cancel, and
 * both end in close. close opens a web page for the chosen machine id and finishes with RESULT_OK.
 * ok also clears the play info first. The back key closes the screen only when the cancel flag
 * passed validation as true.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.ForceGameCloseJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

public class ForceGameCloseActivity extends BaseWebActivity {

	/**
	 * Extras that an outside caller must supply.
	 */
	private static final String[] inExtraKeys = { "app_id", "package_name",
                "enable_cancel_flag" };

	/**
	 * Extras that this app supplies when it opens the screen itself.
	 */
	private static final String[] inExtraKeysForPortal = { "enable_cancel_flag" };

	/** onInputValidateCompleteでインテントから設定 */
	private boolean mEnableCancelFlag;

	/**
	 * Leaves the play info in place, unlike ok, then takes the same route through close.
	 */
	public boolean cancel(int machineId) {

		return close(machineId);
	}

	public boolean close(int machineId) {

		AppLauncher appLauncher = new AppLauncher(this);

		String url = appLauncher.getMachineIdUrl(machineId);

		// The machine page is started before this activity finishes, so the user lands on it and
		// not on whatever was beneath this screen.
		startActivity(makeIntentForWebActivity(url));

		finish(RESULT_OK);
		return true;
	}

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> input = new ArrayList<Tuple>();
		// getCallingPackage is null unless the activity was started for a result, so equals then
		// fails and the longer key set applies.
		String caller = getCallingPackage();

		if (getPackageName().equals(caller)) {
			// in case called by portal
			input.add(new Tuple(getIntent(), inExtraKeysForPortal));
		} else {
			input.add(new Tuple(getIntent(), inExtraKeys));
		}

		return input;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new ForceGameCloseJSInterface(this);
	}

	/**
	 * Null means there are no output values to validate.
	 */
	@Override
	protected List<Tuple> getOutput() {
		return null;
	}

	@Override
	public long getRemainingPlayCount() {
		PlayTimer playTimer = new PlayTimer(getApplicationContext());
		if (playTimer.hasBootTimeStored()) {
			return playTimer.getTotalPlayLeft();
		} else {
			// -1 marks that no boot time has been stored yet, so no remaining play count is known.
			return -1L;
		}
	}

	@Override
	protected String getUrl() {
		// Reads the extra straight from the intent rather than from mEnableCancelFlag. For
		// example, a flag of true and a stored value of 7 give
		// FORCE_GAME_CLOSE_URL?enable_cancel_flag=true&boot_app_id=7.
		boolean enableCancelFlag = this.getIntent().getBooleanExtra(
                "enable_cancel_flag", false);
		int bootAppId = new PortalPrefs(this).getInt(
				"no_display_adjustment_confirm_flag", 0);
		// Resets the stored value to 0 after reading it, so a later page load sends 0 unless
		// something stores a new value.
		new PortalPrefs(this).putInt(
				"no_display_adjustment_confirm_flag", 0);
		return ApiUrls.FORCE_GAME_CLOSE_URL + "?"
				+ "enable_cancel_flag" + "="
				+ enableCancelFlag + "&" + "boot_app_id"
                + "=" + bootAppId;
	}

	@Override
	public boolean isPachislot() {
		// True only when game_div is exactly 1. A missing key reads as 0, which gives false.
		return (1 == new PortalPrefs(getApplicationContext())
				.getInt("game_div", 0));
	}

	public boolean ok(int machineId) {
		clearPlayInfo();
		return close(machineId);
	}

	@Override
	protected boolean onBackKey(KeyEvent event) {
		if (mEnableCancelFlag) {
			finish();
		}
		// Always consumes the key, so when cancelling is disabled the back key does nothing.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		super.onInputValidateComplete(resultCode);
		// 入力エラーなら終了
		if (resultCode != RESULT_OK) {
			// On failed validation the flag keeps its default of false, so the back key stays
			// inert.
			return;
		}
		mEnableCancelFlag = getIntent().getBooleanExtra(
				"enable_cancel_flag", false);

	}

	@Override
	protected void onOutputValidateComplete(int resultCode) {
	}

}
