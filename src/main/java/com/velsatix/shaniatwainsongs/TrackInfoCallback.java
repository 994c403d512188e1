package com.velsatix.shaniatwainsongs;

public interface TrackInfoCallback {
    /**
     * item holds the tags the file itself carries, or is null when the task read none.
     */
    void onTrackInfoReady(AudioItem item, TrackMetadata metadata);
}
