/* Stand-in for Google Play services (not under Robolectric): only the members this app calls. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
