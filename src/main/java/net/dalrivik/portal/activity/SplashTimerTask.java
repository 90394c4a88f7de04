/*
 * When the splash timer fires, this task moves onto the Handler's thread. From there it either
 * asks for Google account consent or goes straight on to the WebView version check, the first-time
 * check and the splash animation. The consent dialog is shown only on Google Play builds, when the
 * stored agreement flag is false and no dialog is currently showing. Its accept button stores the
 * flag and continues, and its decline button closes the activity. The dialog is kept through
 * WebActivity's static getter and setter, so both click handlers and the key listener read back
 * the same instance that was built.
 */
package net.dalrivik.portal.activity;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.util.Logger;

import java.util.TimerTask;

class SplashTimerTask extends TimerTask {
    final WebActivity webActivity;
    final Handler handler;
    final FrameLayout splashRoot;
    final Animation anim;

    /**
     * Holds the activity, the Handler whose thread runs the UI work, the splash view to animate
     * and the animation to play on it.
     */
    SplashTimerTask(final WebActivity webActivity, final Handler handler, final FrameLayout splashRoot, Animation anim) {
        super();
        this.webActivity = webActivity;
        this.handler = handler;
        this.splashRoot = splashRoot;
        this.anim = anim;
    }

    @Override
    public void run() {
        // TimerTask.run executes on the Timer's own thread, so the dialog, WebView calls and
        // animation are posted to the Handler instead of being done here.
        handler.post(new Runnable() {
            public void run() {
                // Googleアカウント取得に未同意ならば確認ダイアログを出す
                Logger.debug("mTimer");
                if (AppFlags.isGooglePlay) {
                    // The dialog path is taken when consent is not stored and there is either no
                    // dialog yet or one that is not showing. If a dialog is already on screen, the
                    // condition is false and execution falls through to the checks and animation
                    // below.
                    if (!WebActivity.getPref(webActivity).getBoolean("is_agree_get_google_account", false)
                            && ((WebActivity.getGooglePolicyDialog(webActivity) != null && !WebActivity.getGooglePolicyDialog(webActivity).isShowing())
                            || WebActivity.getGooglePolicyDialog(webActivity) == null))
                    {
                        WebActivity.setGooglePolicyDialog(webActivity, WebActivity.buildDialog(webActivity, webActivity, R.layout.get_account_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Consent is stored first so a later run skips the dialog. This
                                // path also loads PORTAL_TOP_URL, which the no-dialog path below does
                                // not.
                                WebActivity.getPref(webActivity).putBoolean("is_agree_get_google_account", true);
                                webActivity.webViewVersionCheck();
                                webActivity.loadUrl(ApiUrls.PORTAL_TOP_URL);
                                Logger.debug(">>loadUrl_2");
                                splashRoot.startAnimation(anim);
                                WebActivity.runCheckFirstTime(webActivity);
                                WebActivity.getGooglePolicyDialog(webActivity).dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WebActivity.getGooglePolicyDialog(webActivity).dismiss();
                                webActivity.finish();
                            }
                        }));
                        WebActivity.getGooglePolicyDialog(webActivity).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keycode, KeyEvent e) {
                                // Returning true consumes the Search and Back keys, so neither
                                // dismisses the dialog; any other key gets default handling.
                                return KeyEvent.KEYCODE_SEARCH == keycode || KeyEvent.KEYCODE_BACK == keycode;
                            }
                        });
                        WebActivity.getGooglePolicyDialog(webActivity).show();
                        // Returning here holds back the version check, the first-time check and
                        // the animation until the user presses accept.
                        return;
                    }
                }
                webActivity.webViewVersionCheck();
                WebActivity.runCheckFirstTime(webActivity);
                splashRoot.startAnimation(anim);
            }
        });
    }


}
