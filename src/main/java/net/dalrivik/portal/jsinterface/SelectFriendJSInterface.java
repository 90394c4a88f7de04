/*
 * Adapts JSInterface to the friend selection screen. It adds cancelGame and replaces finish and
 * goTo so they call SelectFriendActivity, each posted to the UI thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.SelectFriendActivity;

public class SelectFriendJSInterface extends JSInterface {
    /**
     * Hides the JSInterface field of the same name; both hold the same activity, but this type
     * exposes cancelGame.
     */
    private SelectFriendActivity activity;

    public SelectFriendJSInterface(SelectFriendActivity activity) {
        super(activity);
        this.activity = activity;
    }
    
    /**
     * ゲームをキャンセルする
     */
    @JavascriptInterface
    public void cancelGame() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelGame();
            }
            
        });
    }
    
    /**
     * Activityを終了する
     */
    @Override
    @JavascriptInterface
    public void finish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the no-argument finish, unlike the RESULT_OK overload called by
                // JSInterface.finish.
                activity.finish();
            }
        });
    }
    
    /**
     * 指定URLへ遷移する
     */
    @Override
    @JavascriptInterface
    public void goTo(final String url) {
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                activity.goTo(url);
            }
        });
    }
}
