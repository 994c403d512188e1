package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE to the app's private file FILENAME on its worker thread,
 * then broadcasts SAVED or ERROR. A save still queued when the service is destroyed is
 * broadcast as CANCELLED.
 */
public class AudioCacheSaver
        extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.velsatix.shaniatwainsongs.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.velsatix.shaniatwainsongs.extra.FILENAME";
    private static final String BROADCAST = "com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.";

    /**
     * The requests that were started but not handled yet.
     */
    private final List<Intent> pending = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pending.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        pending.remove(intent);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        if (cache != null && filename != null && filename.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)))) {
                cache.write(out);
                out.flush();
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        broadcast(result, filename);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Intent intent : new ArrayList<>(pending)) {
            broadcast("CANCELLED", intent.getStringExtra(EXTRA_FILENAME));
        }
        pending.clear();
    }

    private void broadcast(String result, String filename) {
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
