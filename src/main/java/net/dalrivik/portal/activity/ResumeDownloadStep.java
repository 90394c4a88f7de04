/*
 * Runnable queued when content is incomplete and no download is running; it resumes through
 * downloadResume.
 */
package net.dalrivik.portal.activity;

class ResumeDownloadStep implements Runnable {
    final ExtraDataDownloadTask task;

    ResumeDownloadStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.activity.downloadResume(task.skipNewConfirm);
    }
}
