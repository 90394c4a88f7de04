/*
 * Base for portal screens built around declared input and output checks. onCreate locks portrait
 * mode, validates getInput with ExtraValidator and reports the result to onInputValidateComplete,
 * finishing canceled when it fails. Every finish overload ends in finish(int, Intent), which sets
 * the result and validates getOutput only for RESULT_OK. Key dispatch sends back and menu releases
 * to overridable hooks, and fullScale reapplies content padding on resume when the preference
 * changes.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

import java.util.List;

import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.ContentPaddingHelper;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.ExtraValidator;
import net.dalrivik.portal.util.NotificationHelper;

public abstract class BasePortalActivity extends Activity implements AppCompatCallback {
	Intent mIntent;

	private boolean mFullScale = false;

	protected abstract void onInputValidateComplete(int result);

	protected abstract void onOutputValidateComplete(int result);

	protected abstract List<Tuple> getInput();

	protected abstract List<Tuple> getOutput();

	// 依次校验，遇到第一个不是RESULT_OK的结果即返回
	private int validate(List<Tuple> tupleList) {

		// A null list counts as valid, and tuples with null names or value are skipped; otherwise
		// the first non-OK code from ExtraValidator is returned.
		if (tupleList == null)
			return Activity.RESULT_OK;

		int result = Activity.RESULT_OK;

		for (Tuple tuple : tupleList) {
			if (tuple.names == null)
				continue;
			if (tuple.value == null)
				continue;
			result = ExtraValidator.match(tuple.names, tuple.value);
			if (result != Activity.RESULT_OK)
				break;
		}

		return result;
	}

	protected String clearPlayInfo() {
		PortalPrefs prefs = new PortalPrefs(BasePortalActivity.this);
		// The id is read before the category is cleared, so the returned value is the one that was
		// just removed.
		String currGameTransId = prefs.getGameTransactionId("null");
		prefs.clearCategory("play_info");
		NotificationHelper.cancelFirstNotification(this);
		return currGameTransId;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back and menu are acted on at key release; a hook returning true consumes the event.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (onBackKey(event))
					return true;
				break;
			case KeyEvent.KEYCODE_MENU:
				if (onMenuKey(event))
					return true;
				break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// When the hook returns true, press events for back and menu are swallowed; other keys
			// go to the superclass.
			if (onSpcKeyDown(event)) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					return true;
				case KeyEvent.KEYCODE_MENU:
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	};

	@Override
	@SuppressWarnings("javadoc")
	public void finish() {
		// A plain finish counts as canceled, so no output validation runs.
		finish(RESULT_CANCELED);
	};

	public void finish(int resultCode) {
		finish(resultCode, null);
	}

	public void finish(int resultCode, Intent data) {
		setResult(resultCode, data);
		// The validation result only goes to the callback; the result code already set stays
		// unchanged.
		if (resultCode == RESULT_OK)
			onOutputValidateComplete(validate(getOutput()));
		super.finish();
	};

	protected void fullScale() {
		boolean full = new PortalPrefs(this).getBoolean("full_scale", false);
		// Padding is reapplied only when the preference differs from the last seen value; since
		// mFullScale starts false, a true preference takes effect on the first resume.
		if (mFullScale != full)
			ContentPaddingHelper.applyPaddingAndRun(full, this, new Runnable() {
				@Override
				public void run() {
				}
			});
		mFullScale = full;
	}

	public Intent makeIntentForWebActivity(String url) {
		Intent i = new Intent();
		i.setClass(this, WebActivity.class);
		// NEW_TASK with CLEAR_TOP and SINGLE_TOP lets an existing WebActivity receive the url
		// instead of a second copy being stacked.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.putExtra("url", url);
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean onBackKey(KeyEvent e) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		mIntent = getIntent();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		int result = validate(getInput());
		// On failure the callback still receives the non-OK code before the activity finishes
		// canceled; DialogUtil.initActivity runs only on success.
		if (result != Activity.RESULT_OK) {
			onInputValidateComplete(result);
			finish(RESULT_CANCELED);
			return;
		} else {
			DialogUtil.initActivity(this);
			onInputValidateComplete(result);
		}
	}

	protected boolean onMenuKey(KeyEvent e) {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fullScale();
	}

	protected boolean onSpcKeyDown(KeyEvent e) {
		return false;
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
	}

	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		return null;
	}
}
