package com.velsatix.shaniatwainsongs;

/**
 * The audio cache: the state of each cached audio URI and the file it is downloaded to.
 */
public interface AudioCache {

    /**
     * Told of every status change of an item.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.State state);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.State state);

    void setStatus(String uri, CacheItem.State state);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.State getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * Makes the path of the file in the cache directory that a URI is downloaded to.
     */
    String generateFilePath(String uri);
}
