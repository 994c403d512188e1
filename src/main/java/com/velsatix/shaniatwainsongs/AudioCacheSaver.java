/*
 * Saves the audio cache to the app's private storage as a background service. The caller sends the
 * AudioCacheMap as a parcel, together with a file name. write stores it in the binary layout that
 * AudioCacheMap.read expects, and the outcome goes back as a broadcast that carries the same name.
 */
package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME on its worker thread,
 * then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver
        extends IntentService {

    /**
     * Same extra keys as AudioCacheLoader, so one intent layout serves loading and saving.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.velsatix.shaniatwainsongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.velsatix.shaniatwainsongs.extra.FILENAME";
    private static final String BROADCAST = "com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // A missing cache or an empty name writes nothing and reports ERROR, still echoing the
        // name, which may be null.
        if (cache != null && filename != null && filename.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)))) {
                cache.write(out);
                // Flushing before result becomes SAVED means a failure to write the buffered bytes
                // is reported as ERROR.
                out.flush();
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        broadcast(result, filename);
    }

    private void broadcast(String result, String filename) {
        // The action is the prefix plus SAVED or ERROR, and the file name tells a receiver which
        // save finished.
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
