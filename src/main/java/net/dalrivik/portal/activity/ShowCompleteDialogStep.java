package net.dalrivik.portal.activity;

import net.dalrivik.portal.R;

/**
 * The message must be set before show(); both calls get the dialog through
 * getConfirmNewVersionDialog.
 */
class ShowCompleteDialogStep implements Runnable {
    final ExtraDataDownloadTask task;

    ShowCompleteDialogStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        ExtraDataDownloadActivity.getConfirmNewVersionDialog(task.activity)
                .setMessage(task.activity.getString(R.string.this_app_completed));
        ExtraDataDownloadActivity.getConfirmNewVersionDialog(task.activity).show();
    }
}
