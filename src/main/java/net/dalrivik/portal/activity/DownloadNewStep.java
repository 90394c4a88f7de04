/*
 * Runnable that closes the wait progress, then starts a fresh download through downloadNew with
 * the task's skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

class DownloadNewStep implements Runnable {
    final ExtraDataDownloadTask task;

    DownloadNewStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        task.activity.downloadNew(task.skipNewConfirm);
    }
}
