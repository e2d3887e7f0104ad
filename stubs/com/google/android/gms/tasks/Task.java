/*
 * Stand-in for Google Play services' Task: an already successful result, handed to each success
 * listener as it is added. It never fails, so failure listeners are kept for nothing.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> succeeded(T result) { return new Task<>(result); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) { return this; }
}
