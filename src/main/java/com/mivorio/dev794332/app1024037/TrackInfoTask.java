/*
 * Catches every exception from lookup in doInBackground, records it in error with a kind code in
 * errorCode, and returns null. Subclasses tell success from failure in onPostExecute by checking
 * error.
 */
package com.mivorio.dev794332.app1024037;

import android.os.AsyncTask;

import java.net.SocketTimeoutException;

/**
 * A lookup for the track-info dialog, run off the main thread. Subclasses hand every outcome to
 * their listener from onPostExecute or onCancelled, so listeners run on the main thread and may
 * work the dialogs directly.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Error codes of a failed lookup: the request failed, it timed out, the answer was unreadable. */
    static final int REQUEST_FAILED = -1, TIMED_OUT = -2, UNREADABLE = -3;

    /** Why the lookup failed, null when it did not; errorCode tells the kind. */
    Exception error;
    /**
     * Meaningful only when error is non-null; it stays 0 after a success.
     */
    int errorCode;

    /**
     * Only params[0] is used. An execute call without arguments throws
     * ArrayIndexOutOfBoundsException inside the try, and it is reported as REQUEST_FAILED.
     */
    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return lookup(params[0]);
        } catch (SocketTimeoutException e) {
            errorCode = TIMED_OUT;
            error = e;
        } catch (ResolverException e) {
            errorCode = UNREADABLE;
            error = e;
        } catch (Exception e) {
            errorCode = REQUEST_FAILED;
            error = e;
        }
        return null;
    }

    /** Does the lookup on the worker thread. */
    abstract R lookup(P param) throws Exception;
}
