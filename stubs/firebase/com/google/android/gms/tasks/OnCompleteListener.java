// Stand-in for the push-token service's client library (not the real one).
package com.google.android.gms.tasks;

/**
 * The callback that a Task calls with itself once the task has finished.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
