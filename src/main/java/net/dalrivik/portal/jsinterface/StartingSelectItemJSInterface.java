/*
 * Extends BaseSelectItemJSInterface for the starting item-select screen. downloadFigureData and
 * selectFriend act on the screen and are posted to the UI thread. itemFlagOn, setStartTutorialFlag
 * and getVersionCode run directly on the calling bridge thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.StartingSelectItemActivity;
import net.dalrivik.portal.util.DialogUtil;

/**
 * SP777用startingSelectItemに含まれる、JavaScriptから呼ぶことができるメソッドのクラス
 *
 */
public class StartingSelectItemJSInterface extends BaseSelectItemJSInterface {
    /**
     * Holds the same object passed to super, typed as StartingSelectItemActivity.
     */
    private StartingSelectItemActivity activity;

    public StartingSelectItemJSInterface(StartingSelectItemActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * フィギュアデータをダウンロードする
     */
    @JavascriptInterface
    public void downloadFigureData() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.downloadFigureData();
            }
        });
    }
    
    /**
     * バージョンコードを取得するメソッド
     */
    @JavascriptInterface
    public int getVersionCode() {
        // Read through DialogUtil with the activity as context, not from the activity itself.
        return DialogUtil.getVersionCode(activity);
    }

    /**
     * アイテムフラグを立てる
     */
    @JavascriptInterface
    public void itemFlagOn() {
        activity.itemFlagOn();
    }
    
    /**
     * フレンド選択画面を開く
     */
    @JavascriptInterface
    public void selectFriend() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.selectFriend();

            }

        });
    }

    /**
     * チュートリアル開始フラグを設定する
     */
    @JavascriptInterface
    public void setStartTutorialFlag(boolean startTutorialFlag) {
        // Applied at once on the bridge thread, so it is not ordered with actions posted to the UI
        // thread.
        activity.setStartTutorialFlag(startTutorialFlag);
    }
}
