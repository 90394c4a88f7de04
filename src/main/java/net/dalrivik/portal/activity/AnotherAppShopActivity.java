/*
 * Forwards to the other-app shop page once the base activity reports input validation. On
 * RESULT_OK it builds the shop URL from the game_id extra, starts a web activity with clear_view
 * set and finishes itself. getUrl returns null and no JS interface is given.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Tuple;

public class AnotherAppShopActivity extends BaseWebActivity {
    static final String URL_ANOTHER_GAME_TOP = ApiUrls.ANOTHER_GAME_TOP_URL;

    @Override
    protected List<Tuple> getInput() {
        return null;
    }

    @Override
    protected JSInterface getJSInterface() {
        return null;
    }

    @Override
    protected List<Tuple> getOutput() {
        return null;
    }

    @Override
    protected String getUrl() {
        return null;
    }

    @Override
    protected void onOutputValidateComplete(int result) {
    }

    protected void onInputValidateComplete(int result) {

        switch (result) {
        case Activity.RESULT_OK:
            Intent intent = getIntent();
            String gameId = intent.getStringExtra("game_id");

            // Example: a game_id of abc gives ANOTHER_APP_SHOP_URL followed by
            // ?game_transaction_id=abc; a missing extra appends the text null. Other results do
            // nothing.
            String nextURL = ApiUrls.ANOTHER_APP_SHOP_URL
                    + "?game_transaction_id=" + gameId;

            Intent intentToMall = makeIntentForWebActivity(nextURL);
            intentToMall.putExtra("clear_view", true);
            startActivity(intentToMall);
            finish();
            break;
        }
    }
}
