/*
 * Runs a settings screen that shows a bundled HTML page through BaseWebActivity and gives it an
 * AppConfigJSInterface bound to this activity. The activity reads twelve settings out of
 * PortalPrefs as JSON in getConfig and writes them back in saveConfig. getInput and getOutput
 * supply Tuple lists built from the launching intent and from two preference sets. mAppShared is
 * only created in onInputValidateComplete, so getConfig, saveConfig and isTablet need that to have
 * run first.
 */
package net.dalrivik.portal.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.jsinterface.AppConfigJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigActivity extends BaseWebActivity {

	/**
	 * These intent extras are checked only when another package starts this activity.
	 */
	private static final String[] inputKeys = { "app_id", "package_name" };
	private static final String[] outputKeys = { "app_sound", "bonus_auto", "pay_vib", "push_order",
			"reel_speed", "reel_blur", "sub_reel", "wait_cut", "full_scale", "case_sound", "push_vib", "handle_auto" };

	/**
	 * This is null until onInputValidateComplete runs.
	 */
	private PortalPrefs mAppShared;

	/**
	 * An absent key leaves the stored value as it is. A present key that is not a boolean is also
	 * skipped, because the JSONException is swallowed.
	 */
	private void setBoolean(JSONObject json, String key) {
		if (json.has(key)) {
			try {
				mAppShared.putBoolean(key, json.getBoolean(key));
			} catch (JSONException e) {
			}
		}
	}

	private void setInt(JSONObject json, String key) {
		if (json.has(key)) {
			try {
				mAppShared.putInt(key, json.getInt(key));
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Settings that were never stored come out as false, or as 0 for the two ints. If the JSON
	 * cannot be built, the method returns an empty string.
	 */
	public String getConfig() {

		JSONObject json = new JSONObject();
		try {
			json.put("app_sound", mAppShared.getBoolean("app_sound", false));
			json.put("full_scale", mAppShared.getBoolean("full_scale", false));
			json.put("bonus_auto", mAppShared.getBoolean("bonus_auto", false));
			json.put("pay_vib", mAppShared.getBoolean("pay_vib", false));
			json.put("push_order", mAppShared.getInt("push_order", 0));
			json.put("reel_speed", mAppShared.getInt("reel_speed", 0));
			json.put("reel_blur", mAppShared.getBoolean("reel_blur", false));
			json.put("sub_reel", mAppShared.getBoolean("sub_reel", false));
			json.put("wait_cut", mAppShared.getBoolean("wait_cut", false));
			json.put("case_sound", mAppShared.getBoolean("case_sound", false));
			json.put("push_vib", mAppShared.getBoolean("push_vib", false));
			json.put("handle_auto", mAppShared.getBoolean("handle_auto", false));
			
			return json.toString();

		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	protected List<Tuple> getInput() {

		// No input to validate when started from this app itself
		final String caller = getCallingPackage();
		// getCallingPackage gives null when the activity was not started for a result.
		// equals(null) is false, so the input tuple is still built in that case.
		if (getPackageName().equals(caller))
			return null;

		final List<Tuple> tuples = new ArrayList<Tuple>();

		final Tuple tuple = new Tuple(getIntent(), inputKeys);

		tuples.add(tuple);

		return tuples;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new AppConfigJSInterface(this);
	}

	@Override
	protected List<Tuple> getOutput() {

		final List<Tuple> tuples = new ArrayList<Tuple>();
		// config_flag is kept with the play info, the settings in the config prefs.
		tuples.add(new Tuple(mAppShared.getSharedPreferences("play_info"), new String[] { "config_flag" }));

		Tuple tuple = new Tuple(mAppShared.getSharedPreferences("config"), outputKeys);
		tuples.add(tuple);

		return tuples;
	}

	@Override
	protected String getUrl() {
		return "file:///android_asset/6-2-3-1.html";
	}

	@Override
	public void goTo(String tag) {
		loadUrl(ApiUrls.baseUrl + tag);
	}

	public boolean isTablet() {
		return mAppShared.getBoolean("tablet", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int result) {
		// The prefs are created before the base handling so that they already exist for anything
		// it triggers.
		mAppShared = new PortalPrefs(this);
		super.onInputValidateComplete(result);
	}

	@Override
	protected void onOutputValidateComplete(int result) {

	}

	public boolean saveConfig(String config) {

		try {
			JSONObject json = new JSONObject(config);
			// The flag is set only after the text parses. Malformed text throws at the parse, so
			// the flag is untouched and the activity finishes with RESULT_CANCELED. Keys that fail
			// one by one do not cancel the save.
			mAppShared.putBoolean("config_flag", true);

			setBoolean(json, "app_sound");
			setBoolean(json, "full_scale");
			setBoolean(json, "bonus_auto");
			setBoolean(json, "pay_vib");
			setInt(json, "push_order");
			setInt(json, "reel_speed");
			setBoolean(json, "reel_blur");
			setBoolean(json, "sub_reel");
			setBoolean(json, "wait_cut");
			setBoolean(json, "case_sound");
			setBoolean(json, "push_vib");
			setBoolean(json, "handle_auto");

			finish(RESULT_OK);
			return true;
		} catch (JSONException e) {
			finish(RESULT_CANCELED);
			return false;
		}
	}
}
