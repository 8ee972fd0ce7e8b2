/*
 * Shows a playlist of audio tracks in a list with a bar of player controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onCreate
 * builds the playlist from resource arrays, or asks the playlist manager service to load or expand
 * it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist handed to the view and the audio service. onStart binds both services and registers the
 * local receivers, and onStop saves, unbinds and unregisters them, so all UI updates from
 * AudioServiceReceiver happen between those two calls. Context-menu actions set sounds (after
 * write-settings and storage permission steps), share text, open a track-details dialog, or act on
 * the download cache. Shuffle and repeat modes live in shared preferences, which take precedence
 * over the playlist's and the service's own modes.
 */
package com.telnerix.lagureggaeskaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Activity that owns the playlist screen; it is its own click listener for the control buttons and
 * its own item-click and context-menu listener for the playlist adapter's rows.
 */
public class Audio615358 extends
    AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

  /**
   * Dialog ids passed to showDialog; onCreateDialog builds each one once and onPrepareDialog
   * refills it each time it is shown.
   */
  private static final int DETAILS_DIALOG = 2;
  private static final int GETTING_DETAILS_DIALOG = 3;
  /**
   * Request code for the system write-settings screen, matched again in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Sound-request codes used three ways: as the pending value in requestCode, as the
   * runtime-permission request code, and as the switch key that requestSoundSet and
   * onRequestPermissionsResult map to the RingtoneManager types.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;

  /**
   * Context-menu group ids compared in the default branch of onContextItemSelected; they are
   * separate from the groups 1 to 6 that onCreateItemContextMenu adds.
   */
  private static final int AUDIO_CACHE_ADD_MENU_ITEM = 11;
  private static final int AUDIO_CACHE_RETRY_MENU_ITEM = 12;
  private static final int AUDIO_CACHE_REMOVE_MENU_ITEM = 13;
  private static final int AUDIO_PLAYER_PLAY_MENU_ITEM = 14;
  private static final int AUDIO_CACHE_PLAYER_PLAY_MENU_ITEM = 15;
  private static final int AUDIO_PLAYER_PAUSE_MENU_ITEM = 16;
  private static final int AUDIO_PLAYER_STOP_MENU_ITEM = 17;
  private static final int AUDIO_PLAYER_SEEK_MENU_ITEM = 18;
  private static final int AUDIO_CACHE_DELETE_MENU_ITEM = 19;

  private static boolean analyticsEnabled = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

  /**
   * The last text passed to setTrackTitle, saved across restarts; several branches compare it with
   * the no_track string to decide whether the title line may be blanked.
   */
  private String statusText;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the details dialog, captured in onSaveInstanceState and reapplied by
   * a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * Remembers that the refresh progress view was requested before the options menu existed, so
   * onCreateOptionsMenu can start it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * When false, onCreateOptionsMenu removes the refresh item entirely; it follows
   * playlistExpandable when the playlist is set up.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * -1 means the branding label has not been looked up yet; onCreate fills it once.
   */
  int brandingId = -1;
  private Playlist playlist;
  private AudioCacheApi audioCacheApi;
  /**
   * Item whose details are being fetched; it is saved as a parcelable so a restart during the
   * lookup is noticed in onCreate, and it is cleared when the lookup finishes or is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  private CacheSyncTask cacheSyncTask;
  /**
   * URI of the last stream whose metadata lookup returned nothing; volatile because it is written
   * from the metadata callback and read on the main thread by isNewUri.
   */
  volatile String lastBadUri;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Pending sound-set request and its track index, -1 meaning none; they carry the request across
   * the confirmation dialog, the permission prompt and the write-settings screen, and every end of
   * that path resets both to -1.
   */
  private int requestCode = -1;
  private int requestTrack = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioService audioService;
  /**
   * serviceBound is set on connection; serviceBinding is set when bindService is called, and
   * onStop unbinds on serviceBinding so a bind still in progress is also undone.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Read from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareIconEnabled = true;
  private boolean playlistExpandable;
  /**
   * Request to start the first track once both playlist and service are ready; onCreate clears it
   * and onServiceConnected and refreshPlaylistView consume it.
   */
  private boolean autoPlayPending;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Visibility the blinker applies on its next tick; it flips on every tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so runnables posted to it run on the main thread; task callbacks
   * use it to touch views and dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is reset to -1
   * once used so a later reconnect does not replay it.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the ringtone service's result broadcasts for the two actions registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Connection to AudioService: on connect it stores the service, refreshes controls, reconciles
   * the service's playlist with this activity's, runs any pending auto-play and redraws the mode
   * icons.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder hands out the service through serviceReference; the result is null-checked
      // below before use.
      audioService = (AudioService)binder.serviceReference.get();

      serviceBound = true;
      // Controls are refreshed first so the seek bar and title reflect the service's state before
      // any auto-play changes it.
      updateControls();

      // A service paused on this same playlist restarts the blinking elapsed time, so the paused
      // look survives the activity being recreated.
      if (audioService != null) {
        if (isPlayingCurrent()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      // Three cases: an empty service takes this playlist; a service already holding the same
      // playlist lends its instance to this activity and the adapter, so both share one object
      // with one current index; any other playlist in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
          // service does not have tracks; load it with ours
          audioService.setPlaylist(playlist);
          // resumePosition 0 and no auto-resume stop the service from jumping to a saved offset in
          // the list it was just given.
          audioService.resumePosition = 0;
          audioService.setContinuePlayback(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // set ours to service's playlist
          playlist = servicePlaylist;

          audioService.resumePosition = 0;
          audioService.setContinuePlayback(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            // tell view which playlist to use
            adapter.setPlaylist(playlist);
          }
        }
        // Auto-play runs after the reconcile above; an explicit track from the intent wins over
        // the plain start-from-zero request, and each flag is cleared once used.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Icons are redrawn here because getShuffleMode and getRepeatMode can fall back to the
      // service's modes, which only became available with this connection.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      updateShuffleIcon(shuffleMode);
      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIcon(repeatMode);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; onStart tests serviceBinding as well before binding again.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService: on connect it selects the cache data files and starts a fresh
   * CacheSyncTask against the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      AudioCacheService cacheService = (AudioCacheService)binder.serviceReference.get();
      audioCacheService = cacheService;

      cacheServiceBound = true;
      // The shared cache file is selected and this activity's own cache file is loaded in the
      // background before the sync pass starts.
      cacheService.setCurrent("audio_cache.dat");
      cacheService.loadInBackground("Audio615358_cache.dat");

      // With the cache bound, its records are brought into line with this playlist.
      if (cacheSyncTask != null) {
        // Any earlier sync is cancelled so only one pass updates cache records at a time.
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio615358.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // The cache service and its API handle are dropped so later code sees no cache.
      cacheServiceBound = false;
      audioCacheApi = null;
    }
  };

  /**
   * Turns playback broadcasts from AudioService into UI updates; it is registered in onStart and
   * unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist, since the
      // service may be serving another list.
      if (!isPlayingCurrent()) {
        return;
      }
      if ("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.STATE");
        int type = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
        // valueOf throws if the extra is missing or names no PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Stopped:
            // The seek bar reference is dropped in onStop, so it is looked up again before being
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();

            // The title line is blanked on stop unless it already shows the no_track message, so a
            // stopped player does not keep showing the old track's name.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;

          // While preparing, the upcoming track's title is shown, the pause button is offered,
          // blinking stops and progress restarts from zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            // updateControls sets the seek bar maximum to the new duration and schedules
            // progressUpdater while playing.
            updateControls();
            updatePlayButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
        }
        // Rows are redrawn after every state change so each row can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while the seek bar reference is held, that is between
        // updateControls and onStop.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text while the service is stopped becomes ""
        // unless the title already shows no_track; for example a stopped service sending a track
        // name while the title shows that track's name yields a blank title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.telnerix.lagureggaeskaoffline.broadcast.ERROR".equals(action)) {
        // Errors from the service replace the track title; a broadcast without a message changes
        // nothing.
        String code = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");
        if (code != null) {
          setTrackTitle(code);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's load, expand and error broadcasts by swapping in the manager's
   * current playlist and syncing it with the view and the audio service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before playlist is replaced: the service is told to follow the new list only
        // when it holds no playlist or holds the list this activity showed until now.
        boolean playlistChanged =
                (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
        // Modes are read before the swap so the user's current shuffle and repeat settings are
        // copied onto the loaded list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist tempPlaylist = Audio615358_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The merge keeps the service's current track selected in the new list and hands the
          // list to the service.
          mergeServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded list is saved straight back so the stored file carries the copied modes and
          // selection.
          savePlaylist();
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateControls();

          if (audioService != null) {
            if (isPlayingCurrent()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored playlist could be loaded, so it is rebuilt from resources; that request ends
        // in a PLAYLIST_EXPANDED broadcast handled below.
        expandPlaylist();
      } else if ("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistChanged =
                (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist tempPlaylist = Audio615358_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null) {
          playlist = tempPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The refresh progress view is hidden whether or not the manager returned a playlist.
        hideRefreshItem();
      } else if ("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.ERROR".equals(action)) {
        String code = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS");
        if (code != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(code);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that brings cache records into line with the files on disk and with the
   * service's playback; owner must be set before execute, and the result is a Boolean saying
   * whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio615358 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (owner.playlist != null) {
        if (owner.audioCacheService != null) {
          // Both cache policy values are read once per pass and apply to every track.
          boolean cacheEnabled = CachePolicy.isCacheEnabled();
          boolean storageReady = CachePolicy.isStorageReady();
          if (owner.audioService != null) {
            // With a bound audio service the pass also updates playback states; without one only
            // the file checks in the second branch run.
            boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
            // If the service is on another playlist, trackItem is the empty item, so no row counts
            // as the current track.
            AudioItem trackItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
            int count = owner.playlist.getCount();
            // isCancelled is tested on every iteration so a cancel from onStop or a new connection
            // ends the loop early.
            for (int index = 0; index < count && !isCancelled(); ++index) {
              AudioItem playlistItem = owner.playlist.getItem(index);
              if (playlistItem != null) {
                String fromUri = playlistItem.uri;
                boolean itemIsCurrent = playlistItem.isSameAs(trackItem);
                if (owner.audioCacheService.hasItem(fromUri)) {
                  CacheItem item = owner.audioCacheService.getItem(fromUri);
                  boolean fileExists;
                  // A record flagged cached is kept only while caching is enabled and its file
                  // still exists on disk. If the setting is off, the file name is empty or the
                  // file is gone, the flag is cleared.
                  if (item.cached) {
                    fileExists = false;
                    if (cacheEnabled) {
                      if (owner.audioCacheService != null) {
                        if ((item.fileName != null) && (item.fileName.length() > 0)) {
                          boolean cacheExists =
                                  (new File(
                                          owner.audioCacheService.getCachePath(item.fileName)
                                  )).exists();
                          if (cacheExists) {
                            fileExists = true;
                          }
                        }
                      }
                    }
                    if (!fileExists) {
                      owner.audioCacheService.setItemFlag(fromUri, false);
                      changed = true;
                    }
                  } else {
                    // A record not flagged cached but marked DOWNLOADED is resolved either way:
                    // its file exists and it gets flagged, or its state falls back to NONE; both
                    // count as a change.
                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                      boolean cacheExists = false;
                      if (cacheEnabled) {
                        if (owner.audioCacheService != null) {
                          if ((item.fileName != null) && (item.fileName.length() > 0)) {
                            cacheExists =
                                    (new File(
                                            owner.audioCacheService.getCachePath(item.fileName)
                                    )).exists();
                          }
                        }
                      }
                      if (cacheExists) {
                        owner.audioCacheService.setItemFlag(fromUri, true);
                      } else {
                        owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                      }
                      changed = true;
                    }
                  }

                  // The state is taken from the record object fetched before the updates above.
                  CacheItem.CacheState state = item.state;
                  // Queued downloads are resumed only when storage is ready and the item can be
                  // downloaded and is not a live stream.
                  if (storageReady && (state == CacheItem.CacheState.QUEUED)) {
                    boolean canDownload =
                          playlistItem.isDownloadable() &&
                          !playlistItem.type.isLiveStream();
                    if (canDownload) {
                      owner.audioCacheService.downloadItem(playlistItem.uri);
                    }
                  } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                    if (!isCurrent || !itemIsCurrent) {
                      owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
                // The current track's record follows the live service state: STREAMING or PLAYING
                // while playing, PAUSED while paused; this runs even when no record existed for
                // that URI yet.
                if (isCurrent && itemIsCurrent) {
                  if (owner.audioService.isPlaying()) {
                    if (owner.audioService.isStreaming()) {
                      owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                    } else {
                      owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  } else if (owner.audioService.isPaused()) {
                    owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          } else {
            // Without the audio service only the disk checks run, with the same rules as the first
            // branch.
            int count = owner.playlist.getCount();
            for (int index = 0; index < count && !isCancelled(); ++index) {
              AudioItem playlistItem = owner.playlist.getItem(index);
              if (playlistItem != null) {
                String fromUri = playlistItem.uri;
                if (owner.audioCacheService.hasItem(fromUri)) {
                  CacheItem item = owner.audioCacheService.getItem(fromUri);
                  boolean fileExists = false;
                  if (item.cached) {
                    if (cacheEnabled) {
                      if (owner.audioCacheService != null) {
                        if ((item.fileName != null) && (item.fileName.length() > 0)) {
                          boolean cacheExists =
                                  (new File(
                                          owner.audioCacheService.getCachePath(item.fileName)
                                  )).exists();
                          if (cacheExists) {
                            fileExists = true;
                          }
                        }
                      }
                    }
                    if (!fileExists) {
                      owner.audioCacheService.setItemFlag(fromUri, false);
                      changed = true;
                    }
                  } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                    fileExists = false;
                    if (cacheEnabled) {
                      if (owner.audioCacheService != null) {
                        if ((item.fileName != null) && (item.fileName.length() > 0)) {
                          boolean cacheExists =
                                  (new File(
                                          owner.audioCacheService.getCachePath(item.fileName)
                                  )).exists();
                          if (cacheExists) {
                            fileExists = true;
                          }
                        }
                      }
                    }
                    if (fileExists) {
                      owner.audioCacheService.setItemFlag(fromUri, true);
                    } else {
                      owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A true result redraws every row through the adapter; a cancelled task skips the redraw.
      Boolean isPlaylistChanged = (Boolean)result;
      if (!isCancelled()) {
        if (isPlaylistChanged) {
          if (owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Each tick of the blinker flips the elapsed-time text between visible and invisible;
   * stopBlinking makes it visible again.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(visibility);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Copies the service's position into the seek bar and elapsed time, then reposts itself on the
   * seek bar every 1000 ms for as long as the service is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
      } else if (seekBar != null) {
        int pos = audioService.getCurrentPosition();
        // A position of -1 shows "0:00" instead of a formatted time.
        if (pos != -1) {
          seekBar.setProgress(pos);
          String timeString = TimeFormatter.format(pos);
          setCurrentTime(timeString);
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private int toolbarColor;

  /**
   * The content ad is loaded again into the same layout when the delayed ad load fires.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio615358_activity_title);

    // The music controls are inflated from a stub; if inflation yields nothing the stub is hidden
    // so it takes no space.
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);
      View inflated = musicStub.inflate();
      if (inflated == null) {
        musicStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The branding label is looked up once and kept for share texts.
    if (brandingId == -1) {
      brandingId = AppBranding.getLabelId(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the details-dialog fields, the title text, the refresh flags and whether the
    // playlist is expandable; a saved pending item means a lookup was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Read from the same key that onSaveInstanceState writes.
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The last status text is shown again at once instead of waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is already loading or expanding, no new request is made; its broadcast will
    // arrive later. On a fresh start the flags are computed here; after a restore they came from
    // the saved state.
    if (Audio615358_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio615358_track_types, R.array.Audio615358_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio615358_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    } else {
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio615358_track_types, R.array.Audio615358_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours; while the details dialog is shown or pending, 0 is passed
        // instead.
        long maxAgeMs = 86400000L;
        if (showingTrackInfo || gettingTrackInfo) {
          maxAgeMs = 0L;
        }
        loadPlaylist(maxAgeMs);
      } else {
        // A playlist with no expandable tracks is built directly from the resource arrays and
        // shown without the manager service.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio615358/playlist_0";
        builder =
                builder.fromResources(
                        this,
                        R.array.Audio615358_track_files,
                        R.array.Audio615358_track_titles,
                        R.array.Audio615358_track_descriptions,
                        R.array.Audio615358_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the text color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * On return to an expandable playlist, the manager's last status decides what to do: an expanded
   * list is expanded again, a saved one is reloaded with the 24-hour age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.resumeAds();

      PlaylistStatus playlistStatus = Audio615358_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds both services and registers the three local receivers; each step is guarded so a
   * repeated onStart does not bind or register twice, and onStop undoes all of them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound &&
        !serviceBinding) {
      serviceBinding = true;
      // The bind intent carries the START action and player type 0.
      Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so it is true from the bind request, before the
      // connection callback runs.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // This call usually runs before the service connects and shows the idle state;
    // onServiceConnected calls it again.
    updateControls();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position, playback state and current index are stored on every pause.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves what onCreate reads back, including the pending lookup item and the details-dialog
   * contents.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise nothing
    // is written and onCreate reads the default 0.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio615358_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding keys on serviceBinding, which is set as soon as a bind is requested.
    if (serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next setters look them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  public void onDestroy() {
    // A running details lookup is cancelled and its item cleared before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * For DETAILS_DIALOG, fills the retained view from the trackInfo fields; for
   * GETTING_DETAILS_DIALOG, starts the lookup for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DETAILS_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing or empty title shows the track_has_no_title text.
          String title = trackInfoTitle;
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text together only when its value is non-empty, and hides all three
        // otherwise.
        boolean haveArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
        if (haveArtist) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
        if (haveAlbum) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);
        if (haveYear) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        boolean haveShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
        if (haveShoutcast) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        boolean haveDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
        if (haveDescription) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text; scrolling at
            // once would have no height to scroll into.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GETTING_DETAILS_DIALOG) {
      // The progress dialog starts the lookup that suits the item. Live streams fetch stream
      // metadata over the network, bundled assets read the asset file, and anything else reads
      // file metadata. Each path with an item ends in showTrackInfo.
      AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        boolean isLiveStream = item.type.isLiveStream();
        if (isLiveStream) {
          // A stream whose last lookup came back empty is not fetched again; the details dialog
          // opens straight away with an empty result.
          final boolean newUri = isNewUri(item.uri);
          if (newUri) {
            // Capture {@code item} as a non-null variable for this call-back.
            final AudioItem capturedItem = item;
            pendingTrackInfoItem = capturedItem;
            MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
              @Override
              public final void onDownloaded(DownloadResult result) {
                showTrackInfo(capturedItem, result, null);
                // An empty result records this URI as the last bad one, and any other result
                // clears it.
                if (result == null || result == DownloadResult.empty()) {
                  lastBadUri = capturedItem.uri;
                } else {
                  lastBadUri = null;
                }
              }

              @Override
              public final void onDownloadError(String html, int code) {
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{ item.uri });
          } else {
            showTrackInfo(item, DownloadResult.empty(), null);
          }
        } else {
          // Capture {@code item} as a non-null variable for this call-back.
          final AudioItem capturedItem = item;
          pendingTrackInfoItem = capturedItem;
          // Files and assets have no stream status; their lookup reads the file's tags.
          MetadataCallback callback = new MetadataCallback() {
            @Override
            public final void onTrackInfo(TrackInfo tags) {
              showTrackInfo(capturedItem, DownloadResult.empty(), tags);
            }
          };
          boolean isAsset = item.isAsset();
          if (isAsset) {
            FileMetadataTask task = new FileMetadataTask(callback);
            trackInfoTask = task;
            try {
              String assetName = item.uri;
              // The asset path is prefixed with the playlist's audio folder when set, so folder
              // "music" and URI "a.mp3" open "music/a.mp3".
              String folderName = playlist != null ? playlist.audioFolder : null;
              if (folderName != null && !"".equals(folderName)) {
                assetName = folderName + "/" + assetName;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              task.execute(new AssetFileDescriptor[]{ afd });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Toast.makeText(
                            Audio615358.this,
                            R.string.error_could_not_find_file,
                            Toast.LENGTH_LONG
                    )
                    .show();
                    showTrackInfo(capturedItem, DownloadResult.empty(), null);
                  }
                });
              }
            }
          } else {
            FileMetadataTask task = new FileMetadataTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{ item.uri });
          }
        }
      } else {
        // With no item to look up, as after a restore without one, the progress dialog is closed and the
        // lookup reported as failed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(GETTING_DETAILS_DIALOG);
              Toast.makeText(
                      Audio615358.this,
                      R.string.unable_to_get_track_info,
                      Toast.LENGTH_LONG
              )
              .show();
            }
          });
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    Context c = this;
    switch (id)
    {
      case DETAILS_DIALOG:
        LayoutInflater li = LayoutInflater.from(c);
        // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        // reach its children.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,   new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Closing the details dialog either way clears showingTrackInfo so it is not
              // reopened after a restart.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
        dialog = adb.create();
        break;

      case GETTING_DETAILS_DIALOG:
        ProgressDialog pd = new ProgressDialog(c);
        String loadingMessage = getString(R.string.getting_track_info);
        pd.setMessage(loadingMessage);
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup, clears its item and removes the dialog so the next
            // showDialog builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(GETTING_DETAILS_DIALOG);
            }
          }
        });
        dialog = pd;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist the play request names index 0.
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
          startService(intent);
          String playAction = getEventAction();
          String playLabel = getActivityTitleForAnalytics();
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
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrent()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();
        String menuString = "";
        // Shuffle toggles between two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF, each with a short notice shown as a toast.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          menuString = getString(R.string.audio_shuffle_is_on);
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          menuString = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(mode, menuString);
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        String menuString = "";
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            menuString = getString(R.string.repeating_current_song);
            break;

          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            menuString = getString(R.string.repeating_all_songs);
            break;

          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            menuString = getString(R.string.repeat_is_off);
            break;

          default:
            // Any other repeat mode leaves the setting unchanged.
            return;
        }
        setRepeatMode(mode, menuString);
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      // If RecyclerView.NO_POSITION or other unclickable position selected, we have nothing to do.
      return;
    }
    playTrack(position);
    String playAction = getEventAction();
    String playLabel = getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    Playlist playlist = this.playlist;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {

        AudioItem item = playlist.getItem(position);

        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when enabled and the device reports telephony.
        if (ringtoneEnabled) {
          if (hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    int id = item.getGroupId();
    // For the three sound groups, write-settings access is checked first; with it, requestSoundSet
    // moves on to the storage permission, and without it the user is sent to grant it.
    if (id == 1) {
      if (ringtoneEnabled) {
        boolean canWrite = canWriteSettings();
        if (canWrite) {
          requestSoundSet(REQUEST_RINGTONE, position);
        } else {
          requestWriteSettings(REQUEST_RINGTONE, position);
        }
      }
    } else if (id == 2) {
      if (notificationEnabled) {
        boolean canWrite = canWriteSettings();
        if (canWrite) {
          requestSoundSet(REQUEST_NOTIFICATION, position);
        } else {
          requestWriteSettings(REQUEST_NOTIFICATION, position);
        }
      }
    } else if (id == 3) {
      if (alarmEnabled) {
        boolean canWrite = canWriteSettings();
        if (canWrite) {
          requestSoundSet(REQUEST_ALARM, position);
        } else {
          requestWriteSettings(REQUEST_ALARM, position);
        }
      }
    } else if (id == 4) {
      if (shareEnabled) {
        Intent shareIntent = null;

        if (playlist != null) {
          // Share text comes from describeTrack, with the app-name fallback only when that text is
          // empty.
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            String trackName = describeTrack(selectedItem);
            if (trackName.length() == 0) {
              String appName = AppBranding.getAppName(this, brandingId);
              trackName = getString(R.string.listening_to, appName);
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            shareIntent = sharingIntent;
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
    } else if (id == 6) {
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
          // Track details start with the progress dialog, whose preparation launches the lookup
          // for this item.
          pendingTrackInfoItem = selectedItem;
          showDialog(GETTING_DETAILS_DIALOG);
        }
      }
    } else {
      // The remaining groups act on the cache or the player; branches either act directly or leave
      // a service intent in intent, started once after the switch.
      final int trackIndex = position;

      boolean logEvent = false;

      Intent intent = null;
      switch (id) {
        // Adds a downloadable, non-stream track to the cache with a pending PLAY intent for
        // AudioService attached, so the track starts playing once downloaded; the intent also
        // carries the playlist id, the manager's action prefix, the title and a pending load of
        // the saved playlist.
        case AUDIO_CACHE_ADD_MENU_ITEM:
          {
            Playlist list = playlist;
            if (list != null) {
              AudioItem audioItem = list.getItem(trackIndex);
              if (audioItem != null) {
                boolean downloadable = audioItem.isDownloadable();
                if (downloadable) {
                  boolean isMetadataSource = audioItem.type.isLiveStream();
                  if (!isMetadataSource) {
                    // Each pending intent gets a fresh request code from IdGenerator, so it is not
                    // matched to and overwritten by an earlier pending intent with the same
                    // request code and an equal intent.
                    int serviceIntentId = IdGenerator.nextId();
                    Playlist playlistCopy = playlist;
                    String title = audioItem.title;

                    Class serviceClass = AudioService.class;
                    Intent serviceIntent =
                            new Intent(
                                    "com.telnerix.lagureggaeskaoffline.audio.action.PLAY",
                                    null,
                                    this,
                                    serviceClass
                            );
                    serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                    if (playlistCopy != null) {
                      String playlistId = playlistCopy.id;
                      serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID", playlistId);
                    }
                    serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio615358_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                      serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio615358_PlaylistManager.createLoadIntent(this, "Audio615358_playlist.json");
                    PendingIntent loadPendingIntent =
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0
                            );
                    serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent =
                            PendingIntent.getService(
                                    this,
                                    serviceIntentId,
                                    serviceIntent,
                                    0
                            );
                    if (pendingIntent != null) {
                      if (audioCacheService != null) {
                        String fromUri = audioItem.uri;
                        audioCacheService.download(fromUri, false, true, pendingIntent);
                      } else {
                        // Without a bound cache service, the download is requested by intent with
                        // auto-play set and the pending play intent attached.
                        intent =
                            new Intent(
                              "com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class
                        );
                        intent.putExtra(
                              "com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                              audioItem.uri
                        );
                        intent.putExtra(
                              "com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY",
                              true
                        );
                        intent.putExtra(
                              "com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT",
                              pendingIntent
                        );
                      }
                      logEvent = true;
                    } else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          }
          break;

        // Retries a download under the same rules as adding, but without auto-play.
        case AUDIO_CACHE_RETRY_MENU_ITEM:
          {
            Playlist list = playlist;
            if (list != null) {
              AudioItem audioItem = list.getItem(trackIndex);
              if (audioItem != null) {
                boolean downloadable = audioItem.isDownloadable();
                if (downloadable) {
                  boolean isMetadataSource = audioItem.type.isLiveStream();
                  if (!isMetadataSource) {
                    AudioCacheService cacheService = audioCacheService;
                    if (cacheService == null) {
                      intent =
                        new Intent(
                          "com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class
                        );
                      intent.putExtra(
                        "com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                        audioItem.uri
                      );
                      intent.putExtra(
                        "com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY",
                        false
                      );
                    } else {
                      cacheService.downloadItem(audioItem.uri);
                    }
                  }
                }
              }
            }
          }
          break;

        // Cancelling a download needs the bound cache service; without it nothing happens.
        case AUDIO_CACHE_REMOVE_MENU_ITEM:
          {
            Playlist list = playlist;
            if (list != null) {
              AudioCacheService cacheService = audioCacheService;
              if (cacheService != null) {
                AudioItem audioItem = list.getItem(trackIndex);
                if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
                }
              }
            }
          }
          break;

        case AUDIO_PLAYER_PLAY_MENU_ITEM:
        case AUDIO_CACHE_PLAYER_PLAY_MENU_ITEM:
          playTrack(trackIndex);
          logEvent = true;
          break;

        // Pause and stop act only when the row is the current track of the playlist the service
        // holds, and they switch off resume and continued playback first.
        case AUDIO_PLAYER_PAUSE_MENU_ITEM:
          if (audioService != null) {
            if (playlist != null) {
              boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
              if (isPlayingTrack) {
                boolean isPlayingPosition = playlist.isCurrentIndex(trackIndex);
                if (isPlayingPosition) {
                  audioService.resumePosition = 0;
                  audioService.setContinuePlayback(false);

                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                }
              }
            }
          }
          break;

        case AUDIO_PLAYER_STOP_MENU_ITEM:
          if (audioService != null) {
            if (playlist != null) {
              boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
              if (isPlayingTrack) {
                boolean isPlayingPosition = playlist.isCurrentIndex(trackIndex);
                if (isPlayingPosition) {
                  audioService.resumePosition = 0;
                  audioService.setContinuePlayback(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                }
              }
            }
          }
          break;

        // Rewinding the service's current track seeks it to 0 and resets its stored cache
        // position; any other track only has its stored cache position reset. The rows are redrawn
        // only when something changed.
        case AUDIO_PLAYER_SEEK_MENU_ITEM:
          if (audioService != null) {
            if (playlist != null) {
              boolean changed = false;
              boolean isCurrentTrack =
                      playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
              if (isCurrentTrack) {
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                  audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                }
                changed = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                  changed = true;
                }
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;

        // Deletes the cached copy, directly through the bound cache service or by a DELETE intent
        // otherwise.
        case AUDIO_CACHE_DELETE_MENU_ITEM:
          {
            Playlist list = playlist;
            if (list != null) {
              AudioItem audioItem = list.getItem(trackIndex);
              if (audioItem != null) {
                AudioCacheService cacheService = audioCacheService;
                if (cacheService == null) {
                  intent =
                    new Intent(
                      "com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class
                    );
                  intent.putExtra(
                    "com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                    audioItem.uri
                  );
                } else {
                  cacheService.deleteItem(audioItem.uri);
                }
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      // Any service intent left by the branches above is started here.
      if (intent != null) {
        startService(intent);
      }
      if (logEvent) {
        String eventAction = getEventAction();
        String eventLabel = getActivityTitleForAnalytics();
      }
    }

    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareIconEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        boolean isSequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
        int id = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleMenu.findItem(id);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;
        switch (repeatMode) {
          // Any unknown repeat mode is shown as off.
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int id = item.getItemId();
    if (id == R.id.refresh) {
      saveListPosition();
      expandPlaylist();

      String menuAction = getEventAction();
      String menuLabel = getActivityTitleForAnalytics();
      handled = true;

    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;

    } else if (id == R.id.shuffle_mode_off) {
      // The shuffle entries leave handled false, so the base class also sees them.
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      String menuString = null;
      setShuffleMode(mode, menuString);

    } else if (id == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
      String menuString = null;
      setShuffleMode(mode, menuString);

    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        String menuString = null;
        setRepeatMode(mode, menuString);
        handled = true;
      }

    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
        String menuString = null;
        setRepeatMode(mode, menuString);
        handled = true;
      }

    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
        String menuString = null;
        setRepeatMode(mode, menuString);
        handled = true;
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;

    } else if (id == R.id.share) {
      String trackName = "";
      // The share text is the now-playing title wrapped in the listening_to string, plus the URI
      // for a remote item; with no service track it describes the playlist's current item, and
      // with no text at all it names the app.
      if (audioService != null &&
              audioService.hasCurrentTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
          trackName = getString(R.string.listening_to, title);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        boolean isRemote = audioItem != null && audioItem.isRemote();
        if (isRemote) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += audioItem.uri;
        }

      } else if (playlist != null) {
        int position = playlist.getCurrentIndex();
        if (position != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          trackName = describeTrack(currentItem);
        }
      }
      if (trackName.length() == 0) {
        String appName = AppBranding.getAppName(this, brandingId);
        trackName = getString(R.string.listening_to, appName);
      }

      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
      startActivity(sharingIntent);
      handled = true;

    }

    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio615358_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(primaryTextColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(
            this,
            "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private static String getEventAction() {
    // Always yields "audio_event".
    String eventPrefix = "Audio";
    String action =
            eventPrefix.toLowerCase() + "_event";

    return action;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private String getSoundTypeName(int type) {
    // Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
    // which callers avoid by passing only the three known types.
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the title view cannot be found yet.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void playTrack(int i) {
    // The index is set on the playlist and the item is fetched through the adapter, so i must be
    // an adapter row; nothing is sent without both an item and a bound service.
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(i) : null;
    if (item != null &&
            audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setContinuePlayback(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", i);
      startService(intent);

      // The title view is dropped so the next setTrackTitle looks it up again.
      trackTitleView = null;
      // When the service is not bound yet, the play intent itself is used to bind; otherwise the
      // controls are refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  private void expandPlaylist() {
    // Asks the manager to rebuild the playlist from the four resource arrays and save the result
    // to the playlist file; a template with the id, modes and owner is set as the manager's
    // current playlist before the service starts.
    Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio615358_PlaylistManager.class
    );

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio615358/playlist_0";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist template = builder.build();
    Audio615358_PlaylistManager.setCurrentPlaylist(template);

    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio615358_track_files
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio615358_track_titles
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio615358_track_descriptions
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio615358_track_types
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio615358_playlist.json"
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
    );

    startService(intent);

    // The refresh progress view stays up until PLAYLIST_EXPANDED or an expand error arrives.
    showRefreshItem();
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    // Asks the manager to load the saved playlist file, passing the maximum age the caller allows;
    // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent(
      "com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.action.LOAD",
      null,
      this,
      Audio615358_PlaylistManager.class
    );

    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
              "Audio615358_playlist.json"
    );
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMilliseconds
    );

    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.action.SAVE",
      null,
      this,
      Audio615358_PlaylistManager.class
    );

    // The manager saves its current playlist, so the playlist is handed over before the SAVE
    // request starts.
    Audio615358_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra(
      "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
              "Audio615358_playlist.json"
    );

    startService(intent);
  }

  // Hands the new playlist to the service, keeping the service's current track selected in it.
  private void mergeServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Example: the service's list has index 3, but its item 3 is not the current item; that
        // item is then found in the new list by identity, or else by URI, say at index 5, and 5 is
        // selected.
        Playlist.beginMerge();

        // If the service already holds a list equal to this activity's, the position transfer is
        // skipped; if it holds a different list from both, the method returns without handing
        // anything over.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          boolean positionSet = false;
          if (index != -1) {
            AudioItem item = servicePlaylist.getItem(index);
            positionSet = AudioItem.areSame(item, audioService.getCurrentItem());
          }
          if (!positionSet) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
              positionSet = true;
            }
          }
          if (!positionSet) {
            index = -1;
          }
          // An index of -1 or out of range leaves the new list's own selection untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state so rows show the right state at once.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Handing the list over and resetting resumePosition to 0 makes the service treat it as a
      // fresh list rather than resume at an old offset.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void showRefreshItem() {
    // If the refresh item exists, its action view is expanded now; otherwise the request is stored
    // for onCreateOptionsMenu.
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      startWhenReady = false;
    }
    startProgressWhenReady = startWhenReady;
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    startProgressWhenReady = false;
  }

  private void showTrackInfo(final AudioItem item, final DownloadResult result, final TrackInfo tags) {
    // Clears the lookup state on the calling thread, then posts to the main thread to close the
    // progress dialog, fill the trackInfo fields and open the details dialog.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GETTING_DETAILS_DIALOG);

          String shoutcast;
          // A real stream result puts the current song under the title after two line breaks and
          // builds five lines of stream status: online or offline, current and unique listeners,
          // peak, maximum and bitrate.
          if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getCurrentSong().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getCurrentSong();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero streamStatus counts as online.
            String onlineStatus = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

            shoutcast =
                    onlineStatus + lineSeparator +
                            currentListeners + lineSeparator +
                            peakListeners + lineSeparator +
                            maxListeners + lineSeparator +
                            bitrate;
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year come from the file's tags; a stream or a failed lookup has none.
          trackInfoArtist = (tags != null) ? tags.artist : "";
          trackInfoAlbum = (tags != null) ? tags.album : "";
          trackInfoYear = (tags != null) ? tags.year : "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DETAILS_DIALOG);

          isNewUri(item.uri);
        }
      });
    }
  }

  private String describeTrack(AudioItem item) {
    // Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)", and a
    // remote item gets its URI appended after a space. With no title, the URI alone is used; the
    // result is always wrapped in the listening_to string.
    String trackName = "";
    if (item != null) {
      String title = item.title;
      boolean hasTitle = title != null && title.length() > 0;
      if (hasTitle) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String extraInfo = title + " (";
          if (hasArtist) {
            extraInfo += artist;
            if (hasAlbum) {
              extraInfo += ", " + album;
            }
            if (hasYear) {
              extraInfo += ", " + year;
            }
          } else if (hasAlbum) {
            extraInfo += album;
            if (hasYear) {
              extraInfo += ", " + year;
            }
          } else if (hasYear) {
            extraInfo += year;
          }
          extraInfo += ")";
          title = extraInfo;
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          String urlSuffix = item.uri;
          title += urlSuffix;
        }
        trackName = title;
      } else {
        String urlSuffix = item.uri;
        if (urlSuffix != null &&
                urlSuffix.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  private boolean isNewUri(String uri) {
    // False for null, and for the URI whose last lookup came back empty.
    return uri != null && !uri.equals(lastBadUri);
  }

  private void setAsSound(int requestedTrack, int requestedCode) {
    // Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
    // item is not a live stream, and for a ringtone that the device has telephony; each failure
    // shows its own toast, and success hands the item, folder and type to SetRingtoneService.
    boolean mounted = isExternalStorageMounted();
    if (mounted) {
      AudioItem selectedItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(requestedTrack)) {
          selectedItem = playlist.getItem(requestedTrack);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            String sourceTypeName = getSoundTypeName(requestedCode);
            String errorMessage = getString(R.string.unable_to_set_live_stream, sourceTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

          } else {
            boolean hasPhone = hasTelephony();
            if (!hasPhone &&
                    requestedCode == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", requestedCode);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String sourceTypeName = getSoundTypeName(requestedCode);
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, sourceTypeName);
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  private void requestSoundSet(int requestedCode, int requestedTrack) {
    // The request is stored first so it survives the permission prompt. Without storage
    // permission, a rationale dialog or the system prompt follows; with it, the request code maps
    // to a RingtoneManager type, runs, and is cleared.
    requestCode = requestedCode;
    requestTrack = requestedTrack;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String prompt = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored requestCode becomes the permission request code, so
                // onRequestPermissionsResult can tell which sound was wanted.
                ActivityCompat.requestPermissions(
                        Audio615358.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                requestCode = -1;
                requestTrack = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            requestCode = -1;
            requestTrack = -1;
          }
        };
        showConfirmDialog(prompt, confirmListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedCode);
      }
    } else {
      switch (requestedCode) {
        case REQUEST_RINGTONE:
          setAsSound(requestedTrack, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_NOTIFICATION:
          setAsSound(requestedTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_ALARM:
          setAsSound(requestedTrack, RingtoneManager.TYPE_ALARM);
          break;
      }
      requestCode = -1;
      requestTrack = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(
          int requestCode,
          String[] permissions,
          int[] grantResults
  ) {
    boolean handled = false;
    switch (requestCode) {
      case REQUEST_RINGTONE:
        handled = true;
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_NOTIFICATION:
        handled = true;
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_ALARM:
        handled = true;
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(requestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
    }
    if (!handled) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.requestCode = -1;
    this.requestTrack = -1;
  }

  private void requestWriteSettings(int requestedCode, int requestedTrack) {
    // Asks before sending the user to the system screen that grants this app write-settings
    // access; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS.
    requestCode = requestedCode;
    requestTrack = requestedTrack;

    String prompt = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The data URI names this app's own package so the screen opens on its entry.
            intent.setData(Uri.parse("package:com.telnerix.lagureggaeskaoffline"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            requestCode = -1;
            requestTrack = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        requestCode = -1;
        requestTrack = -1;
      }
    };
    showConfirmDialog(prompt, confirmListener, cancelListener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the write-settings screen, access is checked again; if granted and a request is still
    // pending it moves on to the storage permission step, otherwise the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      boolean canWrite = canWriteSettings();
      if (canWrite) {
        if (this.requestCode != -1 && this.requestTrack != -1) {
          requestSoundSet(this.requestCode, this.requestTrack);
        }
      } else {
        this.requestCode = -1;
        this.requestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings() {
    // The write-settings grant exists from API 23; earlier versions always count as allowed.
    boolean supportsGrant = Build.VERSION.SDK_INT >= 23;
    boolean canWrite = true;
    if (supportsGrant) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private void showToast(String text) {
    // One Toast is reused so quick mode changes replace the shown text instead of queuing several
    // toasts; empty or null text shows nothing.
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

  private void applyThemeColors(int textColor) {
    // -1 takes the accent from the toolbar theme's text color; if the theme attribute is missing,
    // accentColor keeps its previous value. The secondary color is then derived from the accent,
    // and the controls are tinted with one or the other.
    int themeAccentColor;
    if (textColor == -1) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        Context toolbarThemedContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
        int appAccentColor = ThemeUtils.getTextColor(toolbarThemedContext);
        themeAccentColor = appAccentColor;
        accentColor = themeAccentColor;
      }
    } else {
      themeAccentColor = textColor;
      accentColor = themeAccentColor;
    }
    secondaryColor = accentColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      Context toolbarThemedContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
      int secondaryAccentColor = ThemeUtils.getSecondaryTextColor(toolbarThemedContext, accentColor);
      secondaryColor = secondaryAccentColor;
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(accentColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat indicators use the secondary color; the other controls use the accent.
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView durationText = (TextView)findViewById(R.id.time_total);
    if (durationText != null) {
      durationText.setTextColor(accentColor);
    }
  }

  private void stopBlinking() {
    // Blinking is stopped only when the time view exists, and the view is made visible so it does
    // not stay hidden mid-blink.
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having telephony; otherwise any phone type but NONE
    // does.
    boolean hasTelephony =
            (tm == null) ||
            (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    String storageState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(storageState);
  }

  private boolean isPlayingCurrent() {
    // True only when the service holds the same playlist as this activity; most playback UI
    // updates depend on it.
    boolean playingCurrent =
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());

    return playingCurrent;
  }

  private void restoreListPosition() {
    // Scrolls the list back to the row saved by saveListPosition, or row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    // Stores the first fully visible row (0 when none is), plus the playlist's playback state name
    // and current index, with a synchronous commit.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          Playlist currentPlaylist = playlist;
          if (currentPlaylist != null) {
            AudioService.PlaybackState playerState = currentPlaylist.playbackState;
            String playerStateLabel = playerState.name();
            editor.putString("playerState", playerStateLabel);

            int trackNumber = currentPlaylist.getCurrentIndex();
            editor.putInt("currentTrack", trackNumber);
          }

          editor.commit();
        }
      }
    }
  }

  private void refreshPlaylistView() {
    // The adapter is created on first use and given the new playlist afterwards, and the scroll
    // position is restored.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio615358);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Auto-play runs only when the service is stopped, or paused on a different playlist; for
    // example a service paused on this same list is not restarted. autoPlayTrack is always
    // consumed here, and autoPlayPending only when there was no track index.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlaylistChanged =
                !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && servicePlaylistChanged)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean servicePlaylistChanged =
                !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && servicePlaylistChanged)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The preference wins; loadShufflePref returns SEQUENTIAL when nothing is stored, so the
    // playlist and service fallbacks apply only when getPrefs returns null.
    Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // SEQUENTIAL and unknown modes show the shuffle icon tinted with the secondary color; SHUFFLE
    // keeps the current drawable and tints it with the accent.
    ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      int shuffleImageId = R.drawable.ic_shuffle_black_24dp;
      int colorFilter = 0;
      switch (mode) {
        default:
          buttonView.setImageDrawable(getResources().getDrawable(shuffleImageId));
          buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;

        case SEQUENTIAL:
          buttonView.setImageDrawable(getResources().getDrawable(shuffleImageId));
          colorFilter = secondaryColor;
          break;

        case SHUFFLE:
          colorFilter = accentColor;
          break;
      }
      buttonView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusNotice) {
    // This activity's list is shuffled; the service's list is shuffled only if its order differs
    // from this one's, so a list instance shared by both is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist newPlaylist = null;
    if (audioService != null) {
      newPlaylist = audioService.getPlaylist();
    }
    if (newPlaylist != null) {
      newPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean alreadyShuffled =
                (playlist != null) &&
                        newPlaylist.hasSameOrder(playlist);
        if (!alreadyShuffled) {
          newPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // The chosen mode is stored by name so getShuffleMode returns it from now on.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String shuffleModeLabel = shuffleMode.name();
        editor.putString("PLAYLIST_MODE", shuffleModeLabel);
        editor.commit();
      }
    }

    if (statusNotice != null && statusNotice.length() > 0) {
      showToast(statusNotice);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Same precedence as getShuffleMode: the stored preference, defaulting to OFF, wins over the
    // playlist and service modes.
    Playlist.RepeatMode repeatMode = loadRepeatPref();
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

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the accent, OFF
    // and unknown modes with the secondary color.
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int repeatImageId = R.drawable.ic_repeat_black_24dp;
      int colorFilter = 0;
      switch (mode) {
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatImageId));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatImageId));
          // The final setColorFilter below replaces this filter with the accent tint.
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          colorFilter = accentColor;
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorFilter = accentColor;
          break;

        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatImageId));
          colorFilter = secondaryColor;
          break;
      }
      repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusNotice) {
    // The mode goes to both the service and this playlist, then to the icon and the preferences.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String repeatModeLabel = repeatMode.name();
        editor.putString("REPEAT_MODE", repeatModeLabel);
        editor.commit();
      }
    }

    if (statusNotice != null && statusNotice.length() > 0) {
      showToast(statusNotice);
    }
  }

  private Playlist.ShuffleMode loadShufflePref() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      // valueOf throws if the stored name is not a ShuffleMode constant.
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    return mode;
  }

  private Playlist.RepeatMode loadRepeatPref() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      // valueOf throws if the stored name is not a RepeatMode constant.
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
    return mode;
  }

  private SharedPreferences getPrefs() {
    // A named preferences file for the modes, separate from the activity's own preferences used
    // for list position.
    String prefsName = "com.telnerix.lagureggaeskaoffline.AudioActivity";
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  private void showConfirmDialog(
          String prompt,
          DialogInterface.OnClickListener confirmListener,
          DialogInterface.OnCancelListener cancelListener
  ) {
    // One click listener serves both buttons and tells them apart by the which argument.
    int okStringId = android.R.string.ok;
    int cancelStringId = android.R.string.cancel;
    AlertDialog.Builder alert =
            new AlertDialog.Builder(this)
                    .setMessage(prompt)
                    .setPositiveButton(okStringId, confirmListener)
                    .setNegativeButton(cancelStringId, confirmListener)
                    .setOnCancelListener(cancelListener);
    alert.create().show();
  }

  private void updatePlayButtons(boolean isPlaying) {
    // Pause is shown only when playing this activity's playlist; otherwise play is shown.
    boolean playing = isPlaying && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      int visible = playing ? View.GONE : View.VISIBLE;
      playButton.setVisibility(visible);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      int visible = playing ? View.VISIBLE : View.GONE;
      pauseButton.setVisibility(visible);
    }
  }

  private void updateControls() {
    // With the service on this playlist, the seek bar is enabled, sized to the track, set to the
    // current position and wired to seek on user drags, and the updater starts while playing;
    // otherwise every control is reset to the idle no_track state.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean isReady = (audioService != null && isPlayingCurrent());
      if (isReady) {
        seekBar.setEnabled(true);
        boolean isReadyToPlay = audioService.hasCurrentTrack();
        if (isReadyToPlay) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when nothing meaningful is shown yet.
          if (trackTitleView == null ||
                  statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            String timeString = TimeFormatter.format(pos);
            setCurrentTime(timeString);
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // A duration of -1 shows "0:00".
          int pos2 = audioService.getDuration();
          if (pos2 != -1) {
            String timeString = TimeFormatter.format(pos2);
            setTotalTime(timeString);
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags always update the elapsed time, but seek the service only while
                    // it holds this playlist.
                    if (fromUser && (audioService != null)) {
                      if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                      }
                      String progressString = TimeFormatter.format(progress);
                      setCurrentTime(progressString);
                    }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {
                  }
                }
        );
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
