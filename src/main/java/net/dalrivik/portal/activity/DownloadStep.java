/*
 * Runnable that closes the wait progress, then calls the activity's download with the task's
 * skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

class DownloadStep implements Runnable {
    final ExtraDataDownloadTask task;

    DownloadStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        task.activity.download(task.skipNewConfirm);
    }
}
