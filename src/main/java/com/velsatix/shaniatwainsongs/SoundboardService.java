/*
 * Extends AudioService to drive playback through start intents whose action strings select a
 * playback method. It gives the base class its own action strings, notification id and service
 * type. When the player is prepared, it marks the state as playing, refreshes the notification and
 * starts playback. Most base-class callbacks are left empty here, and audio focus is requested
 * again whenever updateState runs without focus.
 */
package com.velsatix.shaniatwainsongs;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Each action is prefixed with the package name, and the first five are returned by the
     * get...Action overrides below.
     */
    private static final String ACTION_PLAY = "com.velsatix.shaniatwainsongs.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.velsatix.shaniatwainsongs.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.velsatix.shaniatwainsongs.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.velsatix.shaniatwainsongs.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.velsatix.shaniatwainsongs.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.velsatix.shaniatwainsongs.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.velsatix.shaniatwainsongs.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.velsatix.shaniatwainsongs.soundboard.action.PLAY_IF_PAUSED";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches no branch, does nothing, and the method still
        // returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant keeps a null action from throwing.
            if (ACTION_PLAY.equals(action))
                play(intent);
            else if (ACTION_PAUSE.equals(action))
                pause(true);
            else if (ACTION_SKIP.equals(action))
                skip();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_REWIND.equals(action))
                rewind();
            else if (ACTION_URL.equals(action))
                playUrl(intent);
            else if (ACTION_PAUSE_IF_PLAYING.equals(action))
                pauseIfPlaying();
            else if (ACTION_PLAY_IF_PAUSED.equals(action))
                playIfPaused(intent);
        }
        // Means we started the service, but don't want it to restart in case it's killed.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        if (playbackState == PlaybackState.Playing && player != null
                && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Error messages and progress updates are ignored in this service.
     */
    @Override
    protected final void onError(String errorMessage) {

    }

    @Override
    protected final void onTrackProgress(String currentTime, long position) {

    }

    @Override
    final int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackRewound() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackSkipped() {

    }

    @Override
    final void updateState() {
        if (audioFocusState != AudioFocusState.Focused &&
                audioFocusRequester != null && audioFocusRequester.requestFocus(AudioManager.STREAM_MUSIC))
            audioFocusState = AudioFocusState.Focused;
    }
}
