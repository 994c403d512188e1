package com.velsatix.shaniatwainsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
        extends Service
        implements AudioCache {

//<editor-fold desc="Fields">

//---------------------------------------------------------------------
// Fields
//---------------------------------------------------------------------
    /**
     * The audio cache.
     */
    AudioCache cache = new AudioCacheMap();

    /**
     * The receiver for the file downloader service broadcasts.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The receiver for the cache saver service broadcasts.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The receiver for the cache loader service broadcasts.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The listener for cache events.
     */
    private AudioCache.Listener listener;

    /**
     * Handler bound to the thread that creates this service.
     */
    private final Handler handler = new Handler();

    /**
     * The name of the file that is currently loaded into this cache.
     */
    String loadedFilename = "";

    /**
     * The name of the file that has a pending load into this cache. When
     * this cache is saved, this file is loaded into this cache when done.
     */
    String pendingLoadFilename = "";

    /**
     * Whether a save of this cache is in progress.
     */
    private boolean isSaving;

    /**
     * The name of the file this cache is being saved to.
     */
    private String savingFilename;

    /**
     * Whether a load into this cache is in progress.
     */
    private boolean isLoading;

    /**
     * The name of the file that is being loaded into this cache.
     */
    private String loadingFilename;

//</editor-fold desc="Fields">

    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                // Only the save this service started counts. A reply for any other file, or one
                // arriving after savingFilename was cleared, is ignored.
                if (filename != null
                        && filename.equals(savingFilename)) {

                    // Notify clients that the cache was successfully saved.
                    Intent i = new Intent();
                    i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velsatix.shaniatwainsongs.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // The process is no longer saving.
                    isSaving = false;
                    savingFilename = "";

                    // Load the file that was pending a load.
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        // A load requested during a save waits for the save to end, whether it
                        // succeeded, was cancelled or failed. The pending name is cleared
                        // afterwards so the same load is not started twice.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    // The process is no longer saving.
                    isSaving = false;
                    savingFilename = "";

                    // Load the file that was pending a load.
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    // A failed save still releases the pending load below, just like a successful
                    // one.
                    broadcastError();

                    // The process is no longer saving.
                    isSaving = false;
                    savingFilename = "";

                    // Load the file that was pending a load.
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                // Only the load in progress counts. Replies for other files are ignored and leave
                // the current map in place.
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The loaded map replaces the current one outright. Changes made to the old
                    // map while the load was running are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.velsatix.shaniatwainsongs.extra.AUDIO_CACHE");
                    // If the pending load was for this same file, it is already satisfied.
                    if (loadedFilename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    // The replacement map needs the same forwarding listener that onCreate
                    // attaches. Without it, status changes stop reaching broadcasts and the bound
                    // client.
                    cache.setListener(new AudioCache.Listener() {
                        @Override
                        public void onStatusChanged(String path, CacheItem.State state) {
                            broadcastStatus(path, state);
                            if (listener != null) {
                                listener.onStatusChanged(path, state);
                            }
                        }
                    });
                    broadcastLoaded(filename);

                    isLoading = false;
                    loadingFilename = "";
                }

            } else if ("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    isLoading = false;
                    loadingFilename = "";
                }

            } else if ("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastError();

                    isLoading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver to receive broadcasts from the {@link FileDownloader}.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH");
                    // The flag is set before the status, so anything reacting to DOWNLOADED
                    // already finds the item marked downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                    boolean play = intent.getBooleanExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, play);
                }

            } else if ("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                }

            } else if ("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.State.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader is passed on; otherwise the
                        // generic error goes out with an empty FILE extra.
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

//<editor-fold desc="AudioCache">

//---------------------------------------------------------------------
// AudioCache Implementation
//---------------------------------------------------------------------

    @Override
    public final CacheItem getItem(String uri) {
        // Every delegate checks cache for null, which it is after onDestroy. Getters then return
        // empty values and setters do nothing.
        return cache == null ? CacheItem.empty() : cache.getItem(uri);
    }

    @Override
    public final String getCacheDirectory() {
        return cache == null ? "" : cache.getCacheDirectory();
    }

    @Override
    public final void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, state);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.State state) {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    @Override
    public final CacheItem.State getStatus(String uri) {
        return cache == null ? CacheItem.State.NONE : cache.getStatus(uri);
    }

    @Override
    public final String getFilePath(String uri) {
        return cache == null ? "" : cache.getFilePath(uri);
    }

    @Override
    public final String getFileName(String uri) {
        return cache == null ? "" : cache.getFileName(uri);
    }

    @Override
    public final String generateFilePath(String filename) {
        return cache == null ? "" : cache.generateFilePath(filename);
    }

//</editor-fold desc="AudioCache">

//<editor-fold desc="AudioCacheService">

//---------------------------------------------------------------------
// AudioCacheService Implementation
//---------------------------------------------------------------------

    /**
     * Downloads an audio file URI to the cache directory.
     * @param fromUri The URI to download.
     * @param overwrite If true, then the <code>fromUri</code> will be
     * downloaded again even if it exists in the cache. If false and
     * it exists in the cache, it is not downloaded again.
     * @param play Whether the downloaded file should be played automatically.
     * @return True if the file is already cached or its download was
     * requested, otherwise false.
     */
    public final boolean downloadAudio(final String fromUri, boolean overwrite, boolean play) {

        if (cache == null
                || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Check if the audio is already in the cache.
        if (!overwrite && cache.isDownloaded(fromUri)) {

            final String toPath = cache.getFilePath(fromUri);
            File toFile = new File(toPath);
            // Skipping the download needs both the downloaded flag and the file on disk. A flagged
            // item whose file is gone falls through and is fetched again.
            if (toFile.exists()) {

                // The file is already downloaded and we're not overwriting.
                cache.setStatus(fromUri, CacheItem.State.READY);

                Intent i = new Intent();

                i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", fromUri);
                i.putExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH", toPath);
                i.putExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", play);

                sendBroadcast(i);

                return true;
            }
        }

        // Check for connectivity.
        if (!ConnectivityChecker.isConnected()) {
            // Items already on disk are answered above without a connection; only a real download
            // needs one.
            return false;
        }

        // Mark the item as queued and make sure the cache directory exists.
        cache.setStatus(fromUri, CacheItem.State.QUEUED);

        File cacheDirectory = new File(cache.getCacheDirectory());
        // The result is not checked. It is also false when the directory already exists, so it
        // cannot tell a failure apart.
        cacheDirectory.mkdirs();

        // Download the data.
        String toPath = cache.generateFilePath(fromUri);
        // The generated path is stored before the request is sent, so the downloader's TO_PATH and
        // later getFilePath calls agree.
        cache.setFilePath(fromUri, toPath);
        Intent i = new Intent(this, FileDownloader.class);

        i.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH", cache.getFilePath(fromUri));
        i.putExtra("com.velsatix.shaniatwainsongs.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", play);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        i.putStringArrayListExtra("com.velsatix.shaniatwainsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(i);

        // True means the request was handed to FileDownloader, not that it finished. Results come
        // back through FileDownloaderReceiver.
        return true;
    }

    /**
     * Deletes the cached audio file of a URI. Requires connectivity.
     * @param fromUri The URI.
     * @return True if the deletion was handled, or false if the cache is
     * missing, the URI is empty or not downloaded, or there is no connectivity.
     */
    public final boolean deleteFile(final String fromUri) {

        if (cache == null
                || fromUri == null || fromUri.length() <= 0) {
            return false;

        } else if (!ConnectivityChecker.isConnected()) {
            return false;

        } else if (cache.isDownloaded(fromUri)) {

            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {

                    // The callback runs when the task ends. On success the item stays in the cache
                    // as READY but is no longer marked downloaded. It goes through this service's
                    // delegates, which do nothing once onDestroy has cleared cache.
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override public void onComplete(boolean success) {
                            if (success) {
                                setDownloaded(fromUri, false);
                                setStatus(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, filePath);

                            } else {
                                // This error carries the message in ERROR_MESSAGE and the URI in
                                // FILE. broadcastError(String) puts the message in FILE instead.
                                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                Intent i = new Intent();

                                i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.ERROR");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.velsatix.shaniatwainsongs.extra.ERROR_MESSAGE", errorMessage);
                                i.putExtra("com.velsatix.shaniatwainsongs.extra.FILE", fromUri);

                                sendBroadcast(i);
                            }
                        }
                    });

                    task.execute(filePath);

                } else {
                    // The file is already gone, so only the flags are reset and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.State.READY);
                }
            }
        } else {
            return false;
        }
        // Also reached when the stored path is empty. Nothing is deleted then, but true is still
        // returned.
        return true;
    }

//</editor-fold desc="AudioCacheService">

//<editor-fold desc="Service">

//---------------------------------------------------------------------
// Service Implementation
//---------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // Replace a missing or shared default cache with a new one.
        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast and also passed to the listener set through
        // setListener, if there is one.
        cache.setListener(new AudioCache.Listener() {
            @Override
            public void onStatusChanged(String path, CacheItem.State state) {
                broadcastStatus(path, state);
                if (listener != null) {
                    listener.onStatusChanged(path, state);
                }
            }
        });

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shaniatwainsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shaniatwainsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                isSaving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsatix.shaniatwainsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so no downloader, saver or loader reply
            // reaches this instance after cache is set to null.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            isSaving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            isLoading = false;
            loadingFilename = "";
        }

        // The final save runs after the receivers are unregistered, so its reply never reaches
        // this instance. savingFilename was cleared just above, so a save already running to the
        // same file cannot make saveCache skip this one. If nothing was ever loaded,
        // loadedFilename is empty and no save starts.
        saveCache(loadedFilename);

        if (cache != null) {
            cache.setListener(null);
        }
        // After this, the AudioCache methods return their empty defaults instead of touching a
        // map.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.START")) {
            // Do nothing.

        } else if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME falls back to the same default cache file for both
                // save and load.
                filename = "com.velsatix.shaniatwainsongs_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.velsatix.shaniatwainsongs_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.SET_ITEM")) {
            // Setting items is not handled here.

        } else if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velsatix.shaniatwainsongs.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", false);
            downloadAudio(fromUri, overwrite, play);

        } else if (action.equals("com.velsatix.shaniatwainsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI");
            deleteFile(fromUri);

        }

        // With START_NOT_STICKY, the system does not restart a killed service just to redeliver
        // commands, so this method is not called with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Registers a receiver for broadcasts sent from within this application.
     * @param receiver The receiver.
     * @param filter The intent filter.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps away from these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

//</editor-fold desc="Service">

    /**
     * Saves this cache to the specified file. This method collapses repeated requests
     * to save to the same file.
     * @param filename The filename. Should not contain a path.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {

            Intent i = new Intent(this, AudioCacheSaver.class);
            // The map goes in as a parcelable extra, which needs the cast, so cache must be an
            // AudioCacheMap here.
            i.putExtra("com.velsatix.shaniatwainsongs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            i.putExtra("com.velsatix.shaniatwainsongs.extra.FILENAME", filename);

            isSaving = true;
            savingFilename = filename;

            startService(i);
        }
    }

    /**
     * Loads a file into this cache.
     * @param filename The filename. Should not contain a path.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(loadingFilename)) {

            if (isSaving) {
                // The saver's reply starts this load once the file is whole.
                pendingLoadFilename = filename;
                return;
            }

            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.velsatix.shaniatwainsongs.extra.FILENAME", filename);

            isLoading = true;
            loadingFilename = filename;

            startService(i);

            // A load started directly for the pending file also satisfies the pending request.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Broadcasts an audio cache error. The filename will be empty "".
     */
    final void broadcastError() {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This form carries no detail, so FILE is an empty string.
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FILE", "");

        sendBroadcast(i);
    }

    /**
     * Broadcasts the loaded file broadcast.
     * @param filename The name of the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FILENAME", filename);

        sendBroadcast(i);
    }

    /**
     * Broadcasts an audio file download status.
     * @param fromUri The URI to download.
     * @param state The new status.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.State state) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by name, so receivers can restore it with State.valueOf. The state
        // must not be null.
        i.putExtra("com.velsatix.shaniatwainsongs.extra.STATUS", state.name());
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FILE", fromUri);

        sendBroadcast(i);
    }

    /**
     * Broadcasts an audio file downloading intent.
     * @param fromUri The URI to download.
     * @param toPath The file to download to.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH", toPath);

        sendBroadcast(i);
    }

    /**
     * Broadcasts an audio file downloaded intent.
     * @param fromUri The file that was downloaded.
     * @param toPath The file to which the data was downloaded.
     * @param play Whether the downloaded file should be played automatically.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath, boolean play) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH", toPath);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.AUTOPLAY", play);

        sendBroadcast(i);
    }

    /**
     * Broadcasts that a cached file was deleted.
     * @param fromUri The file that was requested to be deleted.
     * @param toPath The file to which the data was downloaded.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.velsatix.shaniatwainsongs.extra.TO_PATH", toPath);

        sendBroadcast(i);
    }


    /**
     * Broadcasts that a cache save or load was cancelled.
     * @param filename The name of the cache file.
     */
    final void broadcastCancelled(final String filename) {

        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.velsatix.shaniatwainsongs.extra.FILENAME", filename);

        sendBroadcast(i);
    }


    /**
     * Broadcasts an audio cache error, passing the message in the file extra.
     * @param errorMessage The error message.
     */
    final void broadcastError(final String errorMessage) {
        Intent i = new Intent();

        i.setAction("com.velsatix.shaniatwainsongs.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The message travels in the FILE extra, where broadcastError() puts an empty string.
        i.putExtra("com.velsatix.shaniatwainsongs.extra.FILE", errorMessage);

        sendBroadcast(i);
    }
}
