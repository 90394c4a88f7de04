/*
 * Runnable that closes the activity's wait progress and then restarts its download, passing along
 * the task's skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

/**
 * Queued when the first resource's size is -1 and the save location is unchanged.
 */
class RedownloadStep implements Runnable {
    final ExtraDataDownloadTask task;

    RedownloadStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        task.activity.download(task.skipNewConfirm);
    }
}
