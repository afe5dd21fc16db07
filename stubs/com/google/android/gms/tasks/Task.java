// Stand-in for Google Play services Tasks' Task (com.google.android.gms:play-services-tasks): a task already done.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /** Answers the listener with the result on the main thread. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
