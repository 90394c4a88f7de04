/*
 * Declares the app_id and package_name intent extras as input and no output. Once input validation
 * finishes with status -1, it reads the last played app id, clears play info, opens the
 * finish-trial web page and finishes with RESULT_OK.
 */
package net.dalrivik.portal.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Tuple;

public class FinishTrialActivity extends BasePortalActivity {
    private static final String[] inExtraKeys  = { "app_id", "package_name" };
    @Override
    protected List<Tuple> getInput() {
        List<Tuple> rc = new ArrayList<Tuple>();
        rc.add(new Tuple(getIntent(),inExtraKeys));
        return rc;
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
    protected void onInputValidateComplete(int status) {
        if (status != -1) return;
        int appId = new AppLauncher(this).getLastPlayAppId();
        clearPlayInfo();
        // The machine_id value is the last played app id, not the app_id extra; e.g. 12 gives
        // ?machine_id=12.
        Intent intent = makeIntentForWebActivity(ApiUrls.FINISH_TRIAL_URL + "?machine_id=" + appId);
        startActivity(intent);
        finish(RESULT_OK);
    }

    @Override
    protected void onOutputValidateComplete(int status) {

    }
}
