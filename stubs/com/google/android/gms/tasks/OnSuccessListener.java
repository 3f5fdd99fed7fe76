// Stand-in for Google Play services' Task API (part of the Firebase stand-in).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
