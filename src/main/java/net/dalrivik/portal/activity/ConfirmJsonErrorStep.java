/*
 * Runnable that passes a JSONException from ExtraDataDownloadTask to its activity's confirmError,
 * with null as the second argument.
 */
package net.dalrivik.portal.activity;

import org.json.JSONException;

class ConfirmJsonErrorStep implements Runnable {
    final ExtraDataDownloadTask task;
    final JSONException error;

    ConfirmJsonErrorStep(ExtraDataDownloadTask t, JSONException e) {
        task = t;
        error = e;
    }

    @Override
    public void run() {
        task.activity.confirmError(error, null);
    }
}
