package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME on its worker thread, then
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader
        extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.velsatix.shaniatwainsongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.velsatix.shaniatwainsongs.extra.FILENAME";
    private static final String BROADCAST = "com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // Nothing was saved to this file yet: it loads as an empty cache, so that the
                // service takes the file as its own and saves to it later.
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR.
            }
        }
        Intent i = new Intent(BROADCAST + (cache != null ? "LOADED" : "ERROR"));
        i.putExtra(EXTRA_AUDIO_CACHE, cache);
        send(i, filename);
    }

    private void send(Intent i, String filename) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
