/*
 * Screen with no page of its own that runs once a game ends and hands off to the game result web
 * page. After app_id and package_name validate, it clears the play info, which yields the
 * transaction id. It builds the result URL with that id, a boot app id and a token. The token is
 * recorded in OneTimeTokenDb before anything opens. When checkDuplicate reports a nonzero value,
 * the method returns without opening the page or finishing. Otherwise it opens the page with
 * clear_view and finishes.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.OneTimeTokenDb;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.Logger;

public class GameResultActivity extends BasePortalActivity {

	// 開始時にもらうパラメータ
	private static final String[] inExtraKeys = { "app_id", "package_name" };

    private OneTimeTokenDb oneTimeTokenDao;

    /**
     * The token is the current wall-clock time in milliseconds, so two calls in the same
     * millisecond give the same value.
     */
    private long getOneTimeToken() {
        return System.currentTimeMillis();
    }

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> input = new ArrayList<Tuple>();
		input.add(new Tuple(getIntent(), inExtraKeys));

		return input;
	}

	@Override
	protected List<Tuple> getOutput() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		// 入力エラーなら終了
		if (resultCode != RESULT_OK) {
			return;
		}

        oneTimeTokenDao = new OneTimeTokenDb(getApplicationContext());
        long token = getOneTimeToken();

		String gameTransactionId = clearPlayInfo();
		// Read and then reset to 0, in the same way as the forced close screen.
		int bootAppId = new PortalPrefs(this).getInt(
				"no_display_adjustment_confirm_flag", 0);
		new PortalPrefs(this).putInt(
				"no_display_adjustment_confirm_flag", 0);

        // For example, transaction id abc, boot id 3 and token 1700 give
        // GAME_RESULT_URL?game_transaction_id=abc&boot_app_id=3&token=1700.
        String url = ApiUrls.GAME_RESULT_URL + "?"
                + "game_transaction_id"
                + "=" + gameTransactionId + "&"
                + "boot_app_id" + "="
                + bootAppId + "&"
                + "token=" + token;

        try {
            Logger.debug("url:=" + url + " token:=" + token + " gtid:= " + gameTransactionId);
            oneTimeTokenDao.insertToken(token);
            // 既に処理済みのトークンなら何もしない
            if (oneTimeTokenDao.checkDuplicate(token) != 0L) {
                return;
            }
        } catch (IOException e) {
            // A database failure is only logged, and the method falls through to open the result
            // page anyway.
            Logger.error(e);
        }

		Intent intent = makeIntentForWebActivity(url);
		intent.putExtra("clear_view", true);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onOutputValidateComplete(int resultCode) {
	}
}
