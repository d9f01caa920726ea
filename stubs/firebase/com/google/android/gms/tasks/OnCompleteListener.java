// Stand-in for Google Play services' tasks API (a host of this project): only the members that
// the push-notification manager calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
