/*
 * Extends BaseSelectItemJSInterface with calls for the playing item-select screen. Each call
 * delegates straight to PlayingSelectItemActivity on the bridge thread, without runOnUiThread.
 * getForceFlag and setForceFlag pass the value through the activity, so a flag set by the page can
 * be read back later.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.PlayingSelectItemActivity;

/**
 * SP777用playingSelectItemに含まれる、JavaScriptから呼ぶことができるメソッドのクラス
 *
 */
public class PlayingSelectItemJSInterface extends BaseSelectItemJSInterface {
    /**
     * Holds the same object given to super, typed so these methods reach
     * PlayingSelectItemActivity's own methods without casting.
     */
    private PlayingSelectItemActivity activity;

    public PlayingSelectItemJSInterface(PlayingSelectItemActivity activity) {
        super(activity);
        this.activity = activity;
    }


    /**
     * ボーナスエントリーのリストを返す。
     */
    @JavascriptInterface
    public String getBonusEntryList() {
        return activity.getBonusEntryList();
    }

    /**
     * 差枚数を取得する。
     */
    @JavascriptInterface
    public int getDiffCoin() {
        return activity.getDiffCoin();
    }
    
    /**
     * 強制フラグを取得するメソッド
     */
    @JavascriptInterface
    public String getForceFlag() {
        return activity.getForceFlag();
    }

    /**
     * メダル枚数を取得する
     * 
     * @return メダル枚数
     */
    @JavascriptInterface
    public int getMedalCount() {
        return activity.getMedalCount();
    }

    /**
     * 累計プレイ回数を取得する
     */
    @JavascriptInterface
    public int getTotalPlayCount() {
        return activity.getTotalPlayCount();
    }

    /**
     * アイテムフラグを立てる
     */
    @JavascriptInterface
    public void itemFlagOn() {
        // Runs on the bridge thread, not posted to the UI thread as the navigation calls are.
        activity.itemFlagOn();
    }
    
    /**
     * 強制フラグを格納するメソッド
     */
    @JavascriptInterface
    public void setForceFlag(String forceFlag) {
        activity.setForceFlag(forceFlag);
    }

}
