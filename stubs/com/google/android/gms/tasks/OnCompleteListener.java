// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks,
// Google Maven only): the listener WebJSInterface passes to Task.addOnCompleteListener.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
