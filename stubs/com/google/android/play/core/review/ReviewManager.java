// Stand-in for com.google.android.play.core.review.ReviewManager (Play In-App Review, Google Maven
// only). There is no Play Store here, so the review flow shows no UI: requestReviewFlow completes
// with a ReviewInfo and launchReviewFlow completes at once, as Play does when it decides not to
// show the review dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.d("ReviewManager", "review flow for " + activity.getPackageName() + " completed without UI");
        return Tasks.forResult(null);
    }
}
