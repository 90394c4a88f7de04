/*
 * Opens the event web page for the last-played app and then closes itself. After validation it
 * builds the URL from appEventUrl plus the stored last_play_app_id and starts the web activity
 * with clear_view set.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;

public class AppEventActivity extends BaseWebActivity
{
	private static final String[] inExtraKeys = {
	};
	private static final String[] outExtraKeys = {
	};
	
	private PortalPrefs mAppShared;

	@Override
	protected JSInterface getJSInterface()
	{
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public int getAppId()
	{
		// Integer.MIN_VALUE when no app id was stored, and it goes into the URL unchanged.
		return mAppShared.getInt("last_play_app_id", Integer.MIN_VALUE);
	}

	@Override
	protected String getUrl()
	{
		return ApiUrls.appEventUrl + "&machine_id=" + getAppId();
	}

	@Override
	protected void onInputValidateComplete(int result)
	{
		// Assigned before the super call and getUrl, because getAppId reads it.
		mAppShared = new PortalPrefs(this);

		super.onInputValidateComplete(result);

		Intent intent = makeIntentForWebActivity(getUrl());
		intent.putExtra("clear_view",true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onOutputValidateComplete(int result)
	{
	}

	@Override
	protected List<Tuple> getInput()
	{
		return null;
	}

	@Override
	protected List<Tuple> getOutput()
	{
		return null;
	}
}
