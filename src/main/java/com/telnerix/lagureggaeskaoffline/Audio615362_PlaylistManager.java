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

public class Audio615362_PlaylistManager extends IntentService {

	/**
	 * Every action string is this prefix plus "action." and the broadcasts use the same prefix
	 * plus "broadcast.", so receivers can filter on getActionPrefix().
	 */
	private final static String ACTION_PREFIX = "com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String EXTRA_STATUS = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a loaded playlist: one day
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Private variables **************************************************
	// Fields for checking status, accessed from other threads:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never reset, so once set every later request to this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// Shared memory copy of playlist
	private static Playlist sharedPlaylist;
	
	// Service implementation ***************************************************
	public Audio615362_PlaylistManager() {
		// IntentService uses this name for its single worker thread, so requests run one at a time
		// in arrival order.
		super("Audio615362_PlaylistManager");
	}


	/** Creates an intent which will request the service to load a playlist.
	 * If successful, a broadcast will be sent with action BROADCAST_PLAYLIST_LOADED.
	 * The extra parameter EXTRA_PLAYLIST_ID can be used by a client receive a loaded playlist. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age.
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio615362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (null == fileStore) {
			// No file store
			return playlist;
		}
		
		try {			
			// The time is taken before open() so that the time spent opening is not counted toward
			// the file's age.
			long currentTimeMillis = System.currentTimeMillis();
			fileStore.load(this, filename);
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				// Playlist has not been loaded
				return playlist;
			}
			
			long millisecondsSinceLastUpdate = currentTimeMillis - fileStore.timestamp;
			if (maxAgeMilliSecs > 0) {
				// A negative age means the file's modification time is in the future. That counts
				// as stale too. Example: with max age 86,400,000, a file modified 90,000,000 ms
				// ago is stale.
				if (millisecondsSinceLastUpdate < 0 || millisecondsSinceLastUpdate > maxAgeMilliSecs) {
					// playlist is stale
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = fileStore.readPlaylist(this); 
			setStatus(PlaylistStatus.FRESH); 
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Track list file does not yet exist			
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Error loading file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus. Other components can check this without binding to
	 * the service. The stored string must be a PlaylistStatus constant name, because valueOf
	 * throws on any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				storedStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return storedStatus;
	}
	
	/** The broadcast prefix of this service. Actions from this service have the prefix
	 * followed by either 'action' or 'broadcast'
	 * @return The broadcast prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the shared playlist variable, accessed by all activities
	 * and the service the create/modify the data. 
	 * @param playlist The playlist to be shared
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
	/**
	 * A null or empty playlist or filename is reported as ERROR_SAVING and broadcast without
	 * touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);		
		fileStore = new Playlist.PlaylistLoader(playlist); 
		if (null == fileStore) {
			// No file store
			return;
		}

		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			// Error saving file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * The status goes both to the volatile field and to SharedPreferences. The field is for this
	 * instance; the preferences are for the static is...() checks.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saveIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(
				"com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editField = sharedPref.edit();
			if (editField != null) {
				editField.putString(key, value.name());
				// commit() writes synchronously, so a status read right after setStatus sees the
				// new value.
				editField.commit();
			}
		}
	}
	
	/**
	 * Includes the current status name, so callers must call setStatus before this to report the
	 * right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the playlist held in memory.
	 * @return The object representing the playlist held in memory
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Returns true if a playlist is in the process of expanding.
	 * @param context The context in which to check
	 * @return true if the playlist is expanding in this context, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if a playlist is in the process of loading or expanding.
	 * @param context The context in which to check
	 * @return true if the playlist is loading or expanding in this context, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if a playlist is in the process of saving or expanding.
	 * @param context The context in which to check
	 * @return true if the playlist is saving or expanding in this context, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override 
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// Kill any loading or saving in progress.
		if (PlaylistStatus.SAVING != status) {
			if (null != fileStore) {
				if (fileStore.isReading() || fileStore.isWriting()) {
					fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	/**
	 * Method called when an Component calls service using a request.
	 * This Intent is a work request..
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Gets data from the incoming Intent
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent.
				// createLoadIntent always sets it to 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist from file
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading, so a cancel that arrives mid-load replaces any result
				// with CANCELLED_LOADING.
				if (cancelled  
						|| (fileStore != null && fileStore.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (null != loadedPlaylist) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(
							"com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager." 
									+ "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the id is read from it, so the broadcast id always matches
					// the playlist now shared.
					sharedPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {
					Intent interruptedIntent = new Intent();
					interruptedIntent.setAction(
							"com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager." 
									+ "broadcast.PLAYLIST_NOT_LOADED");
					interruptedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or a
					// cancel state), so receivers can tell why nothing loaded.
					interruptedIntent.putExtra(EXTRA_STATUS, status.name());
					interruptedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(interruptedIntent);
				}					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is currently shared. If none has been
				// loaded or set, it ends as ERROR_EXPANDING with no playlist id.
				Playlist incompletePlaylist = sharedPlaylist;
				
				Playlist expandedPlaylist = null;
				if (incompletePlaylist != null) {
					String playlistId = incompletePlaylist.id; 
					// Each of these four extras must name a string-array resource, since the ids
					// go straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename with the save flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					boolean isSaveAfterExpanding = !("".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					    return;
					} else {
						// Expand playlist
						if (incompletePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										incompletePlaylist.id, incompletePlaylist.title);
								if (expander != null) {
									String[] filesRes = resources.getStringArray(filesResId);
									String[] titlesRes = resources.getStringArray(titlesResId);
									String[] descriptionsRes = resources.getStringArray(descriptionsResId);
									String[] trackTypesRes = resources.getStringArray(trackTypesResId);
									// A local copy is used so the builder calls below keep one
									// instance even if the volatile field is reassigned.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.title = incompletePlaylist.title;
									currentExpander.subtitle = incompletePlaylist.subtitle;
									currentExpander.description = incompletePlaylist.description; 
									currentExpander.genre = incompletePlaylist.genre;
									expandedPlaylist = currentExpander.addTracks(filesRes, titlesRes, 
											descriptionsRes, trackTypesRes).build();
								}
							}
						}
					}
					// Cancellation takes priority over a completed build, so a cancelled expansion
					// is never published or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist) {						
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager." 
											+ "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared copy is replaced before broadcasting, so receivers that
							// read getSharedPlaylist() get the expanded version.
							sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						} 
						// Saving happens after the EXPANDED broadcast, so listeners see the
						// expansion before the SAVING and SAVED updates.
						if (isSaveAfterExpanding) {
							// Write the expanded playlist to file
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				} else {						
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, cancelled is already set by onStartCommand
			}						
		}
	} // End Of onHandleIntent()

	/**
	 * This runs on the main thread before the intent is queued. That lets a cancel reach the work
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The cancel is marked on both the loader and the expander, so whichever step is
				// active sees it.
				cancelled = true;				
				if (null != fileStore) {
					fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here. It reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These are compile-time constants, so declaring them below their first use does not affect
	 * their values.
	 */
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
}
