/*
 * Runnable queued once content is newest and complete; it launches the app through toApp.
 */
package net.dalrivik.portal.activity;

class ToAppStep implements Runnable {
    final ExtraDataDownloadTask task;

    ToAppStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.activity.toApp();
    }
}
