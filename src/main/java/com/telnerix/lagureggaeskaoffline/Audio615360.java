/*
 * Runs a playlist screen for audio tracks: it builds or loads the track list, shows it in a
 * RecyclerView, and turns button taps and context-menu choices into intents for a bound
 * AudioService. onStart binds AudioService for playback and AudioCacheService for downloaded
 * files, and onStop releases both; the ServiceConnection callbacks fill audioService and
 * cacheService, hand the playlist to the player and start a CacheSyncTask that brings cache
 * records into line with the list. Three local broadcast receivers carry player state, ringtone
 * results and playlist load or expand results back into the UI, and the playlist field is replaced
 * whenever a load or expand finishes. Shuffle and repeat modes are stored in shared preferences
 * and put back onto every new playlist. Context-menu actions set a track as ringtone, notification
 * or alarm after a write-settings then storage permission chain, share text, fetch metadata into a
 * dialog, and manage cached downloads.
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

public class Audio615360 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppBranding.getLabelId, and both share
     * paths use it to fetch the app name when no track text is available.
     */
    int brandingId = -1;
    /**
     * Set only when onToolbarSwatchReady gets a bgColor other than -1, and then used as the
     * background of the music controls strip.
     */
    private int controlsColor;
    /**
     * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) across the
     * asynchronous permission prompts and the settings screen round trip; -1 means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index that goes with permissionRequestCode; both are reset to -1 together whenever
     * a request finishes, is declined or is cancelled.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the visible
     * toast instead of queuing a second one.
     */
    private Toast statusToast = null;
    // icon colors
    private int accentColor = -536870913;
    // toolbar icons
    private int iconColor = -536870913;
    /**
     * Registered with broadcastManager in onStart and unregistered and nulled in onStop; a null
     * value is what tells onStart to register again.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Same lifecycle as audioReceiver: registered in onStart only while null, released in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager service;
     * registered in onStart and released in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView; replaced on every PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast and may become the very object the service holds once onServiceConnected adopts
     * it.
     */
    private Playlist playlist;
    // service
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind twice. onServiceConnected does not
     * clear it, so it stays true while bound, which is how onStop knows to unbind in both the
     * pending and the connected case.
     */
    private boolean bindPending = false;
    /**
     * Null until cacheConnection connects and again after onStop; context-menu cache actions fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingTrackCache;
    /**
     * Taken from the return value of bindService in onStart, so a failed bind leaves it false and
     * the next onStart tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    //sound options menu
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates both the context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    //share menu
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Obtained in onCreate and used for every receiver registration, so onStart must not run
     * before onCreate has set it.
     */
    private LocalBroadcastManager broadcastManager;
    //track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. showTrackInfo resets it to 0 for each new
     * item; onSaveInstanceState reads the live value so a rotated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows in dialog 2; a null or empty value
     * hides that section of the dialog, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open; set by showTrackInfo, cleared by the dialog's OK
     * button or cancel, and restored in onCreate, where it also suppresses the stale-playlist
     * load.
     */
    boolean showingTrackInfo;
    //track info task
    AudioItem pendingItem;
    /**
     * The running metadata task, if any; cancelled from the progress dialog's cancel listener and
     * from onDestroy, and nulled by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog; the value
     * travels through the saved instance state.
     */
    volatile String lastBadUri;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it;
     * both spinner helpers check it.
     */
    private MenuItem refreshItem;
    // screen controls
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so they are fetched again after the activity returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the resource track list contains entries that need expanding; such a playlist
     * comes from the playlist manager service, while a plain list is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved in the instance state under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * At most one reconciliation task is kept; a new cache connection cancels the old one and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Flipped on each blink, so the current-time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each run toggles the current-time label, which gives the flashing time shown while playback
     * is paused; stopBlinking forces the label back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second and mirrors its position into the seek bar and the time
     * label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both checks matter because onStop nulls seekBar and onDestroy nulls audioService
            // while a posted run may still be queued.
            if (audioService != null && seekBar != null) {
                String text;
                int progress = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position. The bar then receives -1 and
                // the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(progress);
                    text = "0:00";
                }

                setCurrentTimeText(text);

                // Rescheduling only while playing ends the loop by itself after a pause or stop;
                // updatePlayerUi posts it again when playback is running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread; metadata results are posted through it so dialog work happens on the UI thread.
     */
    private final Handler handler = new Handler();
    // view
    protected RecyclerView recyclerView;
    /**
     * Saved and restored scroll positions go through this manager; it is created once in onCreate.
     */
    protected LinearLayoutManager layoutManager;
    // state
    private boolean retainingInstance;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared against the no_track string.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Index passed by another screen under the AutoPlayTrack extra; -1 means no automatic start.
     * It is consumed once by onServiceConnected or refreshList, whichever runs with both playlist
     * and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Reacts to the AudioService binding: stores the service, redraws the player, and settles
     * which Playlist object the service and this screen use.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;
            // The reference read from the binder may yield null, which is why the following steps
            // check audioService before use.
            audioService = (AudioService) binder.serviceReference.get();

            // The UI refresh just below relies on this flag being set first, since updatePlayerUi
            // only reads audioService and isPlayingPlaylist.
            serviceBound = true;

            // ui
            updatePlayerUi();

            // blink
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service gets this screen's list; a service holding the
                // same list is adopted so both sides share one object; a service playing some
                // other list is left untouched.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // Every hand-off of a playlist to the service in this class is followed by the
                    // same resumePosition and continue-playback resets.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // From here on, this activity and the service share one Playlist object. Later
                    // isEqualTo checks in syncServicePlaylist depend on this identity.
                    playlist = servicePlaylist;
                    // The adopted list keeps the service's current index and state, which is why
                    // the adapter below is switched to servicePlaylist rather than the list built
                    // earlier.
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);

                    // recyclerView is set in onCreate, which always runs before a bind started
                    // from onStart can connect.
                    PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over refreshPending; each is
                // cleared after use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    // called from other activity, start playback
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // restore playlist modes
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so they reflect stored choices even when the service's list was
            // adopted.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    /**
     * Reacts to the AudioCacheService binding by loading its records and starting a reconciliation
     * pass over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            // The cache service is pointed at its shared data file and then asked to load this
            // screen's own file in the background.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadInBackground("Audio615360_cache.dat");

            // With the cache bound, its records are brought into line with this playlist.
            if (cacheTask != null) {
                // A reconnect restarts the pass; cancelling first keeps only one task at a time
                // touching cacheService.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reads the activity's playlist
            // and services through it.
            cacheTask.owner = Audio615360.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself keeps its reference here; only onStop clears it.
            pendingTrackCache = null;
        }
    };

    /**
     * Second stage of the set-as-sound flow, run once writing system settings is allowed. It
     * stores the request, and if storage write permission is missing it either explains first or
     * asks directly; the answer comes back through onRequestPermissionsResult with the same code.
     * With permission already held it applies the sound at once and clears the pending request.
     */
    private void handleSoundPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an explanation should
            // be shown, which is after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored field
                                        // rather than the method parameter; both hold the same
                                        // code unless another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio615360.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // onActivityResult cannot act on it.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside touch is treated the
                                // same as choosing cancel.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: the system prompt opens directly, and
                // onRequestPermissionsResult continues the flow.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context-menu group ids and map to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM; any other code does nothing but still clears the
            // pending request below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts. For example, album "A"
     * plus year "2" gives "T (A, 2)", and with no extras the result is just "T". Remote items get
     * their URL appended. An item with no title falls back to its URL. A null item yields the
     * listening_to text with an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        // now playing text with track title, artist, album & year
        String nowPlaying = "";

        // For example, title "T" with artist "B" and year "2" but no album takes the hasArtist
        // branch and gives "T (B, 2)".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The extras are joined so that no leading comma appears: the first present part
                // is written bare and each later one gets ", " before it.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;

                // A remote item gets its URI after a space even when a title exists, so "T (B)"
                // becomes "T (B) " followed by the URI.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }

            } else {
                // With no title the URI alone is used; with neither title nor URI the name stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The chosen name is formatted into the listening_to resource string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the allowed age
     * through unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.action.LOAD", null, this,
                Audio615360_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the load intent in the
        // context-menu download path, so all of them must change together.
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio615360_playlist.json");
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Final step of the track info flow, reached from the metadata paths in onPrepareDialog. It
     * clears the task references, then on the handler's thread closes the progress dialog, fills
     * the trackInfo fields from the item and the optional stream result, and opens dialog 2, whose
     * onPrepareDialog puts the fields into views.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first means a cancel of the progress dialog after this point finds no
        // task to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next info request
                    // creates a fresh one.
                    removeDialog(3);

                    String status;
                    int resId;

                    // A null or empty result leaves the status text blank, which makes
                    // onPrepareDialog hide the whole status section.
                    if (result != null && result != DownloadResult.empty()) {

                        String lineBreak;
                        lineBreak = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // A non-empty current song is added below the title after one blank line,
                        // using the platform line separator.
                        if (result.getCurrentSong().length() > 0) {
                            trackInfoTitle += lineBreak + lineBreak + result.getCurrentSong();
                        }

                        // Any non-zero streamStatus counts as online.
                        resId = (result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each from a string resource.
                        status = getString(resId) + lineBreak
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        status = "";
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied every time, so only title, status and
                    // description can appear in this dialog and nothing lingers from an earlier
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description section is hidden when this is null or empty.
                    trackInfoDescription = item.description;

                    // force reset scroll position
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog on every
                    // show, which is where these fields reach the views.
                    showDialog(2);

                    Audio615360.this.isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode set the plain shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = iconColor;
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleBtn.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list, to the toolbar icon and
     * to the stored preference, then shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // update service playlist and maintain its order if possible

        if (this.playlist != null) {
            // Turning shuffle on reorders the local list at once; turning it off only changes the
            // mode field.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's list is handled separately because it may be a different object from
        // this.playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // When the service's list already has the same order as this.playlist, as when both
            // are the same object shuffled just above, it is not shuffled a second time; otherwise
            // it gets its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || servicePlaylist.hasSameOrder(this.playlist) == false)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored, and loadSavedShuffleMode reads it back with valueOf, so
                // renaming a constant would make a stored value throw IllegalArgumentException.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read in this same click.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with the
     * accent colour; OFF and any other value use the plain drawable tinted with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK switches the drawable, so the user can tell single-track repeat
                // apart from repeat-all.
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to this screen's list, to the icon and to the
     * REPEAT_MODE preference, then shows the optional message; unlike shuffle, the order of tracks
     * is never touched.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name, which loadSavedRepeatMode turns back with valueOf.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the service is playing
     * and its list is this screen's list, so playback of another screen's list still shows play
     * here.
     */
    private void updatePlayButtons(boolean isServicePlaying) {
        // show/hide pause/play buttons
        boolean isDownloading = (isServicePlaying && isPlayingPlaylist());

        // play
        if (playButton == null) {
            // Buttons are looked up on first need, because the controls come from a ViewStub
            // inflated in onCreate.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isDownloading) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isDownloading) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI never counts as new; any other URI is new unless it equals lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * First stage of the set-as-sound flow on systems that need permission to write settings. It
     * stores the request and, on OK, opens the system screen for this package with request code
     * 50; onActivityResult then checks the permission again and moves on to handleSoundPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI must name this app, or the settings screen opens
                                // for another package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telnerix.lagureggaeskaoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track and playback state. If the service is playing a list that is neither the old
     * one nor the same list as newPlaylist, it returns early and leaves the service alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // carry the service's current track & state over to the new playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // beginMerge is called before the comparisons below.
                Playlist.beginMerge();
                // When the service already holds this screen's old list, only the playback state
                // is carried over and the current index is left as newPlaylist has it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the one the
                    // service reports as current; otherwise the current item is searched for in
                    // the new list, first as an item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing gives -1, which fails isValidIndex, so
                    // newPlaylist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This runs even when the service had no playlist, so an empty service simply receives
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Derives the accent and icon colours and tints every control with them. A bgColor of -1 means
     * no swatch, and the accent then comes from the toolbar theme's text colour; iconColor starts
     * as the accent and is replaced by the theme's secondary text colour when a toolbar theme
     * exists.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        // With no swatch and no toolbar theme, accentColor keeps whatever value it already had.
        if (toolbarSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = toolbarSwatchColor;
        }

        this.iconColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // play/pause buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // status label
        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with iconColor here; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is active.
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks each precondition in turn and, if all hold, starts SetRingtoneService with the item,
     * the playlist's audio folder and the sound type; the outcome comes back as a broadcast to
     * SetRingtoneReceiver. Each failed check ends with a long toast naming the reason.
     */
    private void setAsSound(int trackIndex, int type) {
        // sets selected item as ringtone or notification
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            // A missing playlist stops here with its own message; an index outside the list only
            // leaves item null and falls to the could-not-get message below.
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams cannot become a sound; the message names the chosen type through
                // getSoundTypeName.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone needs a phone radio, while notification and alarm sounds are
                    // allowed on any device.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder is passed along with the item so the service can locate
                        // bundled files.
                        intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row: records the index in the playlist, hands the playlist to the
     * service and sends it a play intent carrying TRACK_INDEX. recyclerView must already be set.
     * Without an adapter item or a connected service, only the playlist index changes.
     */
    private void playTrackAt(int trackIndex) {
        // save index for restore
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // get the selected item
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter and the playlist are read with the same index, so both must describe the
        // same list.
        AudioItem item = (trackAdapter != null ? trackAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            // The play action comes from the service itself and the intent targets the service's
            // runtime class.
            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // clear track title, broadcasts during startService() & bindService() might set it
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind and onServiceConnected
            // later redraws the player; when bound, the UI is refreshed now.
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields the string "audio_event".
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Turns a RingtoneManager type into its display name; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private void setTrackTitle(String status) {
        // Stored before the view lookup so the text survives even when the view is not available
        // yet.
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A bare
     * playlist with this screen's id, modes and owner class is published as the manager's current
     * playlist, then the EXPAND intent carries the resource ids and the file name; the result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio615360_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        // The key and id here must stay equal to the ones used in onCreate, or isSameAs
        // would stop matching the list the service holds.
        expander.id = "Audio615360/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from getShuffleMode and getRepeatMode, so stored preferences win over any
        // previous list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The placeholder is published through setCurrentPlaylist before the EXPAND intent is
        // sent.
        Audio615360_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615360_track_files);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615360_track_titles);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615360_track_descriptions);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615360_track_types);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio615360_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the file named
        // above.
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Points the RecyclerView at the current playlist and, when both playlist and service exist,
     * may start playback for a pending request. The adapter is created on first use and updated
     * afterwards, then the saved scroll position is applied. A playing service is never
     * interrupted; a stopped service always starts, and a paused one starts only when it holds a
     * different list.
     */
    private void refreshList() {
        // Nothing can be shown before onCreate has set recyclerView.
        if (recyclerView == null) {
            return;
        }

        // build a new adapter & update recycler view
        if (recyclerView.getAdapter() == null) {
            // create a new adapter
            PlaylistAdapter trackAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio615360);
            // The adapter receives this activity three times: as context, as item click listener
            // and as context-menu listener.
            recyclerView.setAdapter(trackAdapter);
        } else {
            // update existing adapter
            PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
        // The position stored by saveScrollPosition is applied on each refresh, so a refresh after
        // the menu's refresh action lands on the same rows.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed whether or not playback actually starts.
            if (autoPlayTrack >= 0) {
                // called from other activity, start playback
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // Same check as above, but the pending refresh starts at the first track.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // With no pending request there is nothing to clear.
                return;
            }

            // Reached from either start branch, so the refresh request never fires twice.
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the activity-private
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telnerix.lagureggaeskaoffline.AudioActivity", 0);
    }

    /**
     * Stored preference first; a missing key reads as OFF. The playlist, the service and OFF are
     * consulted in that order only when loadSavedRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same precedence as getRepeatMode: stored value first, with SEQUENTIAL when nothing was
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * A stored name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Reads listIndex from the activity-private preferences, 0 when absent, and scrolls there if
     * the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the top fully visible row so refreshList can come back to it, along with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // get position of the top item to restore later
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same list as this screen's;
     * receivers and most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API level 23 there is no runtime check for writing settings, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE rules a
     * phone out.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * With the refresh item available, its action view is expanded to show progress; otherwise the
     * request is remembered and onCreateOptionsMenu replays it once the menu exists.
     */
    private void startRefreshSpinner() {
        // action will be null if action bar not initialized
        boolean showProgress;

        if (refreshItem != null) {
            refreshItem.expandActionView();
            showProgress = false;
        } else {
            showProgress = true;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player area from the service. Without a service, or while the service plays
     * another list, everything resets to 0:00 and no_track with the seek bar disabled; otherwise
     * the bar gets the track's duration and position, the progress loop restarts when playing, and
     * a seek listener is attached.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up every time because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn because their playing indicators depend on which list the
                // service holds.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int duration;
                String text;
                seekBar.setEnabled(true);
                // A service without a current track keeps the bar enabled at 0 and leaves the
                // labels as they were.
                if (audioService.hasCurrentTrack()) {
                    duration = audioService.getDuration();
                    // The duration is the bar's maximum, so positions from getCurrentPosition map
                    // directly onto progress.
                    seekBar.setMax(duration);

                    // update the ui when returning from background
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0:00 at the start of the bar.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // update seek bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; it stops by itself once playback
                        // ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call with an equivalent listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; progress set by code also fires this callback and
                        // is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                // Seeking reaches the service only while it plays this list, but
                                // the time label follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }
                });

                // Reached only after isPlayingPlaylist was true, so the pause button shows exactly
                // when the service reports playing.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the playlist file; the
     * resulting PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.action.SAVE", null,
                this, Audio615360_PlaylistManager.class);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio615360_playlist.json");
        Audio615360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores visibility after stopping so the time label is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the action as its group id and the track index
     * as its item id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio; notification and alarm
            // need only their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615360_activity_title);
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
     * Class names of the parent screens come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is asked of the shared parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened in
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the flow moves on to the storage permission stage; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both parts of the request must still be set; a decline or cancel has already
                    // reset them to -1.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleSoundPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player's buttons. Play hands this screen's list to the service and starts its
     * current index; pause and stop send service actions; previous and next either drive the
     * service or, when it plays another list, only move this list's index. Shuffle toggles between
     * its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    Intent intent;
                    if (audioService != null) {
                        // assign our playlist
                        audioService.setPlaylist(playlist);
                        // Play always starts the current index from the beginning rather than
                        // resuming a saved position.
                        audioService.resumePosition = 0;

                        // get play intent
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        // Without a playlist the intent asks for index 0.
                        int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", currentIndex);
                        // Player type 0 is sent on every play intent in this class.
                        intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                        // call service command
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                // Pause and stop are sent without checking which list the service is playing.
                case R.id.pause: {
                    Intent intent;
                    if (audioService != null) {
                        // get intent
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        // call service command
                        startService(intent);
                    }
                }
                break;

                case R.id.stop: {
                    Intent intent;
                    if (audioService != null) {
                        // get intent
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        // call service command
                        startService(intent);
                    }
                }
                break;

                case R.id.prev: {
                    Intent intent;
                    // While the service plays this list it moves tracks itself; otherwise the step
                    // below only changes this list's index and redraws the rows, and nothing plays
                    // until play is tapped.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next: {
                    Intent intent;
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // MANUAL is the reason given to advance here.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // For example, ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                    // message.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice by its group id. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu; groups 11 to 19 cover playback and cache actions for a row. Unknown
     * groups go to the superclass, and every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // Context items carry the track index as their item id and the action as their group id,
        // matching what onCreateItemContextMenu adds.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The progress dialog opens first; its onPrepareDialog starts the metadata fetch for
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // show progress dialog
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Writing settings is checked before storage, so the write-settings screen,
                    // when needed, comes first in the chain.
                    if (canWriteSettings()) {
                        handleSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the row's now-playing text as plain text through the system chooser.
            case 4:
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            // An empty text falls back to the listening_to string with the app's
                            // name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppBranding.getAppName(this, brandingId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Downloads the row and plays it when done. The play request is wrapped in a
            // PendingIntent carrying playlist id, manager prefix, optional title and a second
            // PendingIntent that reloads the playlist file, and the cache service fires it after
            // the download. Streams and items that cannot be downloaded are skipped.
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
                        String title;
                        Intent playIntent;
                        Intent loadIntent;
                        // Each PendingIntent gets a fresh request code because the system reuses
                        // an existing PendingIntent when request code and intent match, and extras
                        // do not count in that match; distinct codes keep each download's extras
                        // apart.
                        int playCode = IdGenerator.nextId();

                        title = item.title;

                        playIntent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio615360_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TITLE", title);
                        }

                        // add playlist load intent
                        loadIntent = Audio615360_PlaylistManager.createLoadIntent(
                                this, "Audio615360_playlist.json");
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, playCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // Without a bound cache service the same download is requested through
                            // an intent, with the autoplay flag and PendingIntent as extras.
                            if (cacheService == null) {

                                // get download intent
                                Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            } else {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download path as group 11 but with autoplay off and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            // get download intent
                            Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadItem(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without one this choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both groups start the row the same way a tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when the service plays this list and this row is its current
            // track.
            case 16: {
                Intent intent;
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // get pause intent
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    // call service command
                    startService(intent);
                }
            }
            break;

            // Stop follows the same rule as pause: only the current row of this list.
            case 17: {
                Intent intent;
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // get stop intent
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    // call service command
                    startService(intent);
                }
            }
            break;

            // Moves a track back to its start. On the current row of the playing list the player
            // seeks to 0 and the cached position is reset too; for any other row only the cached
            // position is reset, which needs a bound cache service. Rows are redrawn only when
            // something changed.
            case 18: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // delete cache file
                        if (cacheService == null) {
                            Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: toolbar, inflated controls, button listeners,
     * RecyclerView, branding, restored state and intent extras, then the playlist. An expandable
     * list is requested from the manager service, a plain list is built from resources and shown
     * at once, and while the manager is already busy nothing is requested. Volume keys, the
     * content ad, display rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615360_activity_title);

        // The controls come from a ViewStub, so every lookup of play, pause and the other buttons
        // must come after this inflate.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // button handlers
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is used without a null check from here on, so the layout must contain it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandingId == -1) {
            brandingId = AppBranding.getLabelId(this);
        }

        // Becomes true when a track info dialog or a pending metadata fetch is restored, which
        // then turns the stale-playlist load into an age of 0.
        boolean expandNotNeeded = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            expandNotNeeded = this.showingTrackInfo;
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                expandNotNeeded = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // These flags restore the refresh menu state, since the manager may still be busy from
            // before the restart.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for parameters
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not loading or expanding, a request is made now; otherwise this
        // screen waits for its broadcasts.
        if (!Audio615360_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio615360_track_types, R.array.Audio615360_track_files);
            if (this.playlistExpandable) {
                boolean loadNeeded = !this.showingTrackInfo && !expandNotNeeded;

                refreshNeeded = true;
                // 86,400,000 ms is 24 hours; 0 is passed instead while a dialog or fetch is being
                // restored.
                long maxAgeMilliSecs = (loadNeeded ? 86400000L : 0);
                loadPlaylistIfStale(maxAgeMilliSecs);
            } else {
                // populate static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the id in expandPlaylist, or isSameAs would stop matching lists
                // across screens and the service.
                expander.id = "Audio615360/playlist_2";
                expander = expander.fromResources(this,
                        R.array.Audio615360_track_files, R.array.Audio615360_track_titles,
                        R.array.Audio615360_track_descriptions, R.array.Audio615360_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;

                // set id to class
                expander.ownerClassName = getClass().getName();

                this.playlist = expander.build();
                // A plain list is shown at once without waiting for any broadcast.
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, refreshNeeded follows whether the list
            // can be expanded; a restored state keeps the saved flags instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio615360_track_types, R.array.Audio615360_track_files);
                refreshNeeded = this.playlistExpandable;
            }

            if (Audio615360_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme-derived colours; onToolbarSwatchReady may replace them once a swatch is
        // known.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
     * shown while metadata is fetched. Managed dialogs are created once per id until removeDialog,
     * and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater infoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps onSaveInstanceState from bringing the
                                // dialog back after rotation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running task and removes the dialog so the next request
                // gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Builds the options menu: share is pinned to the toolbar or removed, and refresh is kept only
     * when refreshNeeded, in which case a remembered spinner request is replayed now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // share
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // refresh
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item, the spinner helpers have nothing to expand or collapse.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set processed to false still reach the superclass
     * through the final or-expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean processed;

        switch (id) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report false, so the superclass also sees them after the mode
                // has changed.
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            // Repeat items are handled only while a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.refresh:
                // save scroll position & re-expand playlist
                saveScrollPosition();

                // Scroll position is saved just above so refreshList can restore it after the
                // PLAYLIST_EXPANDED broadcast.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // get stop intent
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    // call service command
                    startService(intent);
                }
                processed = true;
                break;

            // Builds share text from whatever the service is playing, even another screen's list,
            // appending the URI for remote items; without a current service track it uses this
            // list's current item, and failing both, the app name.
            case R.id.share:
                String shareText = "";

                // The no_track string is never shared as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)  {
                    // buildNowPlayingText also accepts a null item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppBranding.getAppName(this, brandingId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        // Unprocessed items go to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position across leaving and returning.
        saveScrollPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        this.retainingInstance = false;
    }

    /**
     * Fills a dialog just before it shows. For 2 each section (artist, album, year, status,
     * description) is shown with its text or hidden entirely, and the title falls back to
     * track_has_no_title. For 3 the metadata fetch starts here: a stream query for live streams,
     * an asset read for bundled files, a file read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText((this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are shown or hidden together; the album,
                // year, status and description blocks below follow the same pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored only when there is a description to scroll
                        // through.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after layout; before layout the ScrollView has no
                            // content height and the offset would not stick.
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Reading pendingItem here is what links the context-menu choice, or a restored fetch
            // after rotation, to this fetch.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams, metadata is fetched only when the URL differs from
                    // lastBadUri. A URL equal to lastBadUri is shown at once with an empty
                    // result, so no status section appears.
                    final boolean newUri = this.isNewUri(item.uri);
                    // The result reaches showTrackInfo through the download callback; a URI equal
                    // to lastBadUri goes straight there with an empty result.
                    if (newUri) {
                        this.pendingItem = item;

                        TrackInfoDownloadCallback downloadCallback =
                                new TrackInfoDownloadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(downloadCallback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // pendingItem stays set while the task runs so a rotation can start the fetch
                    // again.
                    this.pendingItem = item;
                    TrackInfoMetadataCallback infoCallback = new TrackInfoMetadataCallback(this, item);

                    // Bundled files are opened from the app's assets, prefixed with the playlist's
                    // audio folder when it is not empty.
                    if (item.isAsset()) {

                        FileMetadataTask assetTask = new FileMetadataTask(infoCallback);
                        this.infoTask = assetTask;

                        try {
                            String url = item.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.audioFolder : null;
                            // For example folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder uses the URI as it is.
                            String path = (playlistFolder != null && "".equals(playlistFolder) == false)
                                    ? playlistFolder + "/" + url : url;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // A missing asset still shows a dialog: the task references are
                            // cleared and ShowTrackInfoRunnable is posted for the item.
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(
                                        new ShowTrackInfoRunnable(Audio615360.this, item));
                            }
                        }
                    } else {
                        // Any other item is read by its URI.
                        FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, a runnable is posted that reports the failure.
                if (this.handler != null) {
                    this.handler.post(new UnableToGetTrackInfoRunnable(Audio615360.this));
                }
            }
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the current modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set shuffle checked
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = shuffleMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // set repeat checked
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu playMenu = repeatItem.getSubMenu();
            if (playMenu != null) {
                int itemId;
                MenuItem subItem;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, and any mode other than ONE_TRACK or ALL_TRACKS keeps it.
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = playMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission stage started by handleSoundPermission. Codes 1 to 3 apply
     * the matching sound type to the stored track index when the first result is a grant; other
     * codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from the stored field, since the result callback does not
                    // carry it.
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared even for unrelated request codes, so a stray result ends any pending sound
        // request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return to a screen with an expandable list, the manager's status decides what happens:
     * EXPANDED is expanded again, SAVED is reloaded if older than 24 hours, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus status;
            status = Audio615360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L;
                loadPlaylistIfStale(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried through a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate restores. The track info scroll offset is
     * read live from the dialog's ScrollView when it is showing, and the pending fetch item is
     * stored only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollerView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                // The stored offset is updated only while the dialog shows; otherwise the key is
                // left out and onCreate falls back to 0.
                this.trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // save expanded flag
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects the screen to its services and broadcasts: binds AudioService with a START intent
     * unless bound or binding, binds AudioCacheService unless bound, registers the three receivers
     * that are not yet registered, then redraws the player.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service unless already bound or binding
        if (!serviceBound && !bindPending) {
            Intent intent;

            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindPending = true;
            intent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value records whether the bind started, so a failure leaves the flag
            // false for the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create receiver
        if (audioReceiver == null) {
            // The TRACK_CHANGED action is also subscribed to, though its handler does nothing.
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED");

            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new Audio615360.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                // Registered through LocalBroadcastManager, so only broadcasts sent within this
                // app process arrive.
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // create ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio615360.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // create playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio615360.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any connection, so it shows the reset state until onServiceConnected
        // redraws.
        updatePlayerUi();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved first unless the
     * manager is already saving or expanding; the cache task is cancelled; both services are
     * unbound; receivers are unregistered and nulled so onStart registers them again; cached views
     * are dropped and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy leaves any save or expand already running
        // alone.
        if (playlistExpandable && !Audio615360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding, since the task reads cacheService through its owner.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too.
        if (bindPending) {
            // audioService keeps its reference after unbinding; only onDestroy clears it.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // invalidate pointers
        trackTitleView = null;
        // Both are looked up again later, because onStart and the receivers may run against a new
        // view state.
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner is not replayed after returning.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the controls background as it is; the text colour is passed to
        // applyThemeColors either way, where -1 means theme colours.
        if (bgColor != -1) {
            this.controlsColor = bgColor;

            // music controls background
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; neither branch acts on
     * them.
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
     * Applies results from the playlist manager service. A loaded or expanded list replaces this
     * screen's list, keeps the current shuffle and repeat modes, is synchronised with the service
     * and shown; a missing saved list triggers an expand; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because afterwards the comparison would
                // be against the new list.
                boolean isPlayingSavedPlaylist = (audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // save value before replace
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // get the loaded playlist & update service
                Playlist loadedPlaylist = Audio615360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list becomes this screen's list, and the modes read above
                    // overwrite whatever it brought from its file.
                    playlist = loadedPlaylist;
                    // don't set repeat from json
                    playlist.repeatMode = repeatMode;

                    // maintain an existing shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already give the new list to the service; the later
                    // setPlaylist repeats that only when the service held no list or the old one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // use previous shuffle and/or repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The reloaded list is written back through the manager right away.
                    savePlaylist();

                    if (isPlayingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Redrawn after the service has the new list, so isPlayingPlaylist sees the
                    // final state.
                    updatePlayerUi();

                    // blink
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from resources.
                expandPlaylist();
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same pre-replacement check as for a loaded list; the expanded branch does not
                // save again because the expand request already asked the manager to save.
                boolean isPlayingSavedPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // save value before replace
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // get the expanded playlist & update service
                Playlist expandedPlaylist = Audio615360_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // don't set repeat from json
                    playlist.repeatMode = repeatMode;

                    // maintain an existing shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // use previous shuffle and/or repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stopped whether or not an expanded list was available.
                stopRefreshSpinner();
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing for now
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Present but not registered in onStart; its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's broadcasts into UI updates for this screen; broadcasts about another
     * list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts for other playlists
            if (!isPlayingPlaylist()) {
                // Checked first so another screen's playback never changes this screen's labels.
                return;
            }

            if ("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws for
                // anything else, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, a reset position and the service's title while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Playing redraws the whole player, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();

                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlinking();

                        // might have updated status text with track info, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Blanks a title left from the stopped track unless it already shows
                            // no_track.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, since each row shows whether it is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track; when stopped while something other than
                // no_track is displayed, the title is blanked.
                if (title == null || title.length() == 0) {
                    // check for no title
                    title = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // keep showing orig track info if stopped
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one is ignored.
                String message = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the files on disk, off the UI
     * thread. Each playlist URI known to the cache is checked: flagged entries whose file is
     * missing, or with caching off, are unflagged; DOWNLOADED entries are flagged when their file
     * exists and reset to NONE otherwise. With a connected player it also restarts queued
     * downloads and brings playing states in line with the player. The result tells onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's fields through it
         * from the background thread.
         */
        Audio615360 owner;

        @Override
        protected final Object doInBackground(Object[] p0) {
            boolean updated = false;

            // Both a playlist and a bound cache service are required for any work.
            if (owner.playlist != null && owner.cacheService != null) {
                // Read once for the whole pass, so a policy change during the loop is not seen.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean storageReady = CachePolicy.isStorageReady();

                // Without a connected player only the file checks run.
                if (owner.audioService == null) {
                    int count = owner.playlist.getCount();
                    // The loop checks isCancelled on each step so a cancel from onStop or a
                    // reconnect ends the pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // Example: a DOWNLOADED entry whose file exists becomes flagged;
                                // one whose file is gone drops to NONE; both count as updates.
                                if (cacheItem.cached) {
                                    // item flagged for delete
                                    if (!cacheEnabled || owner.cacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        // unflag
                                        owner.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The file name must be non-empty and its cache path must
                                    // exist on disk.
                                    if (cacheEnabled && owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Playing states are only checked against the player while it holds this same
                    // list.
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // On another playlist the current item is AudioItem.empty(), so isSameAs
                    // matches no row.
                    AudioItem currentItem = (isSamePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());

                    int count = owner.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            // With another list playing, currentItem is the empty item, so no row
                            // counts as current.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Rows unknown to the cache skip the record checks but can still get a
                            // state below when they are the current track.
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // item flagged for delete
                                    if (!cacheEnabled || owner.cacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        // unflag
                                        owner.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(url, true);
                                    } else  {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Read from the record fetched before any updates, so this pass
                                // acts on the state it started with.
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageReady && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only when storage is ready
                                    // and the item is a downloadable non-stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // start the download
                                        owner.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // reset playing or streaming state
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING left on a row that is not the player's
                                    // current track is reset to STOPPED.
                                    updated = true;
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                // update state of the current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // A stopped player leaves the record as it is; continue skips
                                    // marking the pass as updated.
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // leave as is after stop
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass; rows are redrawn only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds for every normal result.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
