/*
 * Runnable queued when the stored external URI differs from the permitted one. It closes the wait
 * progress and shows a fullscreen storage-error dialog whose OK button, through
 * NoSdDialogClickListener, starts a download.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.view.View;

import net.dalrivik.portal.R;

class NoSdDialogStep implements Runnable {
    final ExtraDataDownloadTask task;

    NoSdDialogStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        Dialog noSdErrorDialog = new Dialog(task.activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        noSdErrorDialog.setContentView(R.layout.storage_error_dialog);
        View ok = noSdErrorDialog.findViewById(R.id.ok);
        ok.setOnClickListener(
                new NoSdDialogClickListener(this, noSdErrorDialog));
        noSdErrorDialog.show();
    }
}
