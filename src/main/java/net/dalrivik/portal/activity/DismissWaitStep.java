/*
 * Runnable that ExtraDataDownloadTask's finally block appends at the end of its step list to
 * dismiss the wait progress.
 */
package net.dalrivik.portal.activity;

class DismissWaitStep implements Runnable {
    final ExtraDataDownloadTask task;

    DismissWaitStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.activity.dismissWaitProgress(task.activity);
    }
}
