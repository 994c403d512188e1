/*
 * Reads the title tag of a bundled audio file in the background, from the asset descriptor it is
 * given. A title found is passed on through the inherited item field, and the returned metadata
 * stays empty. The retriever and the descriptor are both closed here.
 */
package com.velsatix.shaniatwainsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own title tag. An asset has no stream data, so the metadata is always
 * empty; the title goes to the callback in the item.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out this asset's bytes in the file the descriptor opens, so a
            // packed asset is read on its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // With no title tag, item is left as it was.
            if (title != null) {
                item = new AudioItem("", title, "", AudioItem.TrackType.ASSET);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the descriptor passed in is closed by this task.
            close(retriever, afd);
        }
        return TrackMetadata.empty();
    }

    private static void close(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A separate try, so a failing release still lets the descriptor close.
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
