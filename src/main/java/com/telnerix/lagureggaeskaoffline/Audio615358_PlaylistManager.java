/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a file through Playlist.PlaylistLoader
 * and rejects it when it is older than the requested max age. Expand rebuilds the shared static
 * current playlist with tracks from string-array resources through Playlist.PlaylistExpander, and
 * save writes that playlist back through a loader. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can query progress without the
 * service instance. A CANCEL intent is handled in onStartCommand on the main thread, which is why
 * the shared fields are volatile.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615358_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; broadcasts send its name, and onDestroy checks it so that a
	 * save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread before and after
	 * long steps; it is never cleared, so it holds for the rest of this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The loader or writer in use; each load and save replaces it, so onStartCommand and onDestroy
	 * can mark the current one CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager bcm;

	/**
	 * Static, so it outlives a single service instance and can be set from outside; expand and
	 * save both read it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio615358_PlaylistManager() {
		super(Audio615358_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra falls back to the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio615358_PlaylistManager.class);
		intent.putExtra(PlaylistManager_Extra_Filename, filename);
		intent.putExtra(PlaylistManager_Extra_MaxAgeMillisecs, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio615358_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio615358_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the status that saveStatus stored in the preferences file named by the action prefix
	 * without its trailing dot, and returns UNKNOWN when nothing has been stored yet; valueOf
	 * accepts the stored text only if it is a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			c.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 
								   MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return "com.telnerix.lagureggaeskaoffline.Audio615358" + ".PlaylistManager.";
	}

	public void onCreate() {
		super.onCreate();
		
		this.bcm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an unfinished read or write CANCELLED, but not while SAVING, so a save in progress is
	 * left to complete.
	 */
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && 
				(playlistLoader != null) &&
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * ACTION_LOAD has the same value as PlaylistManager_ActionLoad, so intents from
	 * createLoadIntent land in the load branch; a CANCEL intent reaches here only after
	 * onStartCommand has already acted on it.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager_ActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PlaylistManager_Extra_Filename);
				long maxAgeMillisecs = 
	                intent.getLongExtra(PlaylistManager_Extra_MaxAgeMillisecs, 
	                                    PlaylistManager_LoadMaxAgeMillisecsDefault);
				if ((filename == null) || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation, whether from the flag or from the loader or expander being
					// marked, ends in CANCELLED_LOADING even if a playlist was read.
					if (!cancelRequested && 
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
						// A null result is reported as NOT_LOADED together with the status
						// loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so
						// receivers can tell why.
						if (loadedPlaylist == null) {
							Intent loadFailureIntent = new Intent();
							loadFailureIntent.setAction(PlaylistManager_BroadcastActionNotLoaded);
						    loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    loadFailureIntent.putExtra(PlaylistManager_Extra_Status, status.name());
						    loadFailureIntent.putExtra(PlaylistManager_Extra_Filename, filename);
						    bcm.sendBroadcast(loadFailureIntent);
						}
						else if (loadedPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PlaylistManager_BroadcastActionLoaded);
						    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The playlist becomes the shared current one before the broadcast, so
						    // receivers that call getCurrentPlaylist already see it.
						    currentPlaylist = loadedPlaylist;
						    playlistLoadedIntent.putExtra(PlaylistManager_Extra_Filename, filename);
						    playlistLoadedIntent.putExtra(PlaylistManager_Extra_PlaylistId, loadedPlaylist.id);
						    bcm.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (PlaylistManager_ActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist an earlier load or setCurrentPlaylist left;
				// when there is none it ends in ERROR_EXPANDING with no filename or id.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;
					// getStringArray is called on each of the four ids, so each must name a
					// string-array resource; the default 0 names none.
					int filesResId = 
						intent.getIntExtra(PlaylistManager_Extra_PlaylistFilesResId, 0);
					int titlesResId = 
						intent.getIntExtra(PlaylistManager_Extra_PlaylistTitlesResId, 0);
					int descriptionsResId = 
						intent.getIntExtra(PlaylistManager_Extra_PlaylistDescriptionsResId, 0);
					int trackTypesResId = 
						intent.getIntExtra(PlaylistManager_Extra_PlaylistTrackTypesResId, 0);
				    String filename = intent.getStringExtra(PlaylistManager_Extra_Filename);
				    // Saves after expansion only when the request asks for it and the filename is
				    // not empty; a null filename still reaches savePlaylist, which then reports
				    // ERROR_SAVING.
				    boolean save = "".equals(filename) ? 
				    	false : intent.getBooleanExtra(PlaylistManager_Extra_SaveAfterExpanding, false);
				    Playlist newPlaylist = null;
					// Checked before the expander is built, so a cancel that arrived while this
					// request was queued skips the resource work.
					if (cancelRequested) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
						    // The new expander keeps the old playlist's id and title and copies
						    // its description, link, author and image URL, so only the tracks come
						    // from the resources.
						    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						    if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.link = loadedPlaylist.link;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						    }
						}
					}
					else {
						newPlaylist = null;
					}
					
					// A cancel during addTracks or build overrides any result and reports
					// CANCELLED_EXPANDING with the old playlist id.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (newPlaylist != null) {
						// AudioService is told first, then the shared playlist is replaced and
						// EXPANDED is broadcast, and saving comes last, so a failed save only adds
						// an error broadcast after the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						
						// notify AudioService that the playlist was expanded
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PlaylistManager_BroadcastActionExpanded);
						    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = newPlaylist;
						    playlistExpandedIntent.putExtra(PlaylistManager_Extra_PlaylistId, currentPlaylist.id);
						    bcm.sendBroadcast(playlistExpandedIntent);
						}
					
					    if (save) {
					    	savePlaylist(newPlaylist, filename);
					    }
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, loadedPlaylistId);
					}
				}
				else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PlaylistManager_ActionSave.equals(action)) {
				// Saves whatever playlist is current; savePlaylist treats a null playlist or a
				// missing filename as an error.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist loadedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(PlaylistManager_Extra_Filename);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (PlaylistManager_ActionCancel.equals(action)) {
				// do nothing
			}
		}
	}
	
    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check; otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;
    	
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis(),
		     	     playlistAge;
		    	
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					; // the load operation was cancelled or aborted
				}
				else {
	                // Example with the 24-hour default of 86,400,000 ms: a timestamp 25 hours back
	                // gives an age of 90,000,000, which is too old, so status becomes STALE and no
	                // playlist is read. A negative age, from a timestamp in the future, is stale
	                // as well.
	                playlistAge = now - playlistLoader.timestamp;
	 
	                if (maxAgeMillisecs > 0 &&
	                	(playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
	                	setStatus(PlaylistStatus.STALE);
	                	 // the playlist is too old or its timestamp lies in the future
	                }
	                else {
					    loadedPlaylist = playlistLoader.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    
					    // notify AudioService of the new playlist
					    AudioService.onPlaylistLoaded(loadedPlaylist);
	                }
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
		
    	return loadedPlaylist;
    }

    /**
     * Writes the playlist through a loader built around it; every path that does not reach a
     * successful save, including a null playlist or an empty filename, ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
			// Storing the writer in the shared field lets onStartCommand mark this write
			// CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		    if (playlistLoader != null) {
		    	try {
					playlistLoader.save(this, filename);
					saved = true;
				    setStatus(PlaylistStatus.SAVED);
				    broadcastPlaylistSaved(filename);
				} 
		    	catch (IOException e) {
					e.printStackTrace();
				}
		    }
    	}
    	
	    if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
	    }
    }

	private void broadcastPlaylistSaved(String filename) {
	    Intent playlistSavedIntent = new Intent();
	    playlistSavedIntent.setAction(PlaylistManager_BroadcastActionSaved);
	    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistSavedIntent.putExtra(PlaylistManager_Extra_Filename, filename);
	    bcm.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Sends the current status name with every error, so one receiver can tell load, expand, save
	 * and cancel failures apart; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent errorIntent = new Intent();
	    errorIntent.setAction(PlaylistManager_BroadcastActionError);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(PlaylistManager_Extra_Status, status.name());
	    if (filename != null) {
	    	errorIntent.putExtra(PlaylistManager_Extra_Filename, filename);
	    }
	    if (playlistId != null) {
	    	errorIntent.putExtra(PlaylistManager_Extra_PlaylistId, playlistId);
	    }
	    bcm.sendBroadcast(errorIntent);
	}

	/**
	 * Keeps the volatile field and the preferences entry in step; commit writes synchronously, so
	 * a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a request the
	 * worker is still handling; the cancel intent is still passed to super and is then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager_ActionCancel.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
				    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			    stopSelf();
			}   
		}
	
	    return super.onStartCommand(intent, flags, startId);
	} 
		
	/**
	 * Action and broadcast names share getActionPrefix, while extra keys use a shorter prefix
	 * without Audio615358.
	 */
	private static final String
		ACTION_LOAD = "com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.action.LOAD",
		PlaylistManager_ActionLoad = getActionPrefix() + "action.LOAD",
		PlaylistManager_ActionExpand = getActionPrefix() + "action.EXPAND",
		PlaylistManager_ActionSave = getActionPrefix() + "action.SAVE",
		PlaylistManager_ActionCancel = getActionPrefix() + "action.CANCEL";
    private static final String
		PlaylistManager_Extra_Filename = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.FILENAME",
		PlaylistManager_Extra_MaxAgeMillisecs = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
		PlaylistManager_Extra_PlaylistId = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.PLAYLIST_ID",
		PlaylistManager_Extra_PlaylistFilesResId = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.FILES_RES_ID",
		PlaylistManager_Extra_PlaylistTitlesResId = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.TITLES_RES_ID",
		PlaylistManager_Extra_PlaylistDescriptionsResId = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID",
		PlaylistManager_Extra_PlaylistTrackTypesResId = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID",
		PlaylistManager_Extra_Status = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.STATUS",
		PlaylistManager_Extra_SaveAfterExpanding = "com.telnerix.lagureggaeskaoffline.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long PlaylistManager_LoadMaxAgeMillisecsDefault = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private static final String
		PlaylistManager_BroadcastActionLoaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		PlaylistManager_BroadcastActionNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		PlaylistManager_BroadcastActionExpanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		PlaylistManager_BroadcastActionSaved = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		PlaylistManager_BroadcastActionError = getActionPrefix() + "broadcast.ERROR";
}
