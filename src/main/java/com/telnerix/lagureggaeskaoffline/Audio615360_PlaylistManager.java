/*
 * Loads, expands and saves one shared current playlist on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action suffix: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from string-array resources with a Playlist.PlaylistExpander, and SAVE writes the current
 * playlist to a file. Every state change goes through setStatus, which keeps the status in a field
 * and also persists it in SharedPreferences, so the static is... helpers can query it from other
 * components. The static currentPlaylist carries data between requests, so EXPAND and SAVE report
 * errors unless a LOAD or setCurrentPlaylist has stored one. CANCEL is handled in onStartCommand
 * on the main thread, which flags and cancels the active loader or expander.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615360_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from the main thread in onDestroy, hence volatile; it
     * stays UNKNOWN until the first setStatus call and its name is sent with NOT_LOADED and ERROR
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; nothing here sets it back to false, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Holds the expander from the latest EXPAND; it is also checked after a LOAD, so a cancelled
     * expander left from an earlier request makes that load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance within the process and is shared by the
     * three actions and the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio615360_PlaylistManager() {
        super("Audio615360_PlaylistManager");
    }

    /**
     * Action and broadcast names are built from this prefix, for example prefix + "action.LOAD"
     * and prefix + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action" + ".LOAD", null, context, Audio615360_PlaylistManager.class);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // maxAgeMillis > 0; an intent without this extra gets 86400000 ms, that is 24 hours, in
        // onHandleIntent.
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
        return intent;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a service
     * instance; the value is whatever setStatus last committed.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return
                savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return
                savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // With no preferences or no STATUS key the result is UNKNOWN; a stored name that matches
        // no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void writeStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if ((getActionPrefix() + "action" + ".LOAD").equals(intentAction)) {
                // LOADING is stored before any file access, so isLoadingOrExpanding is true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load and before any success broadcast: the
                    // flag, a loader marked cancelled, or a cancelled expander all end the request
                    // with CANCELLED_LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||(playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when a load succeeds; a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation carries its reason in status as set
                        // by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the loader reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if ((getActionPrefix() + "action" + ".EXPAND").equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                boolean savePlaylistAfterExpanding = false;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing extra leaves an id at 0, which is not a valid resource id, so the
                    // later getStringArray call would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; if saving is then requested,
                    // savePlaylist rejects the null name and reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // The metadata is copied from the source, so the expanded playlist
                                // keeps the same id, title, description, author, genre and image.
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.genre = sourcePlaylist.genre;
                                playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation during the build wins over its result: even a playlist returned
                    // by build() is dropped and CANCELLED_EXPANDING is reported.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is stored and AudioService is told before the broadcast; an
                        // optional save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so there is nothing to expand and neither a
                    // filename nor an id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ((getActionPrefix() + "action" + ".SAVE").equals(intentAction)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING itself when the current
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action" + ".CANCEL").equals(intentAction)) {
                // Done as part of onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh, and sets the matching status on each path. With maxAgeMillis 86400000 and a timestamp
     * 90000000 ms before now, age exceeds the limit, so the status becomes STALE and null is
     * returned; a timestamp later than now gives a negative age and is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (! fileLoader.isCancelled() && ! fileLoader.hasFailed()) {
                        long age = now - fileLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent runs its
                        // cancellation check and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each path ends with exactly one broadcast: PLAYLIST_SAVED on success, otherwise ERROR with
     * status ERROR_SAVING and the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

             // Replacing fileLoader lets a CANCEL reach this save; onDestroy leaves it alone while
             // the status is SAVING.
             fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field serves this instance and its broadcasts; the persisted copy serves the static
     * status queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast" + ".ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers must call setStatus before
        // broadcastError to report the right reason; filename and id are added only when non-null.
        broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy, which is
        // why cancellation is done here; the CANCEL intent is still passed on to the queue and
        // does nothing there.
        if (intent != null && (getActionPrefix() + "action" + ".CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so an ongoing save can finish; a
        // read, or a write under any other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}
