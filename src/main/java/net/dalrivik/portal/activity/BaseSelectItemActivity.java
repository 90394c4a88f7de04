/*
 * Base for item-selection web screens. onCreate builds one JSON item from the index, name and
 * count stored in the preferences, and getAppItemList returns it to the page. The back key is
 * routed to the subclass's cancel, goTo opens WebActivity on a server path with clear_view set,
 * and playGame finishes with RESULT_OK. A wait dialog shown by a subclass is dismissed when the
 * screen pauses.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.BonusItem;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.Logger;

import org.json.JSONObject;

public abstract class BaseSelectItemActivity extends BaseWebActivity {
		/**
		 * Static, so the value is shared by every instance; getGameTransactionId returns null
		 * until some subclass assigns it.
		 */
		protected static String gameTransactionId;
		protected AlertDialog itemNoUseDialog;
		protected ProgressDialog waitProgressDialog;
		protected PortalPrefs mAppShared;
		protected JSONObject itemList;
		protected boolean occupiedItemUseDDialog = false;
		protected String errorCode = null;

		protected void initErrors() {
			errorCode = null;
		}

		public ProgressDialog createWaitProgressDialog(Context context) {
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			return progressDialog;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mAppShared = new PortalPrefs(
					getApplicationContext());
			// The item the game app stored in the play info (index, name, count) for the page.
			itemList = new BonusItem(mAppShared.getInt("index", 0), mAppShared.getString("name", ""),
					mAppShared.getInt("count", 0)).toJson();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed on press and handed to the subclass's cancel.
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				cancel();
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		@Override
		protected void onOutputValidateComplete(int result) {
		}

		@Override
		public void onPause() {
			super.onPause();
			// Dismissing on pause keeps the dialog from outliving the visible activity.
			if (waitProgressDialog != null && waitProgressDialog.isShowing())
				waitProgressDialog.dismiss();
		}

		public abstract void cancel();

		public String getAppItemList() {
			return itemList.toString();
		}

		public String getGameTransactionId() {
			return gameTransactionId;
		}



		@Override
		protected List<Tuple> getOutput() {
			// A null output list makes playGame's RESULT_OK finish pass output validation.
			return null;
		}

		public abstract boolean itemFlagOn();

		@Override
		public void goTo(final String aUrl) {
			// aUrl is appended to the base URL as given, so it must carry any leading separator
			// itself.
			Intent intentSelectItem = makeIntentForWebActivity(ApiUrls.baseUrl + aUrl);
			intentSelectItem.putExtra("clear_view",true);
			startActivity(intentSelectItem);
		}

		public void playGame() {
			Logger.log("playGame");
			finish(Activity.RESULT_OK);
		}

		public abstract String getNegativeButtonString();
}
