/*
 * Keeps a store of cache entries that maps source URIs to local audio file paths and statuses, and
 * drives separate services that download files and save or load the store. Intents handled in
 * onStartCommand route to saveCache, loadCache, download or delete, and three receivers registered
 * in onCreate take back the outcomes from those services. Each status change in the store reaches
 * the store's listener, which sends a STATUS_CHANGE broadcast and forwards the change to an
 * optional outer listener. Only the latest save and the latest load are tracked, and a load
 * requested while a save runs is parked in pendingFile until the saver reports back. On destroy
 * the receivers are unregistered and the store is saved to the last loaded file, then dropped,
 * after which the CacheStore methods return empty defaults.
 */
package com.selmelix.zombiesounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the main background service for saving, loading, downloading and deleting of the downloaded
 * audio files
 * 
 * @see FileDownloader
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Tells if a save or load is currently operating
     */
    private boolean saving, loading;

    /**
     * The passive intent filters as broadcastreceivers
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Pending filenames
     */
    private String savingFile, loadingFile;
    /**
     * loadedFile is the name whose load last completed, and onDestroy saves back to it, so while
     * it is empty no save happens at shutdown. pendingFile holds one load deferred by a running
     * save, and an empty value means none is waiting.
     */
    String loadedFile = "", pendingFile = "";

    /**
     * Database cache class
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Listener that is told about status changes
     */
    private CacheStore.CacheListener statusListener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }

    @Override
    public void onCreate() {
        // Initialize the cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The field initializer already builds a map, so this only matters if cache was
            // cleared or is the static EMPTY instance; replacing EMPTY keeps the listener below
            // off that shared object.
            cache = new AudioCacheMap();
        }
        // Report up
        cache.setListener(new CacheStore.CacheListener() {
            // The outer listener is read on each change, not captured here, so a listener set
            // later through setListener still receives changes.
            @Override
            public final void onStatusChanged(String fileUri, CacheItem.CacheStatus status) {
                // Broadcast to the gui
                broadcastStatus(fileUri, status);
                // Report up
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileUri, status);
                }
            }
        });
        // Create the receiver that gets the events from the downloader service
        if (downloaderReceiver == null) {
            // Only these four downloader actions reach FileDownloaderReceiver, which tells them
            // apart by action string.
            IntentFilter filter = new IntentFilter("com.selmelix.zombiesounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selmelix.zombiesounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selmelix.zombiesounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selmelix.zombiesounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The null guards mean each receiver is registered at most once per service instance,
            // even if onCreate's setup is reached again.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // A newly registered saver receiver has no save outcome to wait for, so the save
                // tracking starts cleared; an empty savingFile can never match, because saveCache
                // rejects empty names.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                // Same reset for the load tracking, for the same reason as the save tracking
                // above.
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up so that onCreate has registered the receivers; every
        // other action falls through to the checks below.
        if (action.equals("com.selmelix.zombiesounds.AudioCache.action.START")) {
            // nothing to do
            return START_NOT_STICKY;
        }
        // save the cache database
        if (action.equals("com.selmelix.zombiesounds.AudioCache.action.SAVE_CACHE")) {
            // get the filename
            String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // LOAD_CACHE below uses the same default, so by default a save and a later load use
            // the same file.
            if (filename == null || filename.length() == 0) {
                filename = "com.selmelix.zombiesounds_cache.dat";
            }
            // save to file
            saveCache(filename);
        }
        // load the cache database
        if (action.equals("com.selmelix.zombiesounds.AudioCache.action.LOAD_CACHE")) {
            // get the filename
            String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.selmelix.zombiesounds_cache.dat";
            }
            // load and overwrite current database
            loadCache(filename);
        }
        // actually download the audio file
        if (action.equals("com.selmelix.zombiesounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
            // With OVERWRITE absent, an existing cached file is reused; AUTOPLAY is only carried
            // along in the broadcasts, not acted on here.
            boolean overwrite = intent.getBooleanExtra("com.selmelix.zombiesounds.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", false);
            // send it for downloading
            download(fromUri, overwrite, play);
        }
        // delete the cached item and its audio file
        if (action.equals("com.selmelix.zombiesounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
            delete(fromUri);
        }
        // Not sticky: after the process is killed, the service is not recreated just to sit idle.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the outcome of the final save started below is not handled by
        // this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves to the file last loaded; if no load ever completed, loadedFile is empty and
        // saveCache returns without saving.
        saveCache(loadedFile);
        if (cache != null) {
            // Detaching the listener stops any later change in the store from broadcasting through
            // this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Save the contents of the cache database
     * 
     * @param filename
     */
    final void saveCache(String filename) {
        // Null or empty names, a cleared store, and a repeat of the name being saved are ignored.
        // A different name starts a second save and overwrites savingFile, so only the newest
        // save's outcome is matched: save "a", then "b" before "a" ends, and the SAVED for "a" is
        // dropped.
        if (filename == null) {
            return;
        } else if (filename.length() == 0) {
            return;
        } else if (cache == null) {
            return;
        } else if (filename.equals(savingFile)) {
            return;
        }
        // start the save
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast needs the store to be an AudioCacheMap; any other CacheStore here would throw
        // ClassCastException.
        intent.putExtra("com.selmelix.zombiesounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
        // The flag is set before the save starts, so a loadCache call made meanwhile is parked in
        // pendingFile instead of racing the save.
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Load the contents of a cache file into the database
     * 
     * @param filename
     */
    final void loadCache(String filename) {
        // Same guards as saveCache, plus deferral while saving. Only one parked name is kept: load
        // "x", then "y" during a save, and only "y" starts when the save ends.
        if (filename == null) {
            return;
        } else if (filename.length() == 0) {
            return;
        } else if (cache == null) {
            return;
        } else if (filename.equals(loadingFile)) {
            return;
        } else if (saving) {
            // load it when the save ends
            pendingFile = filename;
            return;
        }
        // start the loading service
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Reset the pending file
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Initialize and make a request to download a file
     * 
     * @param fromUri
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean play) {

        // Returns false for no store, a null or empty URI, or no network. True means the cached
        // copy was announced or a request went to FileDownloader, not that the download succeeded.
        if (cache == null) {
            return false;
        } else if (fromUri == null) {
            return false;
        } else if (fromUri.length() <= 0) {
            return false;
        }
        // is it already there?
        if (!overwrite && cache.isCached(fromUri)) {
            // This shortcut applies only when overwrite is false and the store lists the URI as
            // cached. An entry whose file has vanished from disk falls through to a fresh
            // download.
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                // The status goes back to READY, then ALREADY_IN_CACHE hands listeners the
                // existing path and the autoplay flag.
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                final Intent intent = new Intent();
                intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", toPath);
                intent.putExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", play);
                sendBroadcast(intent);
                return true;
            }
        }

        // make a request to download the file
        if (!NetworkChecker.isConnected()) {
            // The network check comes after the cache lookup, so cached files are still served
            // offline.
            return false;
        }
        // broadcast waiting
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // make the directories where the file will be stored
        String dirpath = cache.getCacheDirPath();
        File dir = new File(dirpath);
        // mkdirs does nothing when the directory already exists, so repeat downloads need no
        // check.
        dir.mkdirs();
        // generate the new path for the file
        String toPath = cache.generatePath(fromUri);
        // Every download gets a freshly generated path, even when overwrite replaces a cached
        // item, which is why TO_PATH below is read back from the store after setPath.
        cache.setPath(fromUri, toPath);
        // send the intent to the service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.selmelix.zombiesounds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", play);
        // The downloader is always told not to overwrite; the overwrite argument here only decides
        // whether the cache shortcut above is skipped.
        intent.putExtra("com.selmelix.zombiesounds.extra.OVERWRITE", false);
        // ignore html
        ArrayList<String> bad = new ArrayList<String>();
        bad.add("text/html");
        intent.putStringArrayListExtra("com.selmelix.zombiesounds.extra.UNACCEPTABLE_MIME_TYPES", bad);
        startService(intent);
        return true;
    }

    /**
     * Delete a file from the disk given its URI
     * 
     * @param fileUri
     */
    public final boolean delete(final String fileUri) {
        // parameters
        if (cache == null) {
            // Returns false only for no store, a bad URI or a URI not in the cache. Otherwise it
            // returns true even when nothing on disk is removed; for example, a cached entry with
            // an empty path returns true and nothing changes.
            return false;
        } else if (fileUri == null) {
            return false;
        } else if (fileUri.length() <= 0) {
            return false;
        }
        // The file should at least exist in the cache
        if (!cache.isCached(fileUri)) {
            return false;
        }
        // Get and check the file path
        final String filePath = cache.getFilePath(fileUri);
        if (filePath == null) {
            return true;
        } else if (filePath.length() <= 0) {
            return true;
        }
        // Check if the file exists at that path
        File file = new File(filePath);
        // If the file is already gone, the entry is just marked not downloaded and READY, and no
        // DELETED broadcast is sent for this case.
        if (!file.exists()) {
            // No file exists at that path
            cache.setDownloaded(fileUri, false);
            cache.setStatus(fileUri, CacheItem.CacheStatus.READY);
            return true;
        }
        // Delete the file in the background
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            // The deletion runs in FileDeleteTask with filePath as its argument, and delete
            // returns true before it ends. This callback then updates the store and broadcasts
            // either DELETED with the URI and path, or ERROR with a formatted message.
            @Override
            public final void onDeleteResult(boolean success) {
                // Broadcast events
                if (success) {
                    // Successful
                    cache.setDownloaded(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.CacheStatus.READY);
                    // Broadcast delete event
                    final Intent intent = new Intent();
                    intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fileUri);
                    intent.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", filePath);
                    sendBroadcast(intent);
                } else {
                    // Notify the gui
                    String message = getString(R.string.unable_to_delete_file, filePath);
                    // The error carries the URI in FILE, the same shape the downloader error
                    // rebroadcast uses.
                    final Intent intent = new Intent();
                    intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selmelix.zombiesounds.extra.ERROR_MESSAGE", message);
                    intent.putExtra("com.selmelix.zombiesounds.extra.FILE", fileUri);
                    sendBroadcast(intent);
                }
            }
        }).execute(filePath);
        return true;
    }

    /**
     * Like this one, each CacheStore method below forwards to the store and does nothing, or
     * returns an empty default, once cache is null after onDestroy.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        // With no store, an empty string is returned rather than null, so callers can test the
        // length without a null check.
        return "";
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        // With no store, every URI reports NONE.
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }

    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        // The outer listener is kept in this service, not passed to the store, because the store's
        // own listener slot holds the broadcasting listener. This way the outer listener still
        // works after a load replaces the store.
        statusListener = listener;
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public final String generatePath(String fromUri) {
        if (cache != null) {
            return cache.generatePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // With no store, callers get CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    /*
     * Broadcasting and listening codes
     */

    // A simple error broadcast for the whole service
    // the views should monitor this
    final void broadcastError() {
        // A generic error with an empty FILE and no ERROR_MESSAGE, used when no better detail is
        // available.
        Intent intent = new Intent();
        intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.zombiesounds.extra.FILE", "");
        sendBroadcast(intent);
    }

    // Used when signaling a status change of a cached item.
    // Extras are the status and the file
    final void broadcastStatus(String fileUri, CacheItem.CacheStatus status) {
        // broadcast for the view
        final Intent intent = new Intent();
        intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so it travels in the intent as a plain string.
        intent.putExtra("com.selmelix.zombiesounds.extra.STATUS", status.name());
        intent.putExtra("com.selmelix.zombiesounds.extra.FILE", fileUri);
        sendBroadcast(intent);
        return;
    }

    /**
     * Shared by the saver and loader receivers, so the FILENAME extra tells which cache file was
     * cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Receiver listens to the intents from the downloader and updates
     * the status of the cached items
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch ignores broadcasts whose URI is missing or not in the store, such as a
         * download begun before a load replaced the store.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Waiting
            if ("com.selmelix.zombiesounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // get the values
                final String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!cache.contains(fromUri)) {
                    return;
                }
                // The path is only echoed to listeners; the store already holds the path set in
                // download.
                final String toPath = intent.getStringExtra("com.selmelix.zombiesounds.extra.TO_PATH");
                // Update the database
                cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Broadcast downloading event
                final Intent intent2 = new Intent();
                intent2.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.DOWNLOADING");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fromUri);
                intent2.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", toPath);
                // This branch has no return, but the branches below compare other actions, so none
                // of them runs after it.
                sendBroadcast(intent2);
            }
            // Success
            if ("com.selmelix.zombiesounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the values
                final String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!cache.contains(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.selmelix.zombiesounds.extra.TO_PATH");
                // Update the database
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                // Autoplay is echoed from the downloader's broadcast, which received it from
                // download's AUTOPLAY extra.
                final boolean autoplay = intent.getBooleanExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", false);
                // Broadcast added/downloaded event
                final Intent intent2 = new Intent();
                intent2.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.DOWNLOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.selmelix.zombiesounds.extra.FROM_URI", fromUri);
                intent2.putExtra("com.selmelix.zombiesounds.extra.TO_PATH", toPath);
                intent2.putExtra("com.selmelix.zombiesounds.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent2);
                return;
            }
            // Cancelled
            if ("com.selmelix.zombiesounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get the values
                final String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!cache.contains(fromUri)) {
                    return;
                }
                // Update the database
                cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                return;
            }
            // Error
            if ("com.selmelix.zombiesounds.FileDownloader.broadcast.ERROR".equals(action)) {
                // get the values
                final String fromUri = intent.getStringExtra("com.selmelix.zombiesounds.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                } else if (!cache.contains(fromUri)) {
                    return;
                }
                // Update the database
                cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                // Broadcast error event
                final String message = intent.getStringExtra("com.selmelix.zombiesounds.extra.ERROR_MESSAGE");
                // With no message, the generic error without a URI is sent; otherwise ERROR
                // carries both the message and the URI.
                if (message == null || message.length() <= 0) {
                    // No message given
                    AudioCacheService.this.broadcastError();
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.ERROR");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.selmelix.zombiesounds.extra.ERROR_MESSAGE", message);
                    intent2.putExtra("com.selmelix.zombiesounds.extra.FILE", fromUri);
                    sendBroadcast(intent2);

                    return;
                }
                return;
            }
        }
    };

    //Save and load intent receivers
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each of the three outcomes counts only when its filename matches savingFile. Each one
         * clears the save tracking and then starts any parked load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // cache save successful
            if ("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (!filename.equals(savingFile)) {
                    return;
                }
                // broadcast for the view
                Intent intent2 = new Intent();
                intent2.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
                sendBroadcast(intent2);
                // Reset the saving progress
                saving = false;
                savingFile = "";
                // Check the pending file
                if (pendingFile != null && pendingFile.length() > 0) {
                    // saving was cleared just above, so loadCache starts the load instead of
                    // parking it again. pendingFile is reset here as well, because loadCache
                    // leaves it set when it returns early, for example when the same file is
                    // already loading.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
                return;
            }
            // Cancelled
            if ("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (!filename.equals(savingFile)) {
                    return;
                }
                // broadcast for the view
                broadcastCancelled(filename);
                // Reset the saving progress
                saving = false;
                // Same reset and parked-load start as for SAVED, after a cancel broadcast instead
                // of SAVED.
                savingFile = "";
                // Check the pending file
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
                return;
            }
            // Error
            if ("com.selmelix.zombiesounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (!filename.equals(savingFile)) {
                    return;
                }
                // broadcast for the view
                broadcastError();
                // Reset the saving progress
                saving = false;
                // Same reset and parked-load start again, after the generic error.
                savingFile = "";
                // Check the pending file
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
                return;
            }
        }
    };

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded Success
            if ("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                // Each of the three outcomes counts only when its filename matches loadingFile,
                // the latest load started.
                if (filename == null) {
                    return;
                } else if (!filename.equals(loadingFile)) {
                    return;
                }
                // Records the name so onDestroy saves back to the same file.
                loadedFile = filename;
                // The whole store is replaced by the map from the broadcast, and entries held only
                // in the previous store are dropped.
                cache = intent.getParcelableExtra("com.selmelix.zombiesounds.extra.AUDIO_CACHE");
                // Reset the pending file if applicable
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
                // Report up
                cache.setListener(new CacheStore.CacheListener() {
                    // The new store has no listener yet, so the same reporting as in onCreate is
                    // attached again; without it, status changes would stop reaching broadcasts
                    // and the outer listener.
                    @Override
                    public final void onStatusChanged(String fileUri, CacheItem.CacheStatus status) {
                        // Broadcast to the Gui
                        broadcastStatus(fileUri, status);
                        // Report up
                        if (statusListener != null) {
                            statusListener.onStatusChanged(fileUri, status);
                        }
                    }
                });
                // broadcast for the view
                Intent intent2 = new Intent();
                intent2.setAction("com.selmelix.zombiesounds.AudioCache.broadcast.LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.selmelix.zombiesounds.extra.FILENAME", filename);
                sendBroadcast(intent2);
                // Reset the loading progress
                loading = false;
                loadingFile = "";
                return;
            }
            // Cancelled
            if ("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (!filename.equals(loadingFile)) {
                    return;
                }
                // broadcast for the view
                broadcastCancelled(filename);
                // Reset the loading progress
                loading = false;
                // On cancel, the old store and loadedFile are kept and only the load tracking is
                // reset.
                loadingFile = "";
                return;
            }
            // Error
            if ("com.selmelix.zombiesounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // arguments
                String filename = intent.getStringExtra("com.selmelix.zombiesounds.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (!filename.equals(loadingFile)) {
                    return;
                }
                // broadcast for the view
                broadcastError();
                // Reset the loading progress
                loading = false;
                // On error, the old store is kept as well, and listeners get the generic error
                // without a file.
                loadingFile = "";
                return;
            }
        }
    };

}
