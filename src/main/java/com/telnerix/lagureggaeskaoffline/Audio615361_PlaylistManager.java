/*
 * Runs playlist loading, expanding and saving on the IntentService's single worker thread, one
 * queued request at a time, and reports each outcome to the app through local broadcasts. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static isLoading, isBusy and isExpanding checks can read progress from any component without a
 * reference to the service. A loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE requests operate on, so a LOAD or setCurrentPlaylist must come first. A CANCEL
 * request is handled on the main thread in onStartCommand, so it can stop work that is already
 * running.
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

public class Audio615361_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance of the service and read by EXPAND and SAVE requests, so it outlives
	 * the service between requests.
	 */
	private static Playlist currentPlaylist;

	private final static String SHARED_PREFS_NAME = 
			"com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager";
	private final static String STATUS_PREFS_KEY = "STATUS";
	private final static String ACTION_PREFIX = 
			"com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PREFIX = 
			"com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_FILENAME = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";

	public Audio615361_PlaylistManager() {
		super("Audio615361_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; without the extra,
	 * onHandleIntent would fall back to 86400000 ms, or 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio615361_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}	
		
	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, missing or
	 * unreadable, or on any other early exit; apart from the cancelled and failed cases, the
	 * reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long timeStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading began; for example, with a max age of
					// 86400000 a timestamp taken 90000000 ms earlier gives an age over the limit,
					// so the playlist is stale. A negative age, meaning a timestamp later than
					// now, is also treated as stale.
					long ageMillis = timeStarted - loader.timestamp;
					if (maxAgeMillis > 0) {
						if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}							
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from another
	 * component; a stored name that matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_PREFS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_PREFS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!((playlist == null) || (filename == null) || ("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the broadcast that
	 * usually follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREFS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {	
				editor.putString(key, status.name());
				editor.commit();		
			}			
		}
	}
	
	/**
	 * Each extra is added only when known, so receivers must allow for a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Only saving and expanding count as busy; a plain load does not.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// Stop any unfinished work, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (loader != null) 
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind the request that is running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}		
		}
	    // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, where
	    // CANCEL does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the staleness limit is 86400000 ms; createLoadIntent always
				// supplies 0, which disables the check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen after the load wins over any loaded result, so a playlist read
					// just before cancelling is discarded.
					boolean loaderCancelled = ((loader != null) && loader.isCancelled());
					boolean expanderCancelled = ((expander != null) && expander.isCancelled());
					if (cancelled || loaderCancelled || expanderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}		
					}
					else {
						// The status extra tells receivers why nothing loaded, such as STALE or
						// NOT_FOUND, as left by loadPlaylist.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}								
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current; if none is set, it goes
				// straight to ERROR_EXPANDING with no ids in the broadcast.
				Playlist savedPlaylist = currentPlaylist;
				if (savedPlaylist != null) {				
					String playlistId = savedPlaylist.id;
					// Missing resource id extras default to 0, which getStringArray cannot
					// resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true, but savePlaylist then reports
					// ERROR_SAVING instead of writing anything.
					boolean save = (!("".equals(filename))) && 
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));				
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					}
					else if (savedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = savedPlaylist.description;
								expander.genre = savedPlaylist.genre;
								expander.author = savedPlaylist.author;
								expander.copyright = savedPlaylist.copyright;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// The expanded playlist replaces currentPlaylist before the broadcast is
						// sent, so a receiver that calls getCurrentPlaylist gets the new one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so receivers hear about the
						// expansion first and the save result in a separate broadcast.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}					
				}		
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, so this only matters when it exits early
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}		
	}
	
}
