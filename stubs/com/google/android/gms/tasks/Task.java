// Stand-in for Google Play services' Task: Google Play services can't be had here. The task is
// already complete when it is handed out, so a listener hears its result at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Calls back at once here; Play services calls back on the main thread.
        listener.onComplete(this);
        return this;
    }
}
