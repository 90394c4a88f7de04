/*
 * Shows the ad page at ApiUrls.AD_URL in the shared web-activity base, with AdJSInterface attached
 * and no input or output lists. setDisplayTime closes the activity with RESULT_OK after a number
 * of seconds, using a handler made in onCreate.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.List;

import net.dalrivik.portal.jsinterface.AdJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Tuple;

public class AdActivity extends BaseWebActivity {
	protected Handler handler;
    @Override
    protected List<Tuple> getInput() {
        return null;
    }

    @Override
    protected JSInterface getJSInterface() {
        return new AdJSInterface(this);
    }

    @Override
    protected List<Tuple> getOutput() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ApiUrls.AD_URL;
    }

    @Override
    protected boolean onBackKey(KeyEvent event) {
        return true;
    }

    @Override
    protected void onOutputValidateComplete(int result) {}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    public void setDisplayTime(int second) {
        // Example: setDisplayTime(5) posts finish(RESULT_OK) 5000 ms later; it needs onCreate to
        // have run, since handler is null before then.
        handler.postDelayed(new Runnable() {
            public void run() {
                finish(Activity.RESULT_OK);
            }
        }, second * 1000);
    }

    protected void onInputValidateComplete(int result) {
        super.onInputValidateComplete(result);
    }
}
