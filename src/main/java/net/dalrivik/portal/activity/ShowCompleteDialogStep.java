package net.dalrivik.portal.activity;

import net.dalrivik.portal.R;

/**
 * The message must be set before show(); both calls get the dialog through
 * getConfirmDownloadDialog2.
 */
class ShowCompleteDialogStep implements Runnable {
    final ExtraDataDownloadTask task;

    ShowCompleteDialogStep(ExtraDataDownloadTask t) {
        task = t;
    }

    @Override
    public void run() {
        ExtraDataDownloadActivity.dismissWaitProgress(task.activity);
        ExtraDataDownloadActivity.getConfirmDownloadDialog2(task.activity)
                .setMessage(task.activity.getString(R.string.this_app_completed));
        ExtraDataDownloadActivity.getConfirmDownloadDialog2(task.activity).show();
    }
}
