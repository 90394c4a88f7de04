// Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review, Google Maven
// only): the token of a requested review flow, handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
