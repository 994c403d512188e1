package com.velsatix.shaniatwainsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given, one at a time, and tells the app about every
 * change by broadcast. Clients bind it to reach it directly and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocusState { NoFocus, Focused }

    private static final String ACTION_PLAY = "com.velsatix.shaniatwainsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velsatix.shaniatwainsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velsatix.shaniatwainsongs.audio.action.STOP";
    private static final String ACTION_SKIP = "com.velsatix.shaniatwainsongs.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.velsatix.shaniatwainsongs.audio.action.REWIND";
    static final String EXTRA_TRACK_INDEX = "com.velsatix.shaniatwainsongs.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.velsatix.shaniatwainsongs.extra.URL";
    private static final String CHANNEL_ID = "audio";

    /**
     * Asks the system for the audio focus and follows what happens to it: a short loss pauses
     * until the focus comes back, a lasting loss pauses until the user plays again.
     */
    public class AudioFocusRequester implements AudioManager.OnAudioFocusChangeListener {
        public boolean requestFocus(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return manager != null && manager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) manager.abandonAudioFocus(this);
            audioFocusState = AudioFocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.Focused;
                if (isPaused() && !fromUserAction) resumePlayer();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocusState = AudioFocusState.NoFocus;
                pauseIfPlaying();
            } else {
                pause(false);
            }
        }
    }

    int startIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    ManagedMediaPlayer player;
    AudioFocusState audioFocusState = AudioFocusState.NoFocus;
    AudioFocusRequester audioFocusRequester = new AudioFocusRequester();
    private Playlist playlist;
    /**
     * The item playing; a playlist item, or an address played with playUrl.
     */
    private AudioItem currentItem;
    private boolean fromUserAction;
    private final Handler handler = new Handler();

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                int position = getPosition();
                onTrackProgress(TimeFormat.format(position), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        super.onDestroy();
    }

//<editor-fold desc="Actions">

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Next is a skip to the following track.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * Previous is a rewind to the track before.
     */
    public String getPreviousAction() {
        return getRewindAction();
    }

//</editor-fold desc="Actions">

//<editor-fold desc="Playback">

    /**
     * Plays the TRACK_INDEX item of the playlist (the list's current one, else startIndex, when
     * the extra is absent). The item already playing or paused goes on from where it is.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex());
        if (!playlist.isValidIndex(index)) index = startIndex;
        if (player != null && currentItem == playlist.itemAt(index)
                && (isPaused() || isPlaying())) {
            if (isPaused()) resumePlayer();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.itemAt(index));
    }

    /**
     * Plays the address in the URL extra, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && url.length() > 0) {
            startTrack(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE));
        }
    }

    /**
     * @param fromUser Whether the user asked for the pause; a pause that the audio focus caused
     * is taken back when the focus returns.
     */
    void pause(boolean fromUser) {
        if (player != null && isPlaying() && player.canPerform(ManagedMediaPlayer.Operation.PAUSE)) {
            setFromUserAction(fromUser);
            player.pause();
            handler.removeCallbacks(progressTicker);
            setState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) play(intent);
    }

    /**
     * Moves to the next track of the list by its order and repeat mode and plays it.
     */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.currentItem());
            onPlaybackSkipped();
        }
    }

    /**
     * Moves to the previous track of the list and plays it.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.currentItem());
            onPlaybackRewound();
        }
    }

    void stop() {
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /**
     * Starts the prepared player, and the progress reports with it.
     */
    void startPlayer() {
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.START)) {
            player.start();
            handler.removeCallbacks(progressTicker);
            handler.postDelayed(progressTicker, 1000);
        }
    }

    private void resumePlayer() {
        startPlayer();
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
    }

    /**
     * Prepares a new player for the item: a bundled file from the assets, under the list's folder
     * when it has one, or a remote address.
     */
    private void startTrack(AudioItem item) {
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        currentItem = item;
        player = new ManagedMediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist == null ? null : playlist.folder;
                String filename = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(filename);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.velsatix.shaniatwainsongs.broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayer();
    }

    /**
     * A finished track moves the list on: the same track again with ONE_TRACK, the first again
     * after the last with ALL_TRACKS, otherwise the next one until the list ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && currentItem == playlist.currentItem()
                && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        onError(getString(R.string.audio_playback_error, getCurrentTitle()));
        return true;
    }

    public void seekTo(int position) {
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(TimeFormat.format(position), position);
        }
    }

    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playerState = state;
        updateState();
        Intent intent = new Intent("com.velsatix.shaniatwainsongs.broadcast.STATE_CHANGED");
        intent.putExtra("com.velsatix.shaniatwainsongs.extra.STATE", state.name());
        intent.putExtra("com.velsatix.shaniatwainsongs.extra.PLAYER_TYPE", getServiceType());
        broadcast(intent);
    }

    /**
     * Holds the audio focus while a track is on, and gives it back once stopped.
     */
    void updateState() {
        if (playbackState == PlaybackState.Stopped) {
            if (audioFocusState != AudioFocusState.NoFocus) audioFocusRequester.abandonFocus();
        } else if (audioFocusState == AudioFocusState.NoFocus
                && audioFocusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    /**
     * Shows the now-playing text in the service's notification and tells the app.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
        Intent intent = new Intent("com.velsatix.shaniatwainsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.velsatix.shaniatwainsongs.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

//</editor-fold desc="Playback">

//<editor-fold desc="Hooks">

    protected void onError(String errorMessage) {
        Intent intent = new Intent("com.velsatix.shaniatwainsongs.broadcast.ERROR");
        intent.putExtra("com.velsatix.shaniatwainsongs.extra.ERROR_MESSAGE", errorMessage);
        broadcast(intent);
    }

    protected void onTrackProgress(String currentTime, long position) {
        Intent intent = new Intent("com.velsatix.shaniatwainsongs.broadcast.POSITION_CHANGED");
        intent.putExtra("com.velsatix.shaniatwainsongs.extra.SEEK_POSITION", (int) position);
        broadcast(intent);
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackRewound() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    int getNotificationId() {
        return 2;
    }

    int getServiceType() {
        return 1;
    }

//</editor-fold desc="Hooks">

//<editor-fold desc="State">

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setFromUserAction(boolean fromUserAction) {
        this.fromUserAction = fromUserAction;
    }

    /**
     * The title of the current track, or the no_track text.
     */
    public String getTitle() {
        String title = getCurrentTitle();
        return title.length() > 0 ? title : getString(R.string.no_track);
    }

    public String getCurrentTitle() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /**
     * True until a track has been started.
     */
    public boolean isStarting() {
        return player == null && playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether a track is loaded, so its position and duration are known.
     */
    public boolean hasTrack() {
        return player != null && (isPlaying() || isPaused());
    }

    public int getPosition() {
        return player != null && player.canPerform(ManagedMediaPlayer.Operation.GET_CURRENT_POSITION)
                ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && player.canPerform(ManagedMediaPlayer.Operation.GET_DURATION)
                ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

//</editor-fold desc="State">
}
