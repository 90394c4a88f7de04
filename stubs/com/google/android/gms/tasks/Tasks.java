// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks, Google Maven
// only): forResult, which the stand-in review manager uses to hand back completed tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
