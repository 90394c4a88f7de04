/*
 * Passes straight through to the portal top web page. Once app_id and package_name validate, it
 * starts the web activity at PORTAL_TOP_URL and finishes with that same intent as its result.
 * getOutput then validates the url extra on that intent.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Tuple;

public class PortalTopActivity extends BasePortalActivity {

	// 開始時にもらうパラメータ
	private static final String[] inExtraKeys = { "app_id", "package_name" };
	// アプリに返す値
	private static final String[] outExtraKeys = { "url", };

	/**
	 * Null until input validates. It is both the started intent and the returned result.
	 */
	Intent mOutputIntent;

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> input = new ArrayList<Tuple>();
		input.add(new Tuple(getIntent(), inExtraKeys));

		return input;
	}

	@Override
	protected List<Tuple> getOutput() {
		List<Tuple> output = new ArrayList<Tuple>();
		output.add(new Tuple(mOutputIntent, outExtraKeys));
		return output;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		// On invalid input nothing starts and the activity is not finished here.
		if (resultCode != RESULT_OK) {
			return;
		}
		mOutputIntent = makeIntentForWebActivity(ApiUrls.PORTAL_TOP_URL);
		startActivity(mOutputIntent);
		// 戻り値を設定
		finish(RESULT_OK, mOutputIntent);
	}

	@Override
	protected void onOutputValidateComplete(int resultCode) {
	}
}
