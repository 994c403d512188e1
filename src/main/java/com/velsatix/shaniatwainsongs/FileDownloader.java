package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time on its worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE), each with
 * FROM_URI, TO_PATH and AUTOPLAY as they were given. A reply whose content type is in
 * UNACCEPTABLE_MIME_TYPES is refused. CANCEL is acted on in onStartCommand on the main thread,
 * so it can reach the download that is running.
 */
public class FileDownloader
        extends IntentService {

    private static final String ACTION_CANCEL = "com.velsatix.shaniatwainsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.velsatix.shaniatwainsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.velsatix.shaniatwainsongs.extra.";

    /**
     * The URI being downloaded, or null.
     */
    private volatile String currentUri;

    /**
     * Whether the running download was cancelled.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File toFile = new File(toPath);
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && toFile.exists()) {
            // A download is written beside its file and renamed when whole, so a file that is
            // there is a whole one.
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        cancelled = false;
        currentUri = fromUri;
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String t : refused) {
                    if (t.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + type + " from " + fromUri);
                    }
                }
            }
            broadcast(intent, "DOWNLOADING", null);
            File folder = toFile.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (partFile.renameTo(toFile)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        i.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        i.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (errorMessage != null) {
            i.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(i);
    }
}
