/* Stand-in for Google Play services (not under Robolectric): only the members this app calls. */
package com.google.android.gms.tasks;

/** A task that is complete when it is handed out: listeners get its result at once. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
