// Stand-in for the push-token service's client library (not the real one): a task that has
// already finished, with only the members the app calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that is finished when made. It counts as successful exactly when its result is non-null,
 * unlike the real Task, where success does not depend on the result, and getResult here never
 * throws.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }

    /** Runs the listener on the main thread after this call returns, as the real client does. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
