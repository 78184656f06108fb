// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API,
// not served by Maven Central as a usable jar).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
