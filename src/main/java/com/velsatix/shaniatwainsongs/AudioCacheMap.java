package com.velsatix.shaniatwainsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of items by URI. It travels between the services as a parcel; its
 * listener does not.
 */
public class AudioCacheMap
        implements AudioCache, Parcelable {

    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    final Map<String, CacheItem> items = new LinkedHashMap<>();

    private AudioCache.Listener listener;

    /**
     * The item of a URI, added when it is not in the map yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * The app's cache folder on external storage, the one Context.getExternalCacheDir names.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velsatix.shaniatwainsongs/cache").getPath();
    }

    @Override
    public void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.State state) {
        item(uri).progress = progress;
        setStatus(uri, state);
    }

    @Override
    public void setStatus(String uri, CacheItem.State state) {
        item(uri).status = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.State getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The name is the hash of the whole URI, then its last path segment (which keeps the
     * extension) with every character but letters, digits, '.', '-' and '_' replaced.
     */
    @Override
    public String generateFilePath(String uri) {
        String path = uri.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getPath();
    }

    /**
     * Writes the items for {@link #read}; AudioCacheSaver keeps them in a file this way.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map that {@link #write} wrote.
     * @throws IllegalArgumentException if a status is not a state's name.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = map.item(in.readUTF());
            item.downloaded = in.readBoolean();
            item.status = CacheItem.State.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

//<editor-fold desc="Parcelable">

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; --n) {
                CacheItem item = map.item(in.readString());
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.State.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

//</editor-fold desc="Parcelable">
}
