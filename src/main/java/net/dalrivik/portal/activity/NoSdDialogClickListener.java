/*
 * Click handler for the storage-error dialog's OK button: it dismisses the dialog, then starts a
 * download through the activity with the originating task's skipNewConfirm flag.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.view.View;

class NoSdDialogClickListener implements View.OnClickListener {
    final NoSdDialogStep parentStep;
    final Dialog noSdErrorDialog;

    NoSdDialogClickListener(NoSdDialogStep p, Dialog d) {
        parentStep = p;
        noSdErrorDialog = d;
    }

    @Override
    public void onClick(View v) {
        noSdErrorDialog.dismiss();
        final ExtraDataDownloadTask task = parentStep.task;
        task.activity.download(task.skipNewConfirm);
    }
}
