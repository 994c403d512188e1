package com.velsatix.shaniatwainsongs;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public State status = State.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A new item that is not downloaded and has no status or file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
