/*
 * An audio player screen that lists the tracks of one playlist and drives AudioService for
 * playback and AudioCacheService for downloads, binding to the audio service in onStart and
 * unbinding in onStop. The playlist is either built directly from resource string arrays or loaded
 * and expanded by the Audio235126_PlaylistManager service, which hands the result back through a
 * static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Each new list is
 * synced into the audio service so the playing track stays selected. Playback state returns
 * through AudioServiceReceiver broadcasts and a once-per-second progress poll, and these update
 * the seek bar, title, time labels and play/pause buttons. Shuffle and repeat modes live in one
 * shared preferences file and are pushed to the local list, the service's list and the indicator
 * icons together. Track info, ringtone setting with its two permission steps, sharing and cache
 * actions run from a per-track context menu.
 */
package com.velsatix.shaniatwainsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * As View.OnClickListener it receives the player control taps, and as the two PlaylistAdapter
 * interfaces it receives row clicks and builds each row's context menu. The adapter is created
 * with this activity passed for both roles.
 */
public class Audio235126 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  // Dialog ids
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS = 3;

  // Context menu groups
  private static final int RINGTONE_OPTION = 1;
  private static final int NOTIF_OPTION = 2;
  private static final int ALARM_OPTION = 3;
  private static final int SHARE_ITEM_OPTION = 4;
  private static final int TRACK_INFO_OPTION = 6;
  private static final int CACHE_ITEM_QUEUE_OPTION = 11;
  private static final int CACHE_ITEM_DOWNLOAD_OPTION = 12;
  private static final int CACHE_ITEM_CANCEL_OPTION = 13;
  private static final int CACHE_ITEM_PLAY_OPTION = 14;
  private static final int CACHE_ITEM_RESUME_OPTION = 15;
  private static final int CACHE_ITEM_PAUSE_OPTION = 16;
  private static final int CACHE_ITEM_STOP_OPTION = 17;
  private static final int CACHE_ITEM_REFRESH_OPTION = 18;
  private static final int CACHE_ITEM_DELETE_OPTION = 19;

  private static boolean defaultFlag = true;
  /**
   * One checker shared by every instance; isParentReachable passes it this activity and a layout
   * name.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Starting color for accent tints. applyThemeColors replaces it from the toolbar swatch or
   * theme, and the shuffle and repeat indicators read it when they switch modes.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;

  // UI elements
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView; // track title while playing
  private TextView totalTimeView; // total track time during playback
  private TextView currentTimeView; // elapsed time during playback
  private SeekBar seekBar; // playback position
  /**
   * Visibility that blinkTask applies on its next run; each run applies it to the elapsed-time
   * label and then flips it, so the label alternates while paused.
   */
  private boolean blinkVisible = false;

  /**
   * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
   * instance state, and the Stopped and now-playing handlers compare it with the no-track string
   * to decide whether to clear the title.
   */
  private String statusText;

  private int toolbarColor;

  /**
   * These flags decide which entries onItemContextMenu adds and whether onContextItemSelected acts
   * on them; showShareAction decides whether the share action stays in the options menu.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
   * runs; onStart checks both so it never binds twice, and onStop unbinds if either is set and
   * clears both.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  /**
   * The list shown by the adapter. It may be swapped for the audio service's own instance when the
   * two match, so that index changes made by the service show in the list.
   */
  private Playlist playlist;

  /**
   * playlistExpandable says the list is built by the playlist manager; needRefreshAction keeps the
   * refresh menu item; startProgressPending remembers a progress request made before the menu
   * existed. The first three are saved across recreation.
   */
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  private boolean startProgressPending;
  private boolean retainingInstance;

  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and stays null when needRefreshAction
   * is false; showRefreshAction and hideRefreshAction check it before touching the action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * Read from the default display in onCreate; -1 means it was not read.
   */
  private int displayRotation = -1;

  /**
   * Receives the audio service once binding completes and brings the screen and the service's
   * playlist into agreement.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder returned by the service is a ServiceBinder whose serviceRef yields the service
      // instance, which is cast to AudioService.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Establish the seek bar state
      updateSeekBar();
      // A paused service on connect starts the blinking time label, the same as a Paused broadcast
      // would.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Set up the playlist to play
      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // An empty or missing service playlist gets ours, starting from index 0 with the
        // user-action flag cleared.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          // The audioService does not have a playlist; give it our copy
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setFromUserAction(false);
        } else if (playlist.matches(currentPlaylist)) {
          // The audioService has the same playlist; use the one that it has instead of ours.
          playlist = currentPlaylist;
          audioService.startIndex = 0;
          audioService.setFromUserAction(false);
          // Be sure the adapter is using the correct playlist.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(currentPlaylist);
        }
        // pendingAutoLoad is set false in onCreate; when it is true here, track 0 starts once a
        // playlist exists, and the flag is cleared so this happens only once.
        if (pendingAutoLoad) {
          playTrackAt(0);
          pendingAutoLoad = false;
        }
      }

      // Establish the controller state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; the audioService reference stays until onDestroy clears
      // it.
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioCache.Listener cacheObserver;

  /**
   * Binds the cache service and makes it use this screen's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      AudioCacheService cache = cacheService;
      // If no cache file is loaded, ours is loaded directly. If ours is already loaded, any
      // pending switch is dropped. If another file is loaded, ours is recorded as pending and the
      // current one is saved first, so switching does not lose its entries.
      String filename = "Audio235126_cache.dat";
      if (filename.length() > 0) {
        if (cache.loadedFilename == null || cache.loadedFilename.length() == 0) {
          cache.loadCache(filename);
        } else if (filename.equals(cache.loadedFilename)) {
          // We are already using the right cache
          cache.pendingLoadFilename = "";
        } else {
          // Save before we change caches
          cache.pendingLoadFilename = filename;
          cache.saveCache(cache.loadedFilename);
        }
      }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache observer is dropped along with the binding.
      cacheObserver = null;
    }
  };

  // Intent receivers for service broadcast data
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Broadcast handler for playback events. Every branch sits behind isPlayingCurrentPlaylist, so
   * events from a service that is playing another list leave this screen untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.velsatix.shaniatwainsongs.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.STATE");
          // The state extra holds an enum constant name; valueOf throws IllegalArgumentException
          // for a name that is not a PlaybackState.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Stopped resets position and buttons, ends blinking and shows the label, and clears
            // the title unless it already shows the no-track string.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;

            // Preparing shows the incoming track's title and zeroes the seek bar and elapsed time
            // before any position updates arrive.
            case Preparing:
              if (audioService != null) setTitleText(audioService.getTitle());
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;

            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;

            default:
              break;
          }
          // Every state change redraws the rows so the row for the current track can reflect the
          // new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.velsatix.shaniatwainsongs.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // Position updates move the seek bar and elapsed-time label; a missing extra reads as
            // 0.
            int seekPosition = intent.getIntExtra("com.velsatix.shaniatwainsongs.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          }
        } else if ("com.velsatix.shaniatwainsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.NOW_PLAYING_TEXT");
          // Empty or missing now-playing text is replaced by the no-track string. When the service
          // is Stopped and the saved title is something other than the no-track string, the new
          // text is replaced by an empty string.
          if (text != null && text.length() != 0) {
            // If the service is stopped and we have a status message saved, do not update it
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTitleText(text);
        } else if ("com.velsatix.shaniatwainsongs.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do when the track data changes
        } else if ("com.velsatix.shaniatwainsongs.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.ERROR_MESSAGE");
          if (message != null) {
            setTitleText(message);
          }
        }
      }
    }
  }

  /**
   * Registered nowhere in this class and its onReceive has an empty body.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Checks the cache against the playlist and the files on external storage.
  private CacheStatusTask cacheTask;
  /**
   * Reconciles cache entries with the playlist, the files on external storage and the service's
   * playback in the background, and returns a Boolean telling onPostExecute whether rows need
   * redrawing. The activity field must be set before execute, because doInBackground reads it
   * straight away.
   */
  final class CacheStatusTask extends AsyncTask {
    Audio235126 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean cacheChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        String state = Environment.getExternalStorageState();
        // Despite its name this only reflects the storage state: mounted or mounted read-only
        // counts as readable; any other state treats every downloaded file as missing.
        boolean hasFilePermission = Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean connectionAvailable = ConnectivityChecker.isConnected();

        if (activity.audioService != null) {
          boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());

          // When the playlists differ, nowPlaying is the empty item, so its uri check below makes
          // no row count as playing.
          AudioItem nowPlaying = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int totalCount = activity.playlist.size();
          for (int i = 0; i < totalCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.itemAt(i);
            if (item != null) {
              String itemUrl = item.uri;

              boolean itemIsPlaying;
              if (nowPlaying != null && item.uri != null && nowPlaying.uri != null) {
                // Items are matched through AudioItem.keyOf on both uris, compared without case,
                // so two uris with equal keys count as the same track.
                itemIsPlaying = AudioItem.keyOf(item.uri).equalsIgnoreCase(AudioItem.keyOf(nowPlaying.uri));
              } else {
                itemIsPlaying = false;
              }

              if (activity.cacheService.contains(itemUrl)) {
                // Verify downloaded files with the external storage
                CacheItem ci = activity.cacheService.getItem(itemUrl);
                // A cache entry marked downloaded whose file no longer exists, or cannot be
                // checked, is marked not downloaded.
                if (ci.downloaded) {
                  if (!(hasFilePermission && activity.cacheService != null
                          && itemUrl != null && itemUrl.length() > 0
                          && new File(activity.cacheService.getFilePath(itemUrl)).exists())) {
                    activity.cacheService.setDownloaded(itemUrl, false);
                    cacheChanged = true;
                  }
                }

                // Restart downloads
                CacheItem.State itemState = ci.status;
                // Queued entries are restarted only while a connection is available, and only for
                // cacheable items that are not live streams.
                if (connectionAvailable && itemState == CacheItem.State.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.downloadAudio(item.uri, false, false);
                  }
                } else if (itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING) {
                  // Check for incorrect play state
                  if (!playlistsMatch || !itemIsPlaying) {
                    activity.cacheService.setStatus(itemUrl, CacheItem.State.STOPPED);
                    cacheChanged = true;
                  }
                }
              } // End if service has the item

              // The current item's status is set from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state leaves it as set above.
              if (playlistsMatch && itemIsPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(itemUrl, CacheItem.State.STREAMING);
                    cacheChanged = true;
                  } else {
                    activity.cacheService.setStatus(itemUrl, CacheItem.State.PLAYING);
                    cacheChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(itemUrl, CacheItem.State.PAUSED);
                  cacheChanged = true;
                }
              }
            } // End if item is valid
          } // end for each item
        } else {
          int totalCount = activity.playlist.size();
          for (int i = 0; i < totalCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.itemAt(i);
            if (item != null) {
              String itemUrl = item.uri;
              if (activity.cacheService.contains(itemUrl)) {
                // Verify downloaded files with the external storage
                CacheItem ci = activity.cacheService.getItem(itemUrl);
                if (ci.downloaded) {
                  if (!(hasFilePermission && activity.cacheService != null
                          && itemUrl != null && itemUrl.length() > 0
                          && new File(activity.cacheService.getFilePath(itemUrl)).exists())) {
                    activity.cacheService.setDownloaded(itemUrl, false);
                    cacheChanged = true;
                  }
                }
              }
            } // End if item is valid
          } // end for each item
        } // end if audio service is valid
      } else if (activity.playlist != null) {
        // The cache service is not bound; there is nothing to verify
      }
      return cacheChanged;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a Boolean, and only a true result that was not cancelled redraws
      // the rows.
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // Refresh the presentation
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
      // Do nothing
    }
  } // end async task

  /**
   * Set false in onCreate and cleared again after refreshAdapter or onServiceConnected acts on it.
   */
  private boolean pendingAutoLoad;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity; showTrackInfo and the asset-failure path use it to reach that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Each run sets the elapsed-time label from blinkVisible and then flips the flag; startBlinking
   * and stopBlinking schedule and cancel its tick.
   */
  private DelayedToggler blinkTask = new DelayedToggler(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Position of this class in the activity list, found in onCreate; -1 when it is not listed. The
   * share text uses it to look up the activity title.
   */
  int activityIndex = -1; // Index into the overall list of activities

  // Track info cache
  boolean showingTrackInfo;
  /**
   * Set when the info menu entry is picked and read in onPrepareDialog to start the fetch; cleared
   * by showTrackInfo, cancellation and onDestroy. It is saved in instance state so a fetch can
   * restart after recreation.
   */
  AudioItem pendingInfoItem; // Having a non-null pending item also tells us the asynctask is working
  private SetRingtoneReceiver ringtoneReceiver;
  TrackInfoTask infoTask;
  /**
   * Compared with a live stream's uri in hasNewHtml; an equal uri skips the fetch and opens the
   * dialog with empty metadata. It is saved and restored under its own key.
   */
  volatile String lastBadHtml;

  private PlaylistManagerReceiver playlistReceiver;

  // For recovering the track info dialog
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY; // Scroll position of description

  // Pending permission request, kept for the return from settings
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  /**
   * Polls the service position, updates the seek bar and label, and reposts itself every 1000 ms
   * while the service is playing; once it is not playing the chain ends until updateSeekBar posts
   * it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormat.format(currentPosition));
        } else {
          // The service reports -1 when it has no position; the bar is given that value and the
          // label shows 0:00.
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Continue updates while playing
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * True only when both the service and a local list exist and Playlist.matches says the service's
   * list is this one; many controls and every broadcast use this to ignore a service that is
   * playing another list.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      return (playlist.matches(currentPlaylist));
    }
    return false;
  }

  /**
   * Removes the pending tick, marks the toggler idle and forces the label visible so it cannot be
   * left hidden mid-blink. Nothing happens while the label has not been found.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      DelayedToggler toggler = blinkTask;
      toggler.handler.removeCallbacks(toggler.tick);
      toggler.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Posts the first tick only when the toggler is idle, so repeated Paused events do not stack
   * several ticks.
   */
  private void startBlinking() {
    if (blinkTask != null) {
      DelayedToggler toggler = blinkTask;
      if (!toggler.running) {
        toggler.handler.postDelayed(toggler.tick, toggler.delayMillis);
        toggler.running = true;
      }
    }
  }

  /**
   * Finds the seek bar if it was dropped in onStop, then zeroes it and the label.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing is shown when a sound is set or fails to be set
    }
  }

  /**
   * From API 23 writing system settings needs a grant the user gives in system settings; below
   * that the permission is assumed.
   */
  private boolean canWriteSettings() {
    boolean result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  /**
   * Reacts to the playlist manager's load, expand and error broadcasts; PLAYLIST_SAVED needs no
   * action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // If the audio service is using the current playlist, switching to the new one should be transparent.
        boolean newPlaylistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        // The modes are read from preferences before the swap and stamped onto the loaded list, so
        // a stored file cannot override the user's current choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio235126_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the loaded playlist back to storage.
          savePlaylist();

          if (newPlaylistIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored list could be loaded, so one is built by expanding the resource track arrays.
        expandPlaylist();
      } else if ("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // If the audio service is using the current playlist, switching to the new one should be transparent.
        boolean newPlaylistIsCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio235126_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();

          // Keep these states tracking correctly
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (newPlaylistIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Ends the refresh progress whether or not a new list arrived.
        hideRefreshAction();
      } else if ("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has a handler: it ends the refresh progress. valueOf throws for a
        // name that is not a PlaylistStatus.
        String statusString = intent.getStringExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands the new playlist to the audio service, keeping the track that is playing selected.
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        // Called just before the field comparisons below.
        Playlist.prepareComparison();
        Playlist current = playlist;
        boolean sameList;
        if (current == serviceList) {
          sameList = true;
        } else if (current != null) {
          sameList = ObjectUtils.equal(serviceList.id, current.id)
                  && ObjectUtils.equal(serviceList.title, current.title)
                  && ObjectUtils.equal(serviceList.ownerClassName, current.ownerClassName)
                  && ObjectUtils.equal(serviceList.folder, current.folder)
                  && ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                  && ObjectUtils.equal(serviceList.source, current.source)
                  && ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                  && ObjectUtils.equal(serviceList.expanderState, current.expanderState)
                  && ObjectUtils.equal(serviceList.items, current.items)
                  && ObjectUtils.equal(serviceList.order, current.order);
        } else {
          sameList = false;
        }
        if (!sameList) {
          if (!serviceList.matches(newList)) {
            return;
          }
          // The service's own index is used unless it is -1 or points at an item other than the
          // playing one; in that case newList is searched, first with equals and then by uri
          // ignoring case. Example: the service is playing an item whose uri equals the fourth
          // entry's uri in newList, so index becomes 3.
          int index = serviceList.currentIndex();
          if (index == -1 || !AudioItem.isSameItem(serviceList.itemAt(index), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            index = -1;
            if (nowPlaying != null) {
              // Look for the playing item, first by identity and then by its address
              if (newList.items != null) {
                int size = newList.items.size();
                for (int i = 0; i < size; i++) {
                  if (nowPlaying.equals(newList.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                String uri = nowPlaying.uri;
                if (newList.items != null && uri != null) {
                  int size = newList.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newList.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index that is not valid, including -1 when nothing was found, leaves newList's
          // current index unchanged.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  /**
   * Builds the share text: the title followed by the non-empty details in parentheses, then the
   * uri for remote items. Example: title Song, artist A, no album, year Y, local item gives "Song
   * (A, Y)". An item without a title gives its uri or an empty string, and the result is wrapped
   * in the listening_to string.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      nowPlaying = item.title;
      if (nowPlaying != null && nowPlaying.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          if (hasArtist) {
            nowPlaying += artist;

            if (hasAlbum) nowPlaying += ", " + album;
            if (hasYear) nowPlaying += ", " + year;
          } else if (hasAlbum) {
            nowPlaying += album;
            if (hasYear) nowPlaying += ", " + year;
          } else if (hasYear) {
            nowPlaying += year;
          }

          nowPlaying += ")";
        }

        // Include the address of the stream
        if (item.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        } else {
          nowPlaying = "";
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * The list is placed on the manager's static current playlist before the SAVE request is sent,
   * so the service writes this list under the fixed file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.SAVE", null, this, Audio235126_PlaylistManager.class);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILENAME", "Audio235126_playlist.json");
    Audio235126_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Selects the index in the local list, then reads the item from the adapter's list, which may be
   * a different instance. Nothing is sent unless both the item and the service exist. Clearing
   * titleView makes the next updateSeekBar set the title again, and an unbound service is bound
   * with the same intent.
   */
  private void playTrackAt(int index) {
    // Plays the track at the given list index.
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null && adapter.playlist != null) item = adapter.playlist.itemAt(index);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setFromUserAction(false);

      String action = audioService.getPlayAction();
      Intent intent = new Intent(action, null, this, audioService.getClass());
      intent.putExtra("com.velsatix.shaniatwainsongs.extra.TRACK_INDEX", index);
      startService(intent);

      titleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, a rationale dialog or the
   * system prompt runs, and the answer arrives in onRequestPermissionsResult with the option
   * constant as request code and the track index kept in pendingRequestArg. With it, the option is
   * mapped to its RingtoneManager type and the sound is set at once.
   */
  private void requestSaveWithPermission(int ringtoneType, int trackIndex) {
    pendingRequestCode = ringtoneType;
    pendingRequestArg = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio235126.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE:
                      default: {
                        // User said no
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                      }
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // User cancelled the request
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        // The option constant doubles as request code, which is how onRequestPermissionsResult
        // picks the sound type.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // We already have permission
      switch (ringtoneType) {
        case RINGTONE_OPTION:
          startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIF_OPTION:
          startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_OPTION:
          startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Reset the pending settings; we are done
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Explains why write-settings access is needed and opens the system screen for it. The return
   * arrives in onActivityResult with request code 50, which re-enters requestSaveWithPermission
   * with the pending option and index.
   */
  private void requestSettingsPermission(int ringtoneType, int trackIndex) {
    pendingRequestCode = ringtoneType;
    pendingRequestArg = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.velsatix.shaniatwainsongs"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    // User said no
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // User cancelled the request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  /**
   * Checks in order: storage mounted, a playlist, a valid index and non-null item, not a live
   * stream, and telephony when the type is ringtone. Each failure shows its own toast; otherwise
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void startSetSoundService(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // OK
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.itemAt(index);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.velsatix.shaniatwainsongs.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.velsatix.shaniatwainsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.velsatix.shaniatwainsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Creates the adapter on first use, otherwise points it at the current list, then scrolls to the
   * position saved by savePlaylistState. A pending auto-play starts track 0 only when the service
   * is starting, or is paused on a different list.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // Create a new adapter for this list
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // We can use the preference system to remember the list index.
      int listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      // Start playing, if requested
      if (pendingAutoLoad && playlist != null && audioService != null) {
        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
        if (audioService.isStarting() || (audioService.isPaused() && !playlistsMatch)) {
          playTrackAt(0);
        }
        pendingAutoLoad = false;
      }
    }
  }

  /**
   * Asks the manager to load the stored file with the given maximum age; onCreate passes
   * 86,400,000 ms, that is 24 h, or 0 when track info is being restored.
   */
  private void loadPlaylistIfStale(long maximumAgeMillisecs) {
    // Loads the saved playlist unless it is older than the given age
    Intent intent = new Intent("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.LOAD", null, this, Audio235126_PlaylistManager.class);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILENAME", "Audio235126_playlist.json");
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillisecs);
    startService(intent);
  }

  /**
   * Places an empty list with this screen's id, modes and owner class on the manager's static
   * current playlist, then asks the manager to fill it from the four resource arrays and save it
   * afterwards. The application context keeps the request tied to the application rather than to
   * this activity. The refresh progress shows until PLAYLIST_EXPANDED or an expand error.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio235126_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio235126/playlist_718147_686881_235126";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;

    // Get shuffle and repeat modes from the preferences, the list or the audio service
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio235126_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235126_track_files);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235126_track_titles);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio235126_track_descriptions);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio235126_track_types);
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.FILENAME", "Audio235126_playlist.json");
    intent.putExtra("com.velsatix.shaniatwainsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Show the progress bar while expanding
    showRefreshAction();
  }

  /**
   * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf throws on an
   * unknown stored name rather than returning null, so the fallback below applies only when no
   * preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    // Use the saved preference, regardless of the audio service's tracking.
    SharedPreferences settings = getSharedPreferences("com.velsatix.shaniatwainsongs.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      String modeText = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeText);
    }

    // Fall back to the playlist or the audio service
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
   * fallback order: local list, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    // Use the saved preference, regardless of the audio service's tracking.
    SharedPreferences settings = getSharedPreferences("com.velsatix.shaniatwainsongs.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      String shuffleModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
    }

    // Fall back to the playlist or the audio service
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * SHUFFLE only retints the current drawable with the accent color; every other mode resets the
   * shuffle drawable and uses the plain icon color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleStatus = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleStatus != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleStatus.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleStatus.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleStatus.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shuffles the local list when turning shuffle on, then updates the service's list, refreshes
   * the indicator, saves PLAYLIST_MODE synchronously with commit and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    // Update the current playlist, if there is one
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Update the service's playlist, if there is one.
    Playlist serviceList = null;
    if (audioService != null)
      serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Share our shuffled order when the sizes agree; otherwise shuffle the service's list itself.
        boolean playlistReadyForShuffle = false;
        if (playlist != null) {
          Playlist userPlaylist = playlist;
          if (userPlaylist != null && userPlaylist.order != null) {
            if (serviceList.items == null || serviceList.items.size() == 0
                    || userPlaylist.order.size() == serviceList.items.size()) {
              playlistReadyForShuffle = true;
              serviceList.order = new ArrayList<>(userPlaylist.order);
            }
          }
        }

        if (!playlistReadyForShuffle) {
          serviceList.shuffle();
        }
      }
    }

    // Update the indicator
    updateShuffleIndicator(shuffleMode);

    // Save to prefs
    SharedPreferences settings = getSharedPreferences("com.velsatix.shaniatwainsongs.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0)
      showToast(text);
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the repeat drawable,
   * tinted with the accent color only when repeating.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatStatus = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatStatus != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatStatus.setColorFilter(ThemeUtils.colorFromAttr(this, R.attr.colorPrimary));
          repeatStatus.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatStatus.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatStatus.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatStatus.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and the local list, refreshes the indicator and stores
   * REPEAT_MODE with commit; no toast when text is null or empty, as from the options menu.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    // Save to prefs
    SharedPreferences settings = getSharedPreferences("com.velsatix.shaniatwainsongs.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0)
      showToast(text);
  }

  /**
   * Stores the first fully visible row, with -1 (none fully visible) stored as 0, for
   * refreshAdapter to scroll back to. With a playlist it also stores the player state name and
   * current index; playerState must then be non-null, since name() is called on it.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Always save the list position
          editor.putInt("listIndex", listIndex);

          // Save the player state
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }

          // Save the editor
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog fetches a live
   * stream's details only then.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * The same click listener serves both buttons; it tells them apart by the which argument, and
   * cancelling the dialog runs the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener);
    builder.setNegativeButton(android.R.string.cancel, okListener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * One Toast is kept and its text replaced, so rapid mode changes show the latest message instead
   * of queueing several toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }

    }
  }

  /**
   * statusText is updated even when the view cannot be found, so saved state still holds the
   * latest title.
   */
  private void setTitleText(String title) {
    statusText = title;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * Pause shows, and play hides, only when playing is true and the service is on this list;
   * otherwise play shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean currentPlaylistPlaying = (playing && isPlayingCurrentPlaylist());

    // Show or hide play based on playing state
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (currentPlaylistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show or hide pause based on playing state
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (currentPlaylistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * -1 means no swatch color: the toolbar theme's primary color is used when a theme exists,
   * otherwise the previous accent is kept. Icons default to the accent and take the theme's tint
   * when there is one. Buttons, time labels and title use the accent; shuffle and repeat use the
   * icon color.
   */
  private void applyThemeColors(int toolbarAccentColor) {
    if (toolbarAccentColor != -1) {
      accentColor = toolbarAccentColor;
    } else {
      // Without a swatch color, take the color from the toolbar theme, if there is one
      int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        accentColor = ThemeUtils.primaryColor(ThemeUtils.themeById(this, toolbarThemeId));
      }
    }

    iconColor = accentColor; // default icon color to text color

    // Override the icon color with a theme tint, if available.
    int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      iconColor = ThemeUtils.accentTint(ThemeUtils.themeById(this, toolbarThemeId), accentColor);
    }

    // Tint the controls to match the toolbar
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(accentColor);

    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(accentColor);

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(accentColor);
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns off the
   * ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the menu item present the progress view expands now; otherwise startProgressPending makes
   * onCreateOptionsMenu expand it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Maps RingtoneManager types to display names for the toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }

  /**
   * Metadata is compared by reference with what TrackMetadata.empty() returns. With metadata, a
   * non-empty stream title is appended to the item title after two line separators, and listener
   * counts and bitrate form the trackInfoShoutcast text. Artist, album and year are set empty, so
   * onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
              .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                      : getString(R.string.metadata_status_offline)).append(newline)
              .append(getString(R.string.metadata_current_listeners,
                      metadata.currentListeners, metadata.uniqueListeners)).append(newline)
              .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
              .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
              .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * May be called from a task callback; infoTask and pendingInfoItem are cleared at once, while
   * dialog work is posted to the handler so the progress dialog is removed before the info dialog
   * is shown.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(TRACK_INFO_PROGRESS);
          fillTrackInfo(item, metadata);
          // A newly shown dialog starts its description at the top; only a restored dialog uses a
          // saved scroll position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
        }
      });
    }
  }

  /**
   * Looks the seek bar up again each time, since onStop drops it. It is enabled only when the
   * service is on this list; then range, position, total time and title come from the service,
   * polling restarts after 1000 ms if playing, and a new change listener is installed.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Also check that the service has the track data before trying to enable the controls
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Range is the track duration
          seekBar.setMax(audioService.getDuration());
          // Sync up the UI with the current state
          if (titleView == null) setTitleText(audioService.getTitle());
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Re-start position updates if it is already playing at this moment.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // The audio service is there but there is no track loaded yet
          seekBar.setProgress(0);
        }
        // Only user drags act: they seek when the service is on this list, and the label follows
        // the drag in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only seek when the service is playing this playlist
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      // Start up the audio service for this track
      playTrackAt(position);
    }
  }

  /**
   * Each entry's group is its option constant and its item id the track position, which
   * onContextItemSelected reads back. The ringtone entry needs telephony as well as allowRingtone;
   * track info appears only for a non-null item.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.itemAt(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        String txt = getString(R.string.audio_context_menu_track_info);
        menu.add(TRACK_INFO_OPTION, position, Menu.NONE, txt);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone && hasTelephony()) {
        String txt = getString(R.string.audio_context_menu_ringtone);
        menu.add(RINGTONE_OPTION, position, Menu.NONE, txt);
      }
      if (allowNotification) {
        String txt = getString(R.string.audio_context_menu_notification_sound);
        menu.add(NOTIF_OPTION, position, Menu.NONE, txt);
      }
      if (allowAlarm) {
        String txt = getString(R.string.audio_context_menu_alarm_sound);
        menu.add(ALARM_OPTION, position, Menu.NONE, txt);
      }
      if (allowShare) {
        String txt = getString(R.string.audio_context_menu_share);
        menu.add(SHARE_ITEM_OPTION, position, Menu.NONE, txt);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio235126_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns the same class-name array that onCreate searches to find activityIndex.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the return from the write-settings screen. With access granted, the pending
   * request continues to the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: // Return from settings write permission
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestArg != -1) {
            requestSaveWithPermission(pendingRequestCode, pendingRequestArg);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the local list to the service and starts the current index; pause and stop just
   * send their actions. Previous and next go to the service when it plays this list, otherwise
   * they move only the local selection and redraw the rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          String action = audioService.getPlayAction();
          int listIndex = 0;
          if (playlist != null) {
            listIndex = playlist.currentIndex();
          }
          Intent intent = new Intent(action, null, this, audioService.getClass());
          intent.putExtra("com.velsatix.shaniatwainsongs.extra.TRACK_INDEX", listIndex);
          intent.putExtra("com.velsatix.shaniatwainsongs.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Step back in the list
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // Advance to next
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS, then OFF again.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Menu items with id -1 do not come from onItemContextMenu and go to the base class; for the
   * rest the group selects the action and the id is the track position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    final int index = item.getItemId();

    if(index == -1) {
      handled = super.onContextItemSelected(item);
    }else{
      switch (item.getGroupId()) {
        case SHARE_ITEM_OPTION:
          if (allowShare) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem shareItem = playlist.itemAt(index);
              if (shareItem != null) {
                String shareText = formatNowPlaying(shareItem);
                // When the text is empty the share falls back to the activity title looked up by
                // activityIndex.
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) startActivity(shareIntent);
          }
          break;
        // Uses the bound cache service directly, otherwise starts it with a DELETE intent carrying
        // the item's uri.
        case CACHE_ITEM_DELETE_OPTION:
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteFile(audioItem.uri);
              } else {
                // Start the service with the request
                String action = "com.velsatix.shaniatwainsongs.AudioCache.action.DELETE";
                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // For the playing current item of this list, the service rewinds to 0 and the cached
        // progress is reset; otherwise only cached progress resets, and without a cache service
        // nothing changes or redraws.
        case CACHE_ITEM_REFRESH_OPTION:
          if (audioService != null && playlist != null) {
            boolean refreshed;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(index)) {
              // Rewind the playing track
              audioService.startIndex = 0;
              audioService.setFromUserAction(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.uriAt(index), 0);
              }
              refreshed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.uriAt(index), 0);
              refreshed = true;
            } else {
              refreshed = false;
            }
            if (refreshed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        // Stop and pause act only on this list's current item while the service plays this list;
        // other rows are ignored.
        case CACHE_ITEM_STOP_OPTION:
          // If playing user-selected track in this service, stop it
          if (audioService != null && playlist != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (playlistsMatch && playlist.isCurrentItem(index)) {
              // Stop it
              audioService.startIndex = 0;
              audioService.setFromUserAction(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case CACHE_ITEM_PAUSE_OPTION:
          if (audioService != null && playlist != null) {
            boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
            if (playlistsMatch && playlist.isCurrentItem(index)) {
              // Pause it
              audioService.startIndex = 0;
              audioService.setFromUserAction(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Play and resume both go through playTrackAt, which gives the service this list.
        case CACHE_ITEM_PLAY_OPTION:
        case CACHE_ITEM_RESUME_OPTION:
          // Might have to change playlist
          playTrackAt(index);
          break;
        // Only cacheable items that are not live streams download; the bound service is used when
        // present, otherwise the cache service is started with the uri and AUTOPLAY false.
        case CACHE_ITEM_DOWNLOAD_OPTION:
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadAudio(audioItem.uri, false, false);
              } else {
                // Start the service with the request
                String action = "com.velsatix.shaniatwainsongs.AudioCache.action.DOWNLOAD";
                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs a bound cache service and only acts on an entry whose status is
        // DOWNLOADING; the cancel request goes to FileDownloader through the cache service's
        // context.
        case CACHE_ITEM_CANCEL_OPTION:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null) {
              AudioCacheService service = cacheService;
              String uri = audioItem.uri;
              if (service.cache != null && uri != null && uri.length() > 0) {
                CacheItem.State state = service.cache.getStatus(uri);
                if (state != CacheItem.State.QUEUED && state == CacheItem.State.DOWNLOADING) {
                  String action = "com.velsatix.shaniatwainsongs.FileDownloader.action.CANCEL";
                  Intent intent = new Intent(action, null, service.getApplicationContext(), FileDownloader.class);
                  intent.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", uri);
                  service.startService(intent);
                }
              }
            }
          }
          break;
        // Picking the item only records it and opens the progress dialog; onPrepareDialog for that
        // dialog starts the fetch.
        case TRACK_INFO_OPTION:
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null) {
              // Start fetching the data, then show the result
              pendingInfoItem = audioItem;
              showDialog(TRACK_INFO_PROGRESS);
            }
          }
          break;
        // Same as the download entry except the bound call passes true as its third argument and
        // the started service gets AUTOPLAY true.
        case CACHE_ITEM_QUEUE_OPTION:
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadAudio(audioItem.uri, false, true);
              } else {
                // Start the service with the request
                String action = "com.velsatix.shaniatwainsongs.AudioCache.action.DOWNLOAD";
                Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        // With write-settings access the storage step runs next; without it the settings screen is
        // requested first, and onActivityResult resumes from there. Notification and alarm follow
        // the same path.
        case RINGTONE_OPTION:
          if (allowRingtone) {
            if (canWriteSettings()) {
              // The option codes are mapped to RingtoneManager types later. The settings
              // permission is asked for first when it is missing.
              requestSaveWithPermission(RINGTONE_OPTION, index);
            } else {
              requestSettingsPermission(RINGTONE_OPTION, index);
            }
          }
          break;
        case NOTIF_OPTION:
          if (allowNotification) {
            if (canWriteSettings()) {
              requestSaveWithPermission(NOTIF_OPTION, index);
            } else {
              requestSettingsPermission(NOTIF_OPTION, index);
            }
          }
          break;
        case ALARM_OPTION:
          if (allowAlarm) {
            if (canWriteSettings()) {
              requestSaveWithPermission(ALARM_OPTION, index);
            } else {
              requestSettingsPermission(ALARM_OPTION, index);
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  /**
   * Builds the UI, restores state, and sets up the playlist. The manager service is asked for a
   * list only when it is not already loading or expanding; otherwise its broadcast will deliver
   * the list.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    setToolbarTitle(R.string.Audio235126_activity_title);

    // The controls stub is inflated with the music_controls layout and hidden if inflation yields
    // no view.
    ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (audioControlsStub != null) {
      audioControlsStub.setLayoutResource(R.layout.music_controls);
      audioControlsStub.setInflatedId(View.NO_ID);
      View inflatedView = audioControlsStub.inflate();
      if (inflatedView == null) {
        audioControlsStub.setVisibility(View.GONE);
      }
    }

    // Playback controls
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // The layout must contain the recycler view; it is used without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Find the index of this activity in the list of activities
    if (activityIndex == -1) {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      int classIndex = -1;
      String qualifiedName = getClass().getName();
      String packagePrefix = getPackageName() + ".";
      // Each array entry is a simple class name that is prefixed with the package name. Example:
      // entries X, Audio235126 match the second one when this class sits directly in the app
      // package, so activityIndex becomes 1.
      for (int i = 0, len = classNames.length; i < len; ++i) {
        if (qualifiedName.equals(packagePrefix + classNames[i])) {
          classIndex = i;
          break;
        }
      }
      activityIndex = classIndex;
    }

    boolean restoringTrackInfo;
    if (savedState != null) {
      // Restore the track info state
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedState.getString("LastBad7Html");

      // A saved pending item or an open info dialog means the info dialog is coming back, which
      // changes the maximum playlist age below.
      pendingInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      statusText = savedState.getString("StatusText");
      if (statusText != null) setTitleText(statusText);

      startProgressPending = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    pendingAutoLoad = false;
    // When the manager is busy, its broadcast will deliver the list, so only flags and progress
    // are restored.
    boolean recoverStatusIcon = !Audio235126_PlaylistManager.isLoadingOrExpanding(this);
    if (recoverStatusIcon) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Re-load an existing playlist file, if it is recent enough
        long maxPlaylistAge = 0;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track info is restoring, 0 is passed
        // instead.
        if (!showingTrackInfo && !restoringTrackInfo) {
          maxPlaylistAge = 24 * 60 * 60 * 1000;
        }
        loadPlaylistIfStale(maxPlaylistAge);
      } else {
        // Build the non-expandable list from the resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio235126/playlist_718147_686881_235126";
        builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
        Resources res = getResources();
        builder.setTracks(
                res.getStringArray(R.array.Audio235126_track_files),
                res.getStringArray(R.array.Audio235126_track_titles),
                res.getStringArray(R.array.Audio235126_track_descriptions),
                res.getStringArray(R.array.Audio235126_track_types));
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshAdapter();
      }
    } else {
      // After recreation the restored flags are kept; only a fresh start recomputes them.
      if (savedState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }

      if (Audio235126_PlaylistManager.isExpanding(this)) {
        // Show the progress bar while expanding
        showRefreshAction();
      }
    }

    // Hardware volume keys control the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Initial tint with no swatch color; onToolbarSwatchReady applies the toolbar's text color
    // later.
    applyThemeColors(-1);
  }

  /**
   * The info view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
   * can read its scroll; OK and cancel clear showingTrackInfo. Cancelling the progress dialog
   * cancels a running fetch and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                }).
        setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
                .create();
        break;

      case TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(TRACK_INFO_PROGRESS);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item becomes an always-shown action when allowed. The refresh item is kept only when
   * needRefreshAction is set, and a progress request made earlier is applied now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    final boolean hideSubmenuParent = false;

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, hideSubmenuParent);
  }

  /**
   * Cancelling the info task keeps its callback from reaching showTrackInfo after the activity is
   * gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      // Prevent the task from delivering a result
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
  }

  /**
   * Share text comes from the service's title plus the uri of a remote item, else from the local
   * current item, else from the activity title. The shuffle entries leave handled false, so the
   * base class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (shareText.length() > 0)
                shareText += " ";
              shareText += currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          shareText = formatNowPlaying(playlist.currentItem());
        }

        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      // The list position is saved before expanding so refreshAdapter can scroll back to it when
      // the new list arrives.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves list position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();

    retainingInstance = false;
  }

  /**
   * Fills the info dialog from the trackInfo fields: a missing title shows a placeholder, and each
   * optional section is hidden with its heading and line when its text is empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo && trackInfoView != null) {
          {
            // Title is always present
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
              } else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
          }

          {
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
              if (artistUnderline != null) artistUnderline.setVisibility(View.VISIBLE);
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeader != null) artistHeader.setVisibility(View.GONE);
              if (artistUnderline != null) artistUnderline.setVisibility(View.GONE);
              if (artistText != null) artistText.setVisibility(View.GONE);
            }
          }

          {
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumUnderline = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
              if (albumUnderline != null) albumUnderline.setVisibility(View.VISIBLE);
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeader != null) albumHeader.setVisibility(View.GONE);
              if (albumUnderline != null) albumUnderline.setVisibility(View.GONE);
              if (albumText != null) albumText.setVisibility(View.GONE);
            }
          }

          {
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearUnderline = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
              if (yearUnderline != null) yearUnderline.setVisibility(View.VISIBLE);
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeader != null) yearHeader.setVisibility(View.GONE);
              if (yearUnderline != null) yearUnderline.setVisibility(View.GONE);
              if (yearText != null) yearText.setVisibility(View.GONE);
            }
          }

          {
            View castHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View castUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView castText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (castHeader != null) castHeader.setVisibility(View.VISIBLE);
              if (castUnderline != null) castUnderline.setVisibility(View.VISIBLE);
              if (castText != null) {
                castText.setText(trackInfoShoutcast);
                castText.setVisibility(View.VISIBLE);
              }
            } else {
              if (castHeader != null) castHeader.setVisibility(View.GONE);
              if (castUnderline != null) castUnderline.setVisibility(View.GONE);
              if (castText != null) castText.setVisibility(View.GONE);
            }
          }

          {
            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
              if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.VISIBLE);
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after layout, when the text height is known;
                // scrolling earlier would be clamped to the empty view.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                  scroll.post(new Runnable() {
                    @Override
                    public final void run() {
                      scroll.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
              if (descriptionUnderline != null) descriptionUnderline.setVisibility(View.GONE);
              if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Live streams fetch HTML unless their uri matches lastBadHtml, in which case empty metadata
      // is shown at once. Assets are read through a file descriptor, and other items are read from
      // their uri. Every path ends in showTrackInfo or in removing the progress dialog.
      case TRACK_INFO_PROGRESS: {
        // Start the task that fetches the info of the pending item
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            if (hasNewHtml(item.uri)) {
              pendingInfoItem = item;
              TrackInfoCallback callback = new TrackInfoCallback() {
                @Override
                public final void onTrackInfoReady(AudioItem trackItem, TrackMetadata metadata) {
                  showTrackInfo(item, metadata);
                }
              };
              HtmlFetchTask task = new HtmlFetchTask(callback);
              infoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public final void onTrackInfoReady(AudioItem trackItem, TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            if (item.isAsset()) {
              // The item is an asset resource
              AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;
              try {
                String filename = item.uri;
                // A non-empty playlist folder is prefixed to the asset name; for example folder f
                // and uri t.mp3 open f/t.mp3.
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder))
                  filename = folder + "/" + filename;
                AssetFileDescriptor afd = getAssets().openFd(filename);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(TRACK_INFO_PROGRESS);
                    }
                  });
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(callback);
              infoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // No pending item, as after cancellation or a restore without one, closes the progress
          // dialog.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(TRACK_INFO_PROGRESS);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Put the shuffle and repeat indicators in the correct state
    MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
    SubMenu shuffleModeMenu;
    if (shuffleModeParent != null) {
      shuffleModeMenu = shuffleModeParent.getSubMenu();
      if (shuffleModeMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
      }
    }

    // Get the correct indicator for repeat mode
    MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
    SubMenu repeatModeMenu;
    if (repeatModeParent != null) {
      repeatModeMenu = repeatModeParent.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatModeItem = repeatModeMenu.findItem(menuId);
        if (repeatModeItem != null) repeatModeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the option constant from requestSaveWithPermission; a grant sets the sound
   * for the saved track index. Pending values are reset whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_OPTION: // Set the phone ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetSoundService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIF_OPTION: // Set the default notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetSoundService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_OPTION: // Set the alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetSoundService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset the pending settings; we are done
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Only expanded lists are refreshed here: an EXPANDED status expands again, and a SAVED status
   * reloads the file if it is older than a day.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus state = Audio235126_PlaylistManager.readStatus(this);
      if (state == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (state == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marked while the instance is being retained; onPause clears the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those read in onCreate. The description scroll is read from the live view only
   * while the info dialog is open; otherwise the last value is not saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);

    // Remember if the track info was open, and where its description was scrolled to
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with the START action unless already bound or binding, registers each
   * broadcast receiver once, then syncs the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      String action = "com.velsatix.shaniatwainsongs.audio.action.START";
      Intent intent = new Intent(action, null, this, AudioService.class);
      intent.putExtra("com.velsatix.shaniatwainsongs.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velsatix.shaniatwainsongs.broadcast.STATE_CHANGED");
      filter.addAction("com.velsatix.shaniatwainsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velsatix.shaniatwainsongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.velsatix.shaniatwainsongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.velsatix.shaniatwainsongs.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velsatix.shaniatwainsongs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velsatix.shaniatwainsongs.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.velsatix.shaniatwainsongs.Audio235126.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * task, unbinds, and unregisters every receiver. The cached title and seek bar views are dropped
   * so the next start finds them again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio235126_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * -1 primary color leaves the player panel background unchanged; the text color then becomes the
   * accent through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    // Save and apply the primary color for the player panel
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout playerPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (playerPanel != null) {
        playerPanel.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
    // Do nothing
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
