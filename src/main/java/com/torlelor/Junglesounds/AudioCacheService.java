/*
 * Keeps the active audio cache map for the app, starts helper services that download items and
 * save or load cache files, and turns their local broadcasts into its own AudioCache broadcasts.
 * Requests come in as action intents through onStartCommand or as direct calls through the bound
 * API; results come back to four receivers that onCreate registers and onDestroy unregisters. The
 * fields cache and currentFile name the active map, and a static filename-to-map table passes maps
 * to and from the helper services by name. savingFile, loadingFile and pendingLoadFile keep saves
 * and loads of one name from overlapping. pendingDownloads and activeDownloads decide when the
 * foreground notification is removed and the modified cache is saved.
 */
package com.torlelor.Junglesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service driven by action strings and as a bound service whose binder
 * wraps this instance. All state lives in instance fields except the static cache-map table.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // constants
    static final String AUDIO_MANAGER_NOTIFICATIONS = "audio_cache";
    /**
     * The cache file that the activity makes active, and whose map the player and the list read.
     */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";


    // cached cache maps: filename --> AudioCacheMap
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file that the active map belongs to; it stays empty until switchCache sets
     * it. SAVE_CACHE and LOAD_CACHE fall back to it when their intent has no filename, and each
     * download request is tagged with it so the downloader receiver can tell which map an event
     * concerns.
     */
    String currentFile = "";
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message names the path. It is attached to each map this service makes active and
     * detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String filename, String path, boolean deleted) {
            if (!deleted) {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
            else {
                broadcastDeleted(filename, path);
            }
        }
    };

    // active audio cache
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
    /**
     * Set only when the saver reports SAVED for savingFile. Together with lastAccessTime it drives
     * isOutdated. Both start at 0, so a new instance counts as unmodified until a status change or
     * a handled load moves lastAccessTime.
     */
    private long lastSaveTime;
    /**
     * Moved to the current time on each status change and on each handled LOADED, which marks the
     * active map as needing a save.
     */
    private long lastAccessTime;

    // service that saves items to disk
    private String loadingFile;
    /**
     * Name of the file whose load is running, or empty when none is. startLoader drops a second
     * request for the same name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are
     * acted on only for this name.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the saver is writing, or empty. startSaver drops another save of the same
     * name until SAVED, CANCELLED or ERROR for it sets this back to empty.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A load that should wait until the current save ends. Each saver result starts it and then
     * clears it, and startLoader clears it when it starts that same name itself.
     */
    private String pendingLoadFile = "";

    // receiver to track downloader progress
    private FileDownloaderReceiver downloaderReceiver;

    // receiver for AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;

    // local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // status listener
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String item, CacheItem.Status status) {
            // Every status change counts as a modification. Moving lastAccessTime past
            // lastSaveTime makes isOutdated true, so the next saveCurrent writes the map.
            lastAccessTime = System.currentTimeMillis();
            // Rebroadcasts the change as STATUS_CHANGE, with the status as its enum name and the
            // item key as FILE.
            Intent intent = new Intent();
            intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torlelor.Junglesounds.extra.STATUS", status.name());
            intent.putExtra("com.torlelor.Junglesounds.extra.FILE", item);
            localBroadcastManager.sendBroadcast(intent);
            // The optional extra listener is called after the broadcast and is skipped while it is
            // null.
            if (listener != null) {
                listener.onStatusChanged(item, status);
            }
        }
    }
    ;
    private StatusListener listener;

    // pending download tracking (cleanup when service is done doing other tasks)
    private Set<String> pendingDownloads;

    // notification manager
    private NotificationManager notificationManager;
    /**
     * Number of open foreground download requests. startDownloadForeground raises it, and each
     * finished download that was pending, or that was tagged with currentFile, lowers it. The
     * count is clamped at 0. Reaching 0 saves the current cache if it changed and leaves the
     * foreground state.
     */
    private int activeDownloads;

    // builder for notification
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        // Sets the shared statics first: the network checker's context, and the folder that
        // downloads go to, which is "audio_cache" under the app's external files directory. Then
        // it creates the notification channel and the four receivers.
        super.onCreate();

        // create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // context for network checks, and the directory of downloaded files
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        // create notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Notification channels exist only from API 26 on. This one has low importance, is
            // hidden on the lock screen, and has no badge, lights or vibration, so repeated
            // progress updates stay quiet.
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            AUDIO_MANAGER_NOTIFICATIONS,
                            channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // init cache map
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Guarantees that the status listener below is attached to a real map and not to null
            // or the shared EMPTY map.
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }
        // Attaching statusListener is what turns item status changes into STATUS_CHANGE broadcasts
        // and marks the map as modified.
        cache.statusListener = statusListener;

        // register for events from file downloader
        if (downloaderReceiver == null) {
            // All five downloader actions go to one receiver. That receiver compares each event's
            // cache filename with currentFile before acting.
            IntentFilter filter = new IntentFilter("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelor.Junglesounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torlelor.Junglesounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.Junglesounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register for events from cache saver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile is set to empty when the receiver is registered, so the first
                // startSaver call is not blocked by a leftover name.
                savingFile = "";
            }
        }

        // register for events from cache loader
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFile is set to empty in the same way, so the first startLoader call goes
                // ahead.
                loadingFile = "";
            }
        }

        // register for events from cache updater
        if (updaterReceiver == null) {
            // The updater reports on downloads that were recorded into a cache file other than the
            // active one.
            IntentFilter updaterFilter = new IntentFilter("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // split by action
        String action = intent.getAction();
        // Expects an intent with an action. START and SET_ITEM do nothing, and an unknown action
        // falls through to the return.
        if (action.equals("com.torlelor.Junglesounds.AudioCache.action.START")) {
            // service starts
        }
        else if (action.equals("com.torlelor.Junglesounds.AudioCache.action.SAVE_CACHE")) {
            // save cache map
            String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. For example, SAVE_CACHE
            // without FILENAME while currentFile is "audio_cache.dat" saves "audio_cache.dat". If
            // both are empty, startSaver gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // check if need to save
            boolean onlyIfChanged = intent.getBooleanExtra("com.torlelor.Junglesounds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when lastAccessTime is later than
            // lastSaveTime. Without it, the save is always requested, still subject to
            // startSaver's own checks.
            if (onlyIfChanged == false || isOutdated()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.torlelor.Junglesounds.AudioCache.action.LOAD_CACHE")) {
            // load cache map
            String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
            // Uses the same fallback to currentFile as SAVE_CACHE. An empty result makes
            // startLoader do nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // load from filesystem
            startLoader(filename);
        }
        else if (action.equals("com.torlelor.Junglesounds.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.torlelor.Junglesounds.AudioCache.action.DOWNLOAD")) {
            // download single file
            String downloadUrl = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelor.Junglesounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.Junglesounds.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT arrives as null, which the autoplay path ignores.
            startDownload(downloadUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.torlelor.Junglesounds.AudioCache.action.DELETE")) {
            // delete single file from cache
            String item = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
            // For DELETE, the FROM_URI extra is the cache item key, not a file path.
            deleteCache(item);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // remove listeners
        if (downloaderReceiver != null) {
            // The receivers are unregistered before the final save, so this instance never sees
            // that save's result.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is set to empty before saveCurrent, so startSaver starts the final save
            // even if an earlier save of the same name is still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save current cache
        saveCurrent();

        // remove cache maps
        if (cache != null) {
            // The map can stay referenced from the static table after this service is gone.
            // Detaching both listeners keeps later status changes and deletes from calling into
            // this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Counts one more download and promotes the service to the foreground under a single
     * notification id. Repeated calls replace that notification instead of adding more.
     */
    private void startDownloadForeground(Notification notification) {

        // start foreground service
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Writes the active map to currentFile only if it changed since the last save. An empty
     * currentFile makes startSaver do nothing.
     */
    private void saveCurrent() {
        if (isOutdated()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the active map under the given name without checking whether it changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Passes the map to the saver through the static table, keyed by the same FILENAME the intent
     * carries. savingFile is set before the service starts, so a repeat request for that name is
     * dropped until a result clears it. startForegroundService is used, which on API 26 and later
     * requires the started service to enter the foreground promptly.
     */
    private void startSaver(String filename, AudioCacheMap saveCache) {
        if (filename != null && filename.length() > 0 && saveCache != null) {
            if (filename.equals(savingFile) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // put active cache into the static map so that the AudioCacheSaver service can save it
                putCacheMap(filename, saveCache);

                // extras
                intent.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);

                // start the service
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless a load of the same name is running. Starting the name held in
     * pendingLoadFile clears it, so the saver receiver will not start that load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Creates the concurrent table on first use. A null map removes the entry for the name, and a
     * null or empty name is ignored. The table is static, so it outlives any single service
     * instance.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * If no map is registered for filename, a new empty map becomes active, is registered under
     * that name, and a load is started; the previous map's entries are not carried over on this
     * path whatever savePrevious says. Otherwise the registered map gets this service's listeners
     * and becomes active, and with savePrevious the outgoing map is first merged into it. In both
     * cases currentFile ends up as filename.
     */
    final void switchCache(String filename, boolean savePrevious) {
        // switch to new cache

        // load or create from filesystem
        AudioCacheMap loadedCache = AudioCacheService.getCacheMap(filename);
        if (loadedCache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cache);
            startLoader(filename);
        }
        else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusListener;

            // merge the previous cache into the loaded one
            if (savePrevious && cache != null && loadedCache != cache) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        currentFile = filename;
    }

    /**
     * Example: lastSaveTime 1000 and a status change at 1500 give true; a SAVED handled at 2000
     * then gives false until the next change.
     */
    private boolean isOutdated() {
        // return true if cached data has been modified and may be stored to disk
        return lastAccessTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. A set holds each URL once, so adding it both at request time
     * and on DOWNLOADING still leaves a single entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False when the set is null, which the event handlers arrange once the last pending URL is
     * removed.
     */
    final boolean isPending(String fromUri) {
        // return true if fromUri is marked as a pending download
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A fixed size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A plain download: existing files are reused and nothing is autoplayed.
     */
    public final boolean requestDownload(String downloadUrl) {
        return startDownload(downloadUrl, false, false, null);
    }

    /**
     * The builder is created once and then reused, so the text and progress bar set by the
     * PROGRESS handler stay in later builds. startDownload resets only the text.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATIONS)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when its file is already on disk, or when a
     * download was started. Returns false for a null or empty URL, when there is no active map, or
     * when the network is unavailable.
     */
    public final boolean startDownload(String downloadUrl, boolean forceOverwrite, boolean playWhenAvailable, PendingIntent autoplayIntent) {

        // A pending URL returns before anything else. A repeated request therefore does not
        // restart the download, does not raise activeDownloads, and does not send its autoplay
        // intent.
        if (isPending(downloadUrl)) {
            return true;
        }

        if (cache != null && downloadUrl != null && downloadUrl.length() > 0) {
            // forceOverwrite skips the on-disk check and always downloads again. An item the map
            // knows but whose file is missing also falls through to a new download.
            if (!forceOverwrite && cache.containsItem(downloadUrl)) {
                // check if file exists
                String filepath = cache.getItemFile(downloadUrl);
                File destFile = new File(filepath);
                if (destFile.exists()) {
                    // file already cached, trigger play
                    cache.setItemStatus(downloadUrl, CacheItem.Status.READY);
                    // No pending entry and no foreground are added on this path, so no downloader
                    // event follows for this URL.
                    broadcastAlreadyCached(downloadUrl, filepath);
                    if (playWhenAvailable) {
                        sendAutoplayIntent(autoplayIntent);
                    }
                    return true; // skip download, file is present
                }
            }
            // request downloader service
            if (!NetworkChecker.isAvailable()) {
                // Returning here, before QUEUED is set, leaves the item's status unchanged when
                // there is no network.
                return false;
            }

            // create intent
            cache.setItemStatus(downloadUrl, CacheItem.Status.QUEUED);
            File cacheDir = new File(cache.getCacheDirectory());
            // mkdirs does nothing when the folder already exists.
            cacheDir.mkdirs(); // create cache directory

            // A file name is created and stored for the item first. TO_PATH then reads it back
            // through getItemFile, so the downloader writes to the full path that the map derives
            // from that name.
            String fileName = cache.createItemFileName(downloadUrl);
            cache.setItemFile(downloadUrl, fileName);

            Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", downloadUrl);
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.TO_PATH", cache.getItemFile(downloadUrl));
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.ACCEPT_HEADER", "audio/*");

            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", playWhenAvailable);
            // Tagging the request with currentFile lets the receiver later decide whether the
            // result belongs to the active map or to another cache file, even if the active file
            // has changed by then.
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME", currentFile);
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                // set autoplay pending intent
                fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader is always told not to overwrite, whatever forceOverwrite was.
            fileDownloaderIntent.putExtra("com.torlelor.Junglesounds.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            // text/html is the only MIME type listed as unacceptable for the downloader.
            unacceptableTypes.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.torlelor.Junglesounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // start downloading service in the foreground; each DOWNLOADED, CANCELLED or ERROR
            // event for a pending download takes one off activeDownloads.
            Notification notification = getDownloadNotification()
                    .setContentText("")
                    .build();
            // The counter is raised before the downloader starts, and the URL is added to the
            // pending set after it starts. Finished events use the two together to decide when
            // stopForeground runs.
            startDownloadForeground(notification);
            startService(fileDownloaderIntent);

            addPending(downloadUrl);
            return true;
        }

        return false;
    }

    /**
     * Starts playback through the play intent of a download and play request; none, or a
     * cancelled one, is ignored.
     */
    private static void sendAutoplayIntent(PendingIntent pendingPlay) {
        if (pendingPlay != null) {
            try {
                pendingPlay.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /**
     * Sent when a download for the active map completes, and again when the updater reports an
     * item saved into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.Junglesounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that no download will follow because the file is already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.Junglesounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a handled LOADED. After a merge it names the merged file, not currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations. The intent carries only FILENAME, so listeners
     * cannot tell which of the two it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", filename);
        intent.putExtra("com.torlelor.Junglesounds.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no message. It is used for saver, loader and
     * missing-file errors and for downloader errors that have no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key and a readable message, for download and delete failures.
     */
    final void broadcastErrorMessage(String item, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.Junglesounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torlelor.Junglesounds.extra.FILE", item);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever the active map contains the item, even if no path is recorded or the
     * deletion fails later; the outcome comes only through broadcasts. The deletion runs in a
     * FileDeleteTask. When the file is already gone from disk, the entry is reset at once and
     * nothing is broadcast.
     */
    public final boolean deleteCache(String filename) {
        // delete single file from cache
        // after the file is deleted, ACTION_DELETED or ERROR will be broadcast

        if (cache != null && filename != null && filename.length() > 0) {
            if (cache.containsItem(filename)) {
                // delete from filesystem
                String filePath = cache.getItemFile(filename);
                if (filePath != null && filePath.length() > 0) {
                    File fileToDelete = new File(filePath);
                    if (fileToDelete.exists()) {
                        // On success the item's keep flag is cleared and its status set to READY
                        // before DELETED is broadcast. On failure only the error is broadcast and
                        // the entry is left as it was.
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cache.setItemKeep(filename, false);
                                    cache.setItemStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, filePath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(filePath);
                    } else {
                        // file already removed from disk, reset the cache entry
                        cache.setItemKeep(filename, false);
                        cache.setItemStatus(filename, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The read accessors return false, an empty item or an empty string while no map is active,
     * which is the case after onDestroy.
     */
    public final boolean isItemPresent(String filename) {
        return cache != null ? cache.isItemPresent(filename) : false;
    }

    public final boolean containsItem(String filename) {
        return cache != null ? cache.containsItem(filename) : false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final String getItemName(String item) {
        return cache != null ? cache.getItemName(item) : "";
    }

    public final String getItemFile(String item) {
        return cache != null ? cache.getItemFile(item) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * The setters do nothing while no map is active, and otherwise pass the call straight to the
     * active map.
     */
    public final void setItemKeep(String item, boolean value) {
        if (cache != null) {
            cache.setItemKeep(item, value);
        }
    }

    public final void setItemPriority(String item, int value) {
        if (cache != null) {
            cache.setItemPriority(item, value);
        }
    }

    public final void setItemStatus(String item, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(item, status);
        }
    }

    public final void setItemStatusAt(String item, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAt(item, index, status);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; // use onRebind
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file was merged away or
     * found missing. The key is "notfound_" plus the name, for example "notfound_old.dat". A null
     * or empty name is ignored, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null. An empty name returns false without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean marked = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Reads the same "notfound_" key that markNotFound writes, and defaults to false.
                marked = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return marked;
    }

    // FileDownloader background task receiver

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // determine if broadcast corresponds to the current cache

            boolean affectsThisService = true;
            // A missing cache filename counts as belonging to another cache.
            String cacheFile = intent.getStringExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME");
            if (cacheFile != null && cacheFile.equals(currentFile)) {
                // this download can affect the current cache
                affectsThisService = true;
            }
            else {
                // this download was requested for another cache
                affectsThisService = false;
            }

            // Marks the item DOWNLOADING, records it as pending, which changes nothing if it
            // already is, and rebroadcasts the event as an AudioCache DOWNLOADING.
            if ("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file is going to be downloaded
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (affectsThisService || cache.isItemPresent(fromUri)) {
                        String toPath = intent.getStringExtra("com.torlelor.Junglesounds.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri); // track pending downloads, used for cleanup
                        Intent cacheBroadcast = new Intent();
                        cacheBroadcast.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.DOWNLOADING");
                        cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheBroadcast.putExtra("com.torlelor.Junglesounds.extra.FROM_URI", fromUri);
                        cacheBroadcast.putExtra("com.torlelor.Junglesounds.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(cacheBroadcast);
                    }
                }
            }
            // This is a separate if, not an else-if. The actions are distinct strings, so at most
            // one branch runs for each event.
            if ("com.torlelor.Junglesounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file downloaded
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (affectsThisService || cache.isItemPresent(fromUri)) {
                        String toPath = intent.getStringExtra("com.torlelor.Junglesounds.extra.TO_PATH");
                        // A completed item has keep set to true and status DOWNLOADED before any
                        // autoplay or broadcast.
                        cache.setItemKeep(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // check if need to update played item
                        boolean autoplay = intent.getBooleanExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The download is handled as completed even when the play intent is cancelled.
                            sendAutoplayIntent(intent.getParcelableExtra("com.torlelor.Junglesounds.extra.AUTOPLAY_INTENT"));
                        }
                        // Computed before the URL is removed from the pending set, because after
                        // the removal isPending would return false and the counter would not be
                        // lowered.
                        boolean doLaterWork = affectsThisService || isPending(fromUri);

                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            // An emptied set is replaced by null, which isPending reads as not
                            // pending.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (doLaterWork) {
                            // shut down the foreground service when no downloads are left
                            activeDownloads--;
                            // Example: two downloads started gives activeDownloads 2. The first
                            // DOWNLOADED lowers it to 1 and the notification stays. The second
                            // lowers it to 0, which saves the cache if it changed and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // run post-download tasks
                    if (!affectsThisService) {
                        // download was requested for another cache file
                        String item = intent.getStringExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME");
                        String filePath = intent.getStringExtra("com.torlelor.Junglesounds.extra.TO_PATH");
                        // For a download tagged with another cache file, the updater is started
                        // whether or not the active map held the item. It needs a non-empty cache
                        // filename, URL and path. It receives the downloader's extras plus KEY and
                        // PATH, which AudioCacheUpdaterReceiver reads back.
                        if (item != null && !item.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            // start service that will add the downloaded item to that cache file
                            Intent updaterService = new Intent("com.torlelor.Junglesounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // preserve download task extras
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("com.torlelor.Junglesounds.extra.AUDIO_CACHE_FILENAME", item);
                            updaterService.putExtra("com.torlelor.Junglesounds.extra.KEY", fromUri);
                            updaterService.putExtra("com.torlelor.Junglesounds.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }

            else if ("com.torlelor.Junglesounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // indicate download progress on notification icon
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (affectsThisService || cache.isItemPresent(fromUri)) {
                        // Missing byte counts default to 0. Both counts are narrowed to int for
                        // the progress bar.
                        long progressBytes = intent.getLongExtra("com.torlelor.Junglesounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torlelor.Junglesounds.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.torlelor.Junglesounds.extra.TO_PATH");
                        if (filePath == null) filePath = "";
                        else {
                            // keep only the file name
                            int separator = filePath.lastIndexOf('/');
                            if (separator < 0) {
                                separator = filePath.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                filePath = filePath.substring(separator+1);
                            }
                        }

                        Notification notification = getDownloadNotification()
                                .setContentText(filePath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting under the same id used by startForeground replaces the
                        // foreground notification, so there is one progress display.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.torlelor.Junglesounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (affectsThisService || cache.isItemPresent(fromUri)) {
                        // Does the same pending and counter bookkeeping as DOWNLOADED, but leaves
                        // keep alone, sends no autoplay and sends no AudioCache broadcast of its
                        // own.
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean doLaterWork = affectsThisService || isPending(fromUri);

                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // shut down the foreground service when no downloads are left
                        if (doLaterWork) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.torlelor.Junglesounds.FileDownloader.broadcast.ERROR".equals(action)) {
                // download error
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (affectsThisService || cache.isItemPresent(fromUri)) {
                        // Marks the item ERROR and forwards the downloader's message when it has
                        // one, otherwise a generic error. The pending and counter bookkeeping
                        // follows.
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.torlelor.Junglesounds.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        boolean doLaterWork = affectsThisService || isPending(fromUri);

                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // shut down the foreground service
                        if (doLaterWork) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved
                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // if save operation on current cache file, store time
                    lastSaveTime = System.currentTimeMillis();
                    Intent cacheBroadcast = new Intent();
                    cacheBroadcast.setAction("com.torlelor.Junglesounds.AudioCache.broadcast.SAVED");
                    cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheBroadcast.putExtra("com.torlelor.Junglesounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(cacheBroadcast);

                    // saving done, clear tracking var
                    savingFile = "";

                    // if pending load request, start it now
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Starts the load that waited for this save. pendingLoadFile is cleared
                        // afterwards even if startLoader skipped it because that name was already
                        // loading.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The same follow-up as SAVED, except that lastSaveTime is not moved.
                    broadcastCancelled(filename);

                    // saving done, clear tracking var
                    savingFile = "";

                    // if pending load request, start it now
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported as a generic error. Setting savingFile back to
                    // empty lets the same name be saved again.
                    broadcastError();

                    // saving done, clear tracking var
                    savingFile = ""; // reset to allow retry

                    // if pending load request, start it now
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // loaded

                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE", false)) {

                        // merge cache map and delete
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                // merge loaded cache into the current cache, then try to delete from disk.

                                // merge cache maps
                                if (loadedCache != null) {
                                    // The loaded file's map takes over as the active map. The
                                    // active map's entries are merged into it first, and the
                                    // result is registered under currentFile, so it now holds the
                                    // entries of both files.
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusListener;

                                    // merge the previous cache into the loaded one
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.merge(cache);
                                    }
                                    // swap in the currently loaded cache.
                                    cache = loadedCache;

                                    // store for later retrieval
                                    putCacheMap(currentFile, cache);
                                }

                                // delete from disk without broadcasting result of deletion
                                final File file = getFileStreamPath(filename);
                                // The merged file is in the app's private files directory, found
                                // through getFileStreamPath, unlike the downloaded audio under
                                // external files.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // result is ignored
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(path);
                                }

                                // mark the merged file as not found
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // remove the merged cache map
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Touching lastAccessTime marks the merged map as modified, so the
                                // next saveCurrent writes it to currentFile. The LOADED broadcast
                                // that follows names the merged file.
                                lastAccessTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // if filename matches current cache, use the loaded cache
                        switchCache(filename, true);

                        // after loading, check for pending requests for other files
                        if (filename.equals(pendingLoadFile)) {
                            // A waiting load of this same name has now been satisfied, so it is
                            // dropped.
                            pendingLoadFile = "";
                        }

                        // switchCache, called above, takes the map registered under currentFile
                        // and merges in what the active map gathered in the meantime, such as
                        // items downloaded during the load. lastAccessTime then marks that result
                        // as modified. A LOADED for any other name without the merge flag is
                        // ignored.
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // loading done, clear tracking var
                        loadingFile = "";
                    }
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // The cancellation is passed on only for the file being loaded, which frees
                    // startLoader to retry that name.
                    broadcastCancelled(filename);
                    // loading done, clear tracking var
                    loadingFile = "";
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");

                if (intent.getBooleanExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE", false)) {
                    // remember that the file to merge is missing
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    // A plain missing file is reported as a generic error.
                    broadcastError();
                    // loading done, clear tracking var
                    loadingFile = "";
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.torlelor.Junglesounds.extra.FILENAME");
                if (intent.getBooleanExtra("com.torlelor.Junglesounds.extra.MERGE_AND_DELETE", false)) {
                    // Errors during a merge load are ignored completely.
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    // Reported as a generic error, and loadingFile is set back to empty so the
                    // same name can be loaded again.
                    broadcastError();
                    // loading done, clear tracking var
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // saved
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.torlelor.Junglesounds.extra.PATH");

                    // check if need to update played item
                    boolean autoplay = intent.getBooleanExtra("com.torlelor.Junglesounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The play intent travels in the updater's broadcast. A missing or
                        // cancelled one is ignored.
                        sendAutoplayIntent(intent.getParcelableExtra("com.torlelor.Junglesounds.extra.AUTOPLAY_INTENT"));
                    }

                    // Only a URL that is still pending counts against activeDownloads. If the
                    // downloader receiver already removed it, because the active map held the
                    // item, only DOWNLOADED is broadcast again.
                    if (isPending(fromUri)) {
                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is sent here when the downloader receiver skipped it, which
                        // happens for an item tagged with another file that the active map did not
                        // hold.
                        broadcastDownloaded(fromUri, filePath);

                        // update active downloads. shut down download service if no more downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // downloaded and updated
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An updater cancellation or error only closes the pending bookkeeping. No
                    // AudioCache broadcast is sent.
                    if (isPending(fromUri)) {
                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // update active downloads. shut down download service if no more downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.torlelor.Junglesounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torlelor.Junglesounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same as the cancelled branch: removes the pending URL and lowers
                    // activeDownloads, which at 0 saves the cache if it changed and leaves the
                    // foreground.
                    if (isPending(fromUri)) {
                        // remove from pending downloads by name
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // update active downloads. shut down download service if no more downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
