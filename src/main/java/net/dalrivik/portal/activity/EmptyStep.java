/*
 * No-op step queued when content is incomplete but a download is already running.
 */
package net.dalrivik.portal.activity;

class EmptyStep implements Runnable {
    final ExtraDataDownloadTask task;

    EmptyStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override public void run() {}
}
