/*
 * onHandleIntent runs each request on the IntentService worker thread and unpacks the item, the
 * asset folder and the RingtoneManager type. It turns any IOException or RuntimeException into the
 * ERROR broadcast. setSound first maps the type to a shared folder. From Android 10 it then lets
 * the media store create the entry and streams into it; on older versions it writes the file
 * itself and inserts a DATA row. It ends by setting the default and reading it back. copy closes
 * both the asset stream and the output stream it is handed.
 */
package com.velsatix.shaniatwainsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the device's ringtone, notification sound or alarm sound: copies the
 * asset to the shared folder for that type (Ringtones, Notifications, Alarms), registers the copy
 * with the media store and sets it as the default. Broadcasts RINGTONE_SET when done, ERROR when
 * a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.velsatix.shaniatwainsongs.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setSound throws, so every failure path ends in the ERROR broadcast.
        boolean done = false;
        try {
            // A missing RINGTONE_TYPE becomes -1, which directoryFor maps to null and setSound
            // reports as failure.
            done = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, -1));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package means only this app's receivers get the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        if (item == null || directory == null) return false;
        // Asset paths are relative to the asset root; folder "tones" with uri "a.mp3" opens
        // "tones/a.mp3", and an empty folder opens "a.mp3".
        String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        // Only the last segment of the uri names the copy, so "x/a.mp3" is saved as "a.mp3" in the
        // shared folder.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // Exactly one of the three flags is true, because directoryFor accepted only these three
        // types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store refuses a path (DATA) from apps here; it writes the shared folder itself
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert means no row exists, so there is nothing to write into or undo.
            if (uri == null) return false;
            try {
                copy(asset, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Removes the half-written entry so a failed copy leaves no unplayable sound
                // registered, then rethrows so the caller reports ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Fails when the folder neither exists nor can be created.
            if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return false;
            File file = new File(dir, name);
            // A file of the same name already in the folder is truncated and overwritten.
            copy(asset, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered again, not twice
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(table, values);
            if (uri == null) return false;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // Reading the default back confirms it took effect; a different stored uri counts as
        // failure.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    private static String mimeTypeOf(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return type != null ? type : "audio/*";
    }

    private void copy(String asset, OutputStream out) throws IOException {
        try {
            // If opening the asset throws, the outer finally still closes out, so the stream
            // handed in is released on every path.
            InputStream in = getAssets().open(asset);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read returns -1 at the end of the asset.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
