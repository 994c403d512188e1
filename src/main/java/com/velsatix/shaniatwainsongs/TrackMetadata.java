package com.velsatix.shaniatwainsongs;

/**
 * What a stream server tells about a track: its status, listener counts, bitrate and the title
 * it is playing. The shared empty() instance stands for "nothing to show".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    void setStreamTitle(String title) {
        streamTitle = title != null ? title.trim() : "";
    }
}
