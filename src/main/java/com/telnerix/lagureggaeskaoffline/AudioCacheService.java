/*
 * Keeps the audio cache of the app: an in-memory AudioCacheMap of items for the current named
 * cache file, plus the work that downloads, loads, saves and deletes those items. The service does
 * little itself. It starts helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) with intents, hears their results as local broadcasts in four inner
 * receivers, and reports its own events through local broadcasts too. The static sCaches registry
 * lets the helpers find a map by file name. savingFileName and loadingFileName allow one save and
 * one load at a time. A download raises foregroundCount and the foreground notification, and each
 * finish, cancel or error lowers it again; when it reaches zero the map is saved if it changed and
 * the notification is removed. onCreate registers the receivers and onDestroy unregisters them, so
 * the state is only touched while the service is alive.
 */
package com.telnerix.lagureggaeskaoffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi method here passes through to the current map in cache. After onDestroy sets
 * cache to null, these methods return an empty item, false or an empty string, or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {


    /**
     * Name under which the current map is registered and saved. Empty means no file has been
     * chosen yet, and setCurrent then keeps the current entries instead of saving them first.
     */
    private String currentFileName  = "";
    /**
     * Name of a load waiting to run. startLoad clears it when it starts that name, and each saver
     * outcome starts it once the save has ended.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in progress, or empty when none runs. onCreate and onDestroy reset it; it
     * blocks a second save of the same name and filters saver results.
     */
    private String savingFileName;
    /**
     * Name of the plain load in progress, or empty when none runs. It is set by startLoad and
     * cleared by the loader results for that name.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate and used to post progress under the same id as the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both are wall-clock milliseconds. lastChangeTime is stamped on each status change and on
     * each applied load; lastSaveTime is the start time of the last save that reported SAVED.
     * Example: a change at 1000 and a save started at 1200 make the map saved, and a change at
     * 1300 makes it unsaved again.
     */
    private long lastSaveTime;
    private long lastChangeTime;


    /**
     * Static, so all instances and the helper services reach the same maps by file name. It stays
     * null until the first putCache and is created as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * This value is passed to the AudioCacheMap constructor for every map the service creates.
     */
    static int getDefaultCacheSize() {
        final int cacheSize = 1024;
        return cacheSize;
    }

    /**
     * Keys whose downloads were started here or were reported as DOWNLOADING. It is created on
     * first use and set back to null once it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. All broadcasts the service sends and receives go through it, so they stay
     * inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Number of downloads keeping the service in the foreground. It goes up once per started
     * download and down once per finish, cancel or error of a pending or current-cache key, and it
     * is clamped at zero before the notification is removed.
     */
    private int foregroundCount;

    // Counts the active downloads that keep the service in the foreground.
    private void showForegroundNotification(Notification notification)
    {
        ++foregroundCount;
        // Every call uses the same notification id, so a second download replaces the shown
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Make audio caches available across the application globally
    public static void putCache(String filename, AudioCacheMap cache)
    {
        // A null or empty name is ignored, so a map can only be registered under a real name.
        if(filename != null && filename.length() > 0) {
            if( sCaches == null ) {
                sCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if( sCaches != null ) {
                // ConcurrentHashMap does not accept null values, so a null cache removes the entry
                // instead of storing it.
                if(cache != null) {
                    sCaches.put(filename, cache);
                }
                else {
                    sCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0 && sCaches != null) {
            cache = sCaches.get(filename);
        }
        return cache;
    }


    /**
     * Attached to each map the service makes current. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast that carries the localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted( String key, String path, boolean deleted )
            {
                if(deleted)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }

            }
    };


    /**
     * Created when the instance is constructed, before onCreate. onCreate then gives it the status
     * listener, or replaces it when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );

    /**
     * Set on each map made current. Stamping lastChangeTime is what lets saveIfChanged and
     * ONLY_IF_CHANGED see the change. STATUS_CHANGE carries the state name and the key, and the
     * event is also passed on to cacheListener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.STATUS", status.name());
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(cacheListener != null) {
                cacheListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers the current map under the current name, then starts its save. setCurrent calls
     * this before it switches to another name.
     */
    private void persistCurrent()
    {
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * If no map is registered under the name, an empty one is made current right away and the file
     * is loaded in the background. The LOADED handler then calls this again with merge true to
     * fold those entries into the loaded map.
     * With merge the current map stands in for the empty one, so its entries are kept.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        // existing is the map already registered under the name, for example one the loader has
        // put there.
        AudioCacheMap existing = getCache(filename);

        if(existing == null) {
            if(!merge || cache == null) {
                cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoad(filename);
        }
        else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            // The existing != cache check keeps a map from being merged into itself when the name
            // already holds the current map.
            if(merge && cache != null && existing != cache) {
                existing.merge(cache);
            }
            cache = existing;
        }

        // currentFileName changes only after the map is in place, so downloads started after this
        // point carry the new name.
        currentFileName = filename;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private preferences file of the
     * service. loadInBackground reads it to skip names that were already merged or were reported
     * missing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, so the caller does not wait for the disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name never marked.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Only one save per file name runs at a time. A request for the name already being saved
        // is dropped until SAVED, CANCELLED or ERROR clears savingFileName. The map is registered
        // in sCaches first so the saver can look it up by name.
        // The start time goes with the request and comes back with SAVED.
        if(filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", filename);
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TIMESTAMP", System.currentTimeMillis());
            savingFileName = filename;
            // startForegroundService is used so the saver can run while the app is in the
            // background; on newer platforms a service started this way has to call
            // startForeground soon after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the map that is current now, under whichever name is passed. SAVE_CACHE can
     * pass a name other than currentFileName.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Called from onDestroy and whenever the last foreground download ends, so status changes made
     * by downloads get written out.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            saveCache(currentFileName);
        }
    }


    /**
     * ArraySet keeps one entry per key, so a key added again by the DOWNLOADING broadcast after
     * download() added it is stored only once.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Uses the "audio_cache" channel that onCreate creates on newer platforms.
        if(notificationBuilder == null) {

            // Built once and reused. Each build keeps the text and progress set last, so download
            // sets empty text and no progress bar for every new notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * No setup here; the fields are initialised by their declarations and by onCreate.
     */
    public AudioCacheService() {
        super();
    }

    /**
     * Starts a plain load that replaces the entries for the name. A request for the name already
     * loading is dropped, and loadingFileName stays set until the loader answers. The loader is
     * started with startService, not as a foreground service.
     */
    final void startLoad(String filename)
    {
        if(filename != null && filename.length() > 0 && ! filename.equals(loadingFileName) )
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            // A waiting request for this same name is satisfied now, so it is cleared and not run
            // again when a save ends.
            if(filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because every receiver below is registered with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The audio files go to the "audio" folder of the app's cache on external storage.
        File externalCacheDir = getExternalCacheDir();
        // When external storage is not available, the directory of AudioCacheMap is left as it
        // was.
        if(externalCacheDir != null) {
            AudioCacheMap.directory = new File(externalCacheDir, "audio").getPath();
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel has low importance and is hidden on the lock screen, with no badge, lights
        // or vibration, and it is created before any notification can use it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The listener is attached here because the field initializer of cache runs before
        // statusListener is assigned.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running yet, so saves of any name are allowed.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is running yet, so startLoad accepts any name.
                loadingFileName = "";
            }
        }


        // Hears the results of AudioCacheUpdater, which records downloads finished for a cache
        // that is not current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no late result changes state while the service is being torn
        // down.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset above, so startSaver is not blocked by an earlier save
        // that is still running.
        saveIfChanged();

        // Detaching the listeners stops a map that is still registered in sCaches from reporting
        // to this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, delete callbacks still running see no map and only send their broadcasts.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing is freed here. The maps stay in sCaches and in cache.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action repeats an API call, so started clients get the same behaviour as bound
        // ones.
        String action = intent.getAction();

        if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.START")) {
            // Nothing to do, the service is running.
        }

        else

            if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI. A missing boolean reads as false, and a missing
            // AUTOPLAY_INTENT reads as null, which download simply does not pass on.
            String key = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }

        else if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
            // With no name given, the current file name is used. If that is empty too, startSaver
            // ignores the request.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save started.
            boolean ifChanged = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.ONLY_IF_CHANGED", false);
            if(!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        else if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
            // The same fallback as SAVE_CACHE. startLoad drops an empty name and the name already
            // loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad(filename);
        }
        else if(action.equals("com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE")) {
            // deleteItem returns a result here that is not used; the outcome reaches listeners as
            // a DELETED or ERROR broadcast.
            String key = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");
            deleteItem(key);
        }

        // Not restarted if killed.
        return Service.START_NOT_STICKY;

    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to call onRebind on next bind().
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No extra work; the service keeps running when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Add an item to the cache, or update an existing item.
     */
    @Override
    public void setItem( String key, int size )
    {
        // When the service has been destroyed, cache is null and the call does nothing.
        if(cache != null) {
            cache.setItem(key, size);
        }
    }

    @Override
    public void setItem( String key, int size, CacheItem.CacheState status ) {
        // The same as the call above, but it also sets the status, which reaches the status
        // listener through the map.
        if (cache != null) {
            cache.setItem(key, size, status);
        }
    }

    /**
     * Update the status of an existing item.
     */
    @Override
    public void setItemStatus( String key, CacheItem.CacheState status ) {
        // The map reports the change through statusListener, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }



    /**
     * Set the truth value of a flag on the item.
     */
    @Override
    public void setItemFlag(String key, boolean flagValue)
    {
        // download sets this flag when a file arrives, and deleteItem clears it after the file is
        // removed.
        if(cache != null) {
            cache.setItemFlag(key, flagValue);
        }
    }

    /**
     * Sent when download finds the file already on disk. It carries both the key and the local
     * path, so the caller can play the file without waiting.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", key);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a subject: FILE is empty and no ERROR_MESSAGE is attached. Used for failed
     * loads and saves, and for download errors without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * filename holds the item key for download and delete errors, with the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String key)
    {
        // False for a null key and while no download is pending, since the set is then null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDownloaded(String key, String path)
    {
        // Sent for the current map and again after AudioCacheUpdater has recorded a download for
        // another cache.
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", key);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The path is that of the deleted file, so listeners can match it.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", key);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for cancelled loads and saves, so it carries the cache file name in FILENAME, not an
     * item key.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent after a plain load is applied to the current map, and after a background load is merged
     * into it.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Download the file indicated by key to the cache location.
     *
     * This method is asynchronous. The outcome is reported with broadcasts.
     */

    @Override
    public boolean download( String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent ) {
        // Returns true when the key is already pending, when its file is already cached, or when a
        // download was started. Returns false when there is no map or key, or when storage is not
        // ready and the file was not already cached.
        boolean rval = false;
        if(isPending(key)) {
            rval = true; // already downloading

        } else {
        // The notification goes up, and foregroundCount with it, only when the downloader is
        // started. Repeated calls for a pending key return early and do not raise it again.
        if(cache != null && key != null && key.length() > 0) {
            // Example: overwrite false, item saved and file present gives READY, ALREADY_IN_CACHE
            // and true with no downloader started. If the item is marked saved but its file is
            // gone, rval stays false and the download goes ahead.
            if(!overwrite && cache.isItemSaved(key)) {
                String path = cache.getItemPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    rval = true;
                }
            }
            if(!rval && CachePolicy.isStorageReady()) {
                cache.setItemStatus(key, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists.
                File cacheDir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                cacheDir.mkdirs();

                // Fill in file name information in the cache
                String localFilename = cache.makeFileName(key);
                // The local name is fixed before the downloader starts, so getItemPath below
                // returns the final target path.
                cache.setItemFileName(key, localFilename);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH", cache.getItemPath(key));
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", autoplay);
                // The current name goes with the download and comes back in its results.
                // FileDownloaderReceiver uses it to tell whether the result is for the map that is
                // current when it arrives.
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // overwrite is used only for the check above; the downloader itself is always
                // asked not to overwrite.
                downloaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.telnerix.lagureggaeskaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The notification and count go up before the downloader starts, so every later
                // finish, cancel or error has a count to lower. The text and progress are reset
                // because the shared builder still holds those of the last download.
                showForegroundNotification(getNotificationBuilder().setContentText("").setProgress(0, 0, false).build());
                startService(downloaderIntent);
                // Recorded after the start, so a second call for the same key returns true at the
                // top without starting again.
                addPendingDownload(key);
                rval = true;
            }
        }
        }
        return rval;
    }


    @Override
    public boolean downloadItem( String key ) {
        // Convenience call, does NOT overwrite the media file in the cache,
        // DOES NOT autoplay it
        return download( key, false, false, null );
    }

    @Override
    public void cancelDownload( String key )
    {
        // Only QUEUED or DOWNLOADING items are cancelled; any other state makes this a no-op. The
        // downloader answers with a CANCELLED broadcast, which sets the status and lowers the
        // foreground count.
        if(cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getItemStatus(key);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", key);
                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete the cached file of an item in the background and reset the item.
     */
    @Override
    public boolean deleteItem( final String key )
    {
        // Returns true when storage is ready and the item is marked saved, even when the path is
        // empty or the delete is still running. It returns false otherwise, and nothing is deleted
        // then.
        boolean rval = false;

        if(cache != null && key != null && key.length() > 0 && CachePolicy.isStorageReady() && cache.isItemSaved(key)) {
            String path = cache.getItemPath(key);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The file is removed off the calling thread, and the result arrives in the
                    // callback.
                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            // Runs after the background delete finishes and uses whatever map is
                            // current at that time, none once the service is destroyed.
                            if (deleted) {
                                if (cache != null) {
                                    cache.setItemFlag(key, false);
                                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // execute(path) hands the path to the task; the item stays marked saved until
                    // the callback runs.
                    fdt.execute(path);
                }
                else {
                    // No such file.
                    cache.setItemFlag(key, false);
                    cache.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            rval = true;
        }
        return rval;
    }


    @Override
    public CacheItem getItem(String key) {
        // Without a map, CacheItem.empty() is returned instead of null, so callers can use the
        // result directly.
        if(cache != null) {
            return cache.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean hasItem(String key) {
        boolean rval = false;
        if(cache != null) {
            // False when the service has no map.
            rval = cache.hasItem(key);
        }
        return rval;
    }

    /**
     * Does NOT itself download anything.
     */
    @Override
    public boolean isItemSaved(String key) {
        boolean rval = false;
        if(cache != null) {
            // False when the service has no map.
            rval = cache.isItemSaved(key);
        }
        return rval;
    }

    /**
     * Get the string containing the full path to be used to access the item.
     *
     * Plain accessor method, does not itself download anything.
     */
    @Override
    public String getItemPath(String key) {
        // An empty string is returned when there is no map.
        String path = "";
        if(cache != null){
            path = cache.getItemPath(key);
        }
        return path;
    }


    @Override
    public String getItemFileName(String key) {
        // An empty string is returned when there is no map.
        String filename = "";
        if(cache != null) {
            filename = cache.getItemFileName(key);
        }
        return filename;
    }

    /**
     * Receives every status change after the broadcast, when it is set.
     */
    private AudioCacheApi.StatusListener cacheListener;

    /**
     * Full path of a file in the cache directory, from the file name an item holds.
     */
    public String getCachePath(String fileName) {
        // Joins the directory of the current map with the file name.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Store the playback position (ms) of an item.
     */
    public void setPlaybackPosition(String key, int position) {
        // Does nothing once the service has no map.
        if(cache != null) {
            cache.setPlaybackPosition(key, position);
        }
    }

    public String getCacheDirectory() {
        // Taken from the current map; AudioCacheMap.directory is set in onCreate when external
        // storage exists.
        if(cache != null) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }
    /**
     * Switch to the cache stored under the given file name.
     */
    @Override
    public void setCurrent(String key) {
        // Example: with current "a", setCurrent("b") saves "a" and then makes "b" current, using
        // the map registered under "b" or an empty map plus a load. With an empty current name,
        // setCurrent("b") keeps the current entries under "b". With no map at all, it goes
        // straight to setCurrentFile(key, false).
        if(key.length() > 0) {
            if(cache != null){
                if(key.equals(currentFileName)) {
                    return;
                }
                // Without a current file name, keep the entries of the current cache.
                if(currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(key, true);
                    return;
                }

                // Otherwise save the current cache first.
                persistCurrent();
            }
            setCurrentFile(key, false);
        }
    }


    @Override
    public void loadInBackground(String key) {
        // Asks the loader to load another named cache with MERGE_AND_DELETE, so its entries are
        // merged into the current map and its file is removed. Names marked not found and the
        // current name are skipped. loadingFileName is not set, so this does not block startLoad.
        if(key.length() > 0) {
            if( ! isNotFound(this, key) && ! key.equals(currentFileName) ) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", key);
                loaderIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Handles loader results. Plain loads apply only to the name that is current and still
     * loading; MERGE_AND_DELETE loads fold another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean deleteAfter = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.MERGE_AND_DELETE", false);
                    // A merge load: the map the loader registered under filename takes in the
                    // current entries, becomes current and is registered under the current name.
                    // Its file is then deleted, its name marked not found, and its registry entry
                    // removed, so it is merged only once.
                    if( deleteAfter ) {

                        boolean loaded = false;

                        if(! filename.equals(currentFileName)) {
                            AudioCacheMap loadcache = getCache(filename);
                            if(loadcache != null) {
                                loaded = true;

                                loadcache.deleteListener = deleteListener;
                                loadcache.statusListener = statusListener;
                                // The loaded map receives the current entries, so items added
                                // while the merge ran are kept.
                                if(loadcache != cache && cache != null){
                                    loadcache.merge(cache);
                                }
                                cache = loadcache;
                                // putCache ignores an empty name, so with no current file the
                                // merged map is only held in cache.
                                putCache(currentFileName, cache);

                                // The merged cache file is no longer needed.
                                {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if( file.exists() ) {
                                        // The delete result is not reported.
                                        FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean deleted) {
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    // Marked even when the file was already gone, so
                                    // loadInBackground skips this name from now on.
                                    markNotFound(AudioCacheService.this, filename);
                                }

                                if(sCaches != null) {
                                    sCaches.remove(filename);
                                }
                            }
                        }
                        // The change time is stamped only when a merge took place, so
                        // saveIfChanged writes the merged map later.
                        if( loaded ) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // Loaded for the current cache.
                    else {
                        // A load that finishes after the user switched to another name is ignored,
                        // and the current map stays as it is.
                        if(filename.equals(currentFileName)){
                            // merge true folds the entries made while the load ran into the loaded
                            // map that is registered under the name.
                            setCurrentFile(filename, true);
                            if(filename.equals(pendingLoadName)){
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            else if("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load being tracked is reported and cleared. Other names, and merge
                // loads, are ignored.
                filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            else if("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                // For a merge load, a missing file is recorded so the name is not tried again. For
                // the tracked plain load it becomes an error.
                boolean replace = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.MERGE_AND_DELETE", false);
                if(replace) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            else if("com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                boolean replace = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without a broadcast, and the name is not
                // marked, so a later loadInBackground tries it again.
                if(! replace && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }



        }
    }

    /**
     * All three outcomes clear savingFileName and then start any waiting load. Only SAVED moves
     * lastSaveTime, so after a cancel or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. lastSaveTime is
                // the time the save was started, so changes made while it ran still count as
                // unsaved.
                if(filename != null && filename.equals(savingFileName)) {
                    // When TIMESTAMP is missing, the time of arrival is used instead.
                    lastSaveTime = intent.getLongExtra("com.telnerix.lagureggaeskaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        // The waiting name is cleared after startLoad even if startLoad ignored it
                        // because that name is already loading.
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            else if ("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            else if ("com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheUpdater, which received KEY, PATH and the downloader extras,
     * including AUTOPLAY and AUTOPLAY_INTENT, from the DOWNLOADED handler.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.KEY");
                if( fromUri != null && fromUri.length() > 0 ) {
                    String path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                    // AUTOPLAY is true here only when the current map did not hold the key,
                    // because otherwise the DOWNLOADED handler already sent the intent and
                    // overrode the flag.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT");
                        if( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED handler already removes and counts down keys the current map
                    // holds. So only keys it left pending are counted down here, and each of them
                    // once.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // Try to remove the foreground notification if the queue is empty.
                        --foregroundCount;
                        // Example: two downloads bring the count to 2. This finish makes it 1 and
                        // the notification stays; the last one makes it 0, saves if changed and
                        // removes the notification.
                        if( foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);  // this will remove the notification.
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.KEY");
                // A cancel for a key that is not pending leaves the count alone, because it was
                // already counted down or never counted up.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Try to remove the foreground notification if the queue is empty.
                    --foregroundCount;
                    if( foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);  // this will remove the notification.
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.KEY");
                // Only pending keys are counted down. The updater's error is not broadcast from
                // here.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Try to remove the foreground notification if the queue is empty.
                    --foregroundCount;
                    if( foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);  // this will remove the notification.
                    }
                }
            }
        }
    }

    /**
     * Download results are handled for the current map when they carry the current file name
     * (ours), or when the current map holds the key. A result for another cache goes on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            // The name sent by download or cancelDownload comes back here. If the current file
            // changed in between, ours is false.
            String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.AUDIO_CACHE_FILENAME");
            boolean ours = false;
            if( filename != null && filename.equals(currentFileName)) {
                ours = true;
            }


            if ("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {

                    // The status becomes DOWNLOADING and the key is recorded as pending, so later
                    // results for it count the download down.
                    if( ours || cache.hasItem(fromUri) ) {
                        String path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.telnerix.lagureggaeskaoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }


            if ("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {

                    boolean foreground = false;
                    String path;
                    if( ours || cache.hasItem(fromUri) ) {
                        path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH");
                        // The flag is set before the status changes, so a listener that reacts to
                        // DOWNLOADED already sees the item as saved.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                        // The autoplay intent is sent here for the current map. The updater gets
                        // AUTOPLAY false below, so it is not sent twice.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT");
                            if( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // foreground is decided before the key leaves pendingDownloads, because
                        // isPending would be false after the removal.
                        if( ours || isPending(fromUri) ) {
                            foreground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if( foreground) {
                            // Try to remove the foreground notification if the queue is empty.
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);  // this will remove the notification.
                            }
                        }
                    }


                    // Downloaded for another cache: let the updater record it in that cache.
                    if(! ours) {
                        // The target path comes from the broadcast, so the other cache records the
                        // file where the downloader wrote it.
                        path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH");
                        if(filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if(intent != null) {
                                        // All downloader extras are copied first, AUTOPLAY_INTENT
                                        // included, and the three below are then set over them.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }

                                    updaterIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PATH", path);
                                    // The autoplay intent was already sent above when the current map holds the key.
                                    if(cache.hasItem(fromUri)) {
                                        updaterIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                                    }
                                    // Started as a foreground service so the updater can run while
                                    // the app is in the background.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");

                if( fromUri != null && fromUri.length() > 0 ) {
                    if( ours || cache.hasItem(fromUri) ) {
                        // Missing byte counts read as 0, which gives an empty bar. Example: total
                        // 5000000 and progress 1250000 show a bar a quarter full.
                        long progress = intent.getLongExtra("com.telnerix.lagureggaeskaoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telnerix.lagureggaeskaoffline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // Show only the file name.
                            int sloc = path.lastIndexOf('/');
                            if (sloc < 0) {
                                sloc = path.lastIndexOf('\\');
                            }
                            if (sloc >= 0) {
                                path = path.substring(sloc + 1);
                            }
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false /* not indeterminate */)
                                .build();
                        // The id is the one given to startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The status changes only in the map that holds the item, or for a result
                    // carrying the current name.
                    if (ours || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // A cancel for a key that is neither ours nor pending leaves foregroundCount
                    // alone.
                    if (ours || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Try to remove the foreground notification if the queue is empty.
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);  // this will remove the notification.
                            }
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (ours || cache.hasItem(fromUri)) {
                        // Example: a message "timeout" gives ERROR with FILE set to the key and
                        // ERROR_MESSAGE "timeout". No message gives ERROR with an empty FILE.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty ERROR_MESSAGE is sent with the key in FILE. Otherwise the
                        // plain error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }
                    // The same count-down as for a cancel, so a failed download also releases the
                    // foreground notification when it was the last one.
                    if (ours || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Try to remove the foreground notification if the queue is empty.
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);  // this will remove the notification.
                            }
                    }
                }
            }
        }
    }
}
