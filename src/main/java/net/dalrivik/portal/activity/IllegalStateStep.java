/*
 * Runnable that reports an IllegalStateException from the task through the activity's
 * confirmError.
 */
package net.dalrivik.portal.activity;

import net.dalrivik.portal.util.Logger;

class IllegalStateStep implements Runnable {
    final ExtraDataDownloadTask task;
    final IllegalStateException error;

    IllegalStateStep(ExtraDataDownloadTask t, IllegalStateException e) {
        task = t;
        error = e;
    }

    @Override
    public void run() {
        Logger.error(" download illeagal5 ");
        Throwable cause = error.getCause();
        // The wrapped cause is shown when present, otherwise the exception itself.
        task.activity.confirmError(cause != null ? cause : error, null);
    }
}
