/*
 * Web page for picking a friend at SELECT_FRIEND_URL, with no input or output validation. finish()
 * is overridden to report RESULT_OK, so any plain finish, including one from the JS interface,
 * counts as success. The back key and cancelGame report RESULT_CANCELED instead. When output
 * validation completes, the intent's game_transaction_id is copied into a static field.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.SelectFriendJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

public class SelectFriendActivity extends BaseWebActivity {

	/**
	 * Static, so its value is shared by every instance.
	 */
	private static String gameTransactionId = null;

	// 開始時にもらうパラメータ
	private static final String[] inExtraKeys = {};

	// アプリに返す値
	private static final String[] outExtraKeys = {};

	private PortalPrefs mAppShared;

	public void cancelGame() {
		finish(RESULT_CANCELED);
	}

	@Override
	public void finish() {
		finish(RESULT_OK);
	}

	@Override
	protected List<Tuple> getInput() {
		return null;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new SelectFriendJSInterface(this);
	}

	@Override
	protected List<Tuple> getOutput() {
		return null;
	}

	@Override
	protected String getUrl() {
		return ApiUrls.SELECT_FRIEND_URL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		// Created before the superclass handling so that handling sees the preferences.
		mAppShared = new PortalPrefs(this);
		super.onInputValidateComplete(resultCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			cancelGame();
			// Consumes back here, so the superclass never sees it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onOutputValidateComplete(int resultCode) {
		gameTransactionId = getIntent().getStringExtra(
				"game_transaction_id");
	}
}
