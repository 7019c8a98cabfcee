package com.mivorio.dev137436.app223581;

import android.os.AsyncTask;

/**
 * The common type of the tasks that look up what the track info dialog shows, so a pending one
 * can be cancelled without knowing which it is.
 *
 * @param <P> what the task reads: a URL or an asset's file descriptor
 * @param <R> what it reports
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
