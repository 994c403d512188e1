package com.velsatix.shaniatwainsongs;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a track's information in the background and hands it to the callback on the main
 * thread, unless the task was cancelled. TrackMetadata.empty() stands for nothing found.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private static final int TIMEOUT_MS = 15000;

    private final TrackInfoCallback callback;

    /**
     * The tags read from the file itself, if the task reads any.
     */
    protected AudioItem item;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * A connection to a remote address that gives up after TIMEOUT_MS.
     */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfoReady(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }
}
