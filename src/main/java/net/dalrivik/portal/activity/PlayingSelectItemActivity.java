/*
 * Item selection screen shown during play, loaded from a bundled HTML asset. It has no input
 * validation. Its JS interface reads the medal count, coin difference, total play count, bonus
 * entries and the force flag, and writes the force flag back. All of these go through mAppShared
 * from the base class. cancel asks the user to confirm: OK finishes the screen and No only closes
 * the dialog. onCreate copies any stored transaction id into the inherited field after the base
 * setup.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.PlayingSelectItemJSInterface;
import net.dalrivik.portal.model.BonusItem;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

public class PlayingSelectItemActivity extends BaseSelectItemActivity {

	@Override
	public void cancel() {
		// Display cancel message to customer.
		itemNoUseDialog = DialogUtil
				.createConfirmDialog(PlayingSelectItemActivity.this, "",
						getString(R.string.msg_alert_dialog_use_cancel),
						getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Only the confirming button leaves the screen. The other listener
								// is empty, so the dialog just closes.
								finish();
							}
						},
						getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						});
		itemNoUseDialog.show();
	}

	public String getBonusEntryList() {
		return BonusItem.toJsonArray(mAppShared.getBonusItems()).toString();
	}

	public int getDiffCoin() {
		// Comes from the CoinStatus that the preferences rebuild from stored play info.
		return mAppShared.getPlayInfo().getDiffCoin();
	}

	public String getForceFlag() {
		// An empty string means no force flag has been stored.
		return mAppShared.getString("forceflag", "");
	}

	@Override
	protected List<Tuple> getInput() {
		// Null skips input validation entirely.
		return null;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new PlayingSelectItemJSInterface(this);
	}

	public int getMedalCount() {
		// Integer.MIN_VALUE marks a medal count that was never stored.
		return mAppShared.getInt("play_medal", Integer.MIN_VALUE);
	}

	@Override
	public String getNegativeButtonString() {
		return getString(R.string.btn_cancel);
	}

	public int getTotalPlayCount() {
		return mAppShared.getPlayInfo().getTotalPlayCount();
	}

	@Override
	public String getUrl() {
		return "file:///android_asset/2-3-3-1-4.html";
	}

	@Override
	public boolean itemFlagOn() {
		Logger.debug("item_flag on");
		// Persists item_flag as true and returns the result of that write, unlike the starting
		// screen, which stores nothing.
		return mAppShared.putBoolean("item_flag", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which is where mAppShared must already exist for this lookup.
		if (mAppShared.isSet("gametransaction_id")) {
			gameTransactionId = mAppShared.getString(
					"gametransaction_id", "");
		}

	}

	@Override
	public boolean onMenuKey(KeyEvent event) {
		Logger.debug(getBonusEntryList());
		Logger.debug("" + getDiffCoin());
		// Returns false after logging, so the menu key still gets its default handling.
		return false;
	}

	public void setForceFlag(String s) {
		mAppShared.putString("forceflag", s);
	}
}
