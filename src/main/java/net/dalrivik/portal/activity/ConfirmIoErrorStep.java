/*
 * Runnable that passes an IOException from ExtraDataDownloadTask to its activity's confirmError,
 * with null as the second argument.
 */
package net.dalrivik.portal.activity;

import java.io.IOException;

class ConfirmIoErrorStep implements Runnable {
    final ExtraDataDownloadTask task;
    final IOException error;

    ConfirmIoErrorStep(ExtraDataDownloadTask t, IOException e) {
        task = t;
        error = e;
    }

    @Override
    public void run() {
        task.activity.confirmError(error, null);
    }
}
