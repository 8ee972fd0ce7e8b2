/*
 * Shows audio tracks as a playlist and drives playback through a bound AudioService, while a bound
 * AudioCacheService records downloaded copies. onCreate builds the playlist from resource arrays
 * or asks a playlist manager service for it; onStart binds both services and registers three local
 * broadcast receivers, which onStop unregisters after saving and unbinding. The audio connection
 * reconciles the two playlists and starts any requested track; service broadcasts then update the
 * seek bar, title and buttons. Context menu groups lead to ringtone setting behind permission
 * prompts, sharing, a track info dialog filled by background metadata tasks, and cache actions.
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

/**
 * The activity passes itself three times to the PlaylistAdapter in refreshTrackList, so it
 * receives row clicks, row context menu creation and its own button clicks through the interfaces
 * declared here.
 */
public class Audio615361 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Intent extra read in onCreate into autoPlayTrackIndex; it holds a track position to start
     * once both the playlist and the audio service are available, and -1 when absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Used as the playlist id for both the resource-built playlist in onCreate and the expander
     * handed to the playlist manager in expandPlaylist, so both routes produce playlists with the
     * same id.
     */
    private static final String PLAYLIST_NAME = "Audio615361/playlist_3";
    /**
     * File name sent to the playlist manager for LOAD, SAVE and EXPAND, and used to build the
     * reload intent embedded in the download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio615361_playlist.json";
    /**
     * Passed to cacheService.loadInBackground each time the cache service connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio615361_cache.dat";

    /**
     * Preference file shared through getPrefs; the repeat and shuffle entries hold enum constant
     * names and are read back with valueOf, so a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private static final String PREFS_NAME = "com.telnerix.lagureggaeskaoffline.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * These three codes serve as permission request codes, as pendingRequestCode values and as
     * switch keys in requestStorageAndSetSound and onRequestPermissionsResult, so they must stay
     * distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * removeDialog on an id discards the cached instance so the next showDialog builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Activity result code for the system write-settings screen; onActivityResult matches it to
     * continue a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, well inside int range; widened to long when
     * passed as the playlist's maximum age.
     */
    private static final int DAILY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheRefreshTask;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in the track info dialog; they are filled by
     * fillTrackInfo or the metadata callback, read by onPrepareDialog, and saved and restored
     * through the instance state bundle so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set when the info menu entry is chosen and cleared when
     * the result is shown or the fetch is cancelled. While set, it is saved as a parcelable and
     * makes onCreate treat the restore as needing saved state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds either a MetadataFetchTask or a FileMetadataTask so the progress dialog's cancel
     * listener and onDestroy can cancel whichever fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose server gave no usable status page; isNewUri compares against
     * it. Volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadUri;

    /**
     * True when the track resources contain expandable tracks; selects the playlist manager route
     * in onCreate and gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu starts it once refreshItem is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and saved so a
     * recreated activity loads with maximum age 0 instead of the daily age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fetches the app label id; used to name the app in share text when no track
     * description is available.
     */
    int brandingId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen sound type and track across
     * permission prompts and the settings screen; -1 means nothing is pending, and each outcome
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xDF (223 of 255, about 87 percent opaque); applyToolbarTheme
     * replaces them with colors taken from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * set as soon as bindService is called, so onStart and playTrack do not bind again while a
     * connection is pending, and onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are added and which selections are acted on, and
     * whether the share action is shown in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current time text between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The no-argument Handler attaches to the Looper of the thread creating the activity, the main
     * thread, so runnables posted from task callbacks run where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent; consumed, and reset to -1, by the first of
     * refreshTrackList or onServiceConnected that has both playlist and service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the audio service; it is bound either in onStart with a START intent or in
     * playTrack with the play intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first shows whatever
            // the service is already doing.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast would have done while the activity was away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it matches ours; hand ours over if the service has none.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items is handled as if the service had none, so
                // ours is handed over.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance so both share one object with the service's current index and
                    // order; the adapter is switched to that instance so rows reflect it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting resumePosition and continuePlayback keeps the service from
                        // resuming a previous position when the next play request arrives.
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it receives ours with the same reset
                    // of resume state.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // Start the requested track now that the service is available.
                if (autoPlayTrackIndex >= 0) {
                    // Resetting the index afterwards keeps a later reconnect in this activity from
                    // starting the track again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are updated after adoption because the modes may now come from the
            // service's playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks
            // still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Once connected, the cache service is told which cache file is current and then asked
            // to load this playlist's cache records.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadInBackground(PLAYLIST_CACHE_FILENAME);

            // With the cache bound, its records are brought into line with this playlist.
            if (cacheRefreshTask != null) {
                // A refresh task from an earlier connection is cancelled so two tasks never update
                // the cache records at once.
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // playlistLoader is dropped together with the cache connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text: starting with titleBlinkVisible false, the first tick
            // hides it and sets the flag true, the second shows it again, and so on until
            // stopTitleBlink.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself with a 1000 ms delay only
     * while the service reports playing, so pausing or stopping ends the cycle; refreshPlaybackUi
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none to report; the time text then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. With a title it appends the non-empty artist, album and year
     * in parentheses, then the uri for remote items; for example title Song, artist A, year 1999
     * gives "Song (A, 1999)". Without a title only the uri is used. The result is wrapped in the
     * listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            // The no-title branch never appends the remote uri a second time, since the uri is
            // already the whole description.
            if (audioItem.title == null ||
                    audioItem.title.length() == 0) {
                if (audioItem.uri != null &&
                        audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            } else {
                boolean hasArtist = (audioItem.artist != null &&
                        audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null &&
                        audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null &&
                        audioItem.year.length() > 0);

                description = audioItem.title;

                // Commas are placed only between present fields: album and year without artist
                // give "Song (Alb, 1999)", year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += audioItem.artist;

                        if (hasAlbum) {
                            description += ", " +
                                    audioItem.album;
                        }

                        if (hasYear) {
                            description += ", " +
                                    audioItem.year;
                        }
                    } else if (hasAlbum) {
                        description += audioItem.album;

                        if (hasYear) {
                            description += ", " +
                                    audioItem.year;
                        }
                    } else if (hasYear) {
                        description += audioItem.year;
                    }

                    description += ")";
                }

                // Remote items add their uri after a space so the shared text points at the
                // stream, e.g. "Song (A) http...".
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound after the write-settings check. It stores the request, and
     * without storage permission either shows a rationale dialog whose OK asks for it or asks
     * directly; the answer arrives in onRequestPermissionsResult, which uses pendingTrackIndex.
     * With permission already granted it starts the sound setting immediately and clears the
     * pending state.
     */
    private void requestStorageAndSetSound(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The same listener serves both OK and Cancel buttons, so the
                                    // switch tells them apart: only BUTTON_POSITIVE asks for the
                                    // permission, and the negative button falls to default and
                                    // clears the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio615361.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // The sound type doubles as the request code, so onRequestPermissionsResult can tell
            // which sound to set when the answer arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }

        // Maps the request code to a RingtoneManager type; any other code starts nothing but still
        // clears the pending state below.
        switch (soundType) {
            case REQUEST_SET_RINGTONE:
                startSetSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                startSetSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age;
     * the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.action.LOAD",
                null,
                this,
                Audio615361_PlaylistManager.class);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. The check against DownloadResult.empty() compares
     * references, so it matches the very instance that empty() returns. Artist, album and year are
     * cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;

        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");

            // With a current song the title spans two lines separated by a blank line, e.g. item
            // title "Radio X" and song "Tune" give "Radio X", empty line, "Tune".
            trackInfoTitle = (result.getCurrentSong().length() > 0 ?
                    item.title + newline + newline + result.getCurrentSong() :
                    item.title);
            // A non-zero streamStatus selects the online text; the block then lists current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            shoutcast = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            // Without stream data only the item's title and description are shown.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callback with the result. Task and pending item are cleared at once so
     * a save of instance state no longer records a fetch in progress; the dialog work is posted to
     * the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog drops its cached instance, so the next info
                    // request creates and prepares it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Any mode other than SHUFFLE, including unknown ones through the default label placed above
     * SEQUENTIAL, shows the plain shuffle icon in the inactive color; SHUFFLE only recolors the
     * current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, stores the mode name and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String onMessage) {
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When the service holds the very instance just shuffled, as after adoption in
        // onServiceConnected, hasSameOrder is presumably true and a second shuffle is skipped;
        // with no activity playlist the service's copy is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = m;
            // Shuffle the service's copy unless it is the list that was just shuffled.
            if (m == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(m);

        // commit writes the preference synchronously on the calling thread; its boolean result is
        // not checked.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, m.name());
                editor.commit();
            }
        }

        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only by color, while ONE_TRACK
     * switches to the repeat-one icon; ALL_TRACKS finishes with the active color filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives repeat mode through its own setter rather than on its
     * playlist; the activity's playlist is updated too, then the indicator, the stored mode name
     * and the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String onMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }

        if (playlist != null) {
            playlist.repeatMode = m;
        }

        updateRepeatIndicator(m);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, m.name());
                editor.commit();
            }
        }

        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which inspects the button id; the cancel listener
     * covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when the service plays and its playlist is this one;
     * otherwise the play button shows. The buttons are looked up once and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the cache service's path for that name must exist.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * True when the uri differs from the last one whose server had no usable status page, so a
     * stream that failed that way before is not fetched again.
     */
    private boolean isNewUri(String uri) {
        // A null lastBadUri makes every non-null uri new; a null uri is never new, so no fetch is
        // started for it.
        return (uri != null &&
                !uri.equals(lastBadUri));
    }

    /**
     * First step of setting a sound when settings cannot be written. OK opens the system screen
     * for this package's write-settings permission; its return in onActivityResult re-checks the
     * permission and continues with requestStorageAndSetSound. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.telnerix.lagureggaeskaoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over unless both a service and a new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service's list is not equal to ours, the new list is taken only if it
                // is the same playlist as the service's; otherwise the method returns and the
                // service keeps playing its other list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the current item is looked up in the new list,
                    // first as the same item, then by uri. For example, index -1 with a current
                    // item found at position 4 of the new list gives 4.
                    int oldPosition = servicePlaylist.getCurrentIndex();
                    if (oldPosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(oldPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldPosition = newPlaylist.indexOf(currentItem);
                            if (oldPosition == -1) {
                                oldPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldPosition = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(oldPosition)) {
                        newPlaylist.setCurrentIndex(oldPosition);
                    }
                }
                // The new list takes over the service's playback state so rows and controls show
                // the same state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or held one equal to ours or the same as
            // the new one; resume position is reset for the next play request.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. -1 means derive the active color from the text color of the theme
     * named by the toolbar_theme attribute; since -1 is also opaque white 0xFFFFFFFF, that exact
     * color takes the derive path. If the theme attribute is absent, activeColor keeps its
     * previous value.
     */
    private void applyToolbarTheme(int themeAttr) {
        if (themeAttr == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeAttr = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                activeColor = themeAttr;
            }
        } else {
            activeColor = themeAttr;
        }

        // The inactive color defaults to the active one and is replaced by the toolbar theme's
        // secondary text color when the attribute exists.
        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateModeIndicators recolors the active
        // one later.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones, that the device has a phone radio; each
     * failure shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist's audio folder and the sound type.
     */
    private void startSetSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices reporting PHONE_TYPE_NONE cannot receive a ringtone; notification
                    // and alarm sounds are still allowed.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist index, then takes the item from the adapter, so trackList must already be
     * set up. Without a service only the index changes. With one, the service gets the playlist
     * and a play intent for the position; if not yet bound it is bound with that intent and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // show the service's now playing text.
            titleView = null;

            // Only bind if we haven't started binding already.
            if (!serviceBound) {
                bindRequested = true;
                // The play intent is reused for binding; BIND_AUTO_CREATE creates the service if
                // it is not running.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event"; callers discard the value.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; startSetSound is the sole caller and
     * passes one of them, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, because refreshPlaybackUi, the
     * broadcast handlers and the saved state compare against or restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. A playlist carrying id, current modes and owner class is first set as the
     * manager's current playlist, then the EXPAND intent is sent and the refresh animation
     * started; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio615361_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio615361_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615361_track_files);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615361_track_titles);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615361_track_descriptions);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615361_track_types);

        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then handles auto-play when both playlist and service exist.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio615361));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays the track, a paused
                // one only when it holds a different playlist, and a playing one never; e.g.
                // paused on this same playlist keeps the paused track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed whether or not it was played, so it is not retried later.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Uses the named preference file shared across instances for modes, unlike getPreferences,
     * which keys the list position and player state to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved lookup defaults to OFF, so while preferences are available the stored mode or OFF
     * decides; the playlist, the service and the OFF fallback below are reached only when the
     * lookup yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Same rule for shuffle: default SEQUENTIAL, and valueOf throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the first row stored by saveListPosition, or row 0 when nothing has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first completely visible row; NO_POSITION (-1), returned when no row is fully
     * visible such as one row taller than the list, is stored as 0. The playlist's state name and
     * current index are recorded alongside.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then shows zero progress and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when either the service or the playlist is missing; otherwise the playlists must be
     * the same one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check is
     * skipped.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * A missing telephony service counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * If the menu has not been created yet, the request is remembered and onCreateOptionsMenu
     * starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    /**
     * Also clears the remembered request so a later menu creation does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, then takes one of two paths. With this playlist active in the service
     * it shows duration, position and title, restarts the progress ticker while playing and wires
     * seeking. Otherwise it disables the seek bar, resets times, shows no_track, stops blinking
     * and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been set, the view was dropped, or
                    // it shows no_track, so a title set by a broadcast is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // Position or duration of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar bar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek; setProgress calls from the ticker or
                                // broadcasts report fromUser false and would otherwise seek the
                                // service to its own position.
                                if (fromUser) {
                                    if (audioService != null) {
                                        // The listener outlives this refresh, so the playlist is
                                        // checked again at drag time; the time text follows the
                                        // thumb either way.
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                                // Not used
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                                // Not used
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // trackList is set in onCreate and must exist before this path runs.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the activity's playlist to the manager as its current one and asks it to write the
     * playlist file; the resulting PLAYLIST_SAVED broadcast triggers no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.action.SAVE",
                null,
                this,
                Audio615361_PlaylistManager.class);
        intent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio615361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the modes from getShuffleMode and getRepeatMode, which prefer the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Leaves the current time visible whichever blink phase was active; with no time view the
     * blinker is not stopped.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Audio playlist item has been clicked
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, and the ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // it proceeds to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // We'll let the system handle this one
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the service this playlist and starts the current
     * index, or 0 without a playlist; prev and next move the service when it plays this playlist,
     * otherwise they only move the playlist index and redraw rows; shuffle toggles; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;

                // The default label placed first does not change matching; each case is still
                // chosen by the view id.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // PLAYER_TYPE 0 is sent with every play and bind intent in this class.
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            // Without the service on this list nothing plays; the move only
                            // changes which row is current.
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle: {
                    // The mode shown by the indicator comes from getShuffleMode, so the toggle is
                    // based on the stored preference.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();

                    // Cycle example: OFF becomes ONE_TRACK with repeating_current_song, ONE_TRACK
                    // becomes ALL_TRACKS, ALL_TRACKS becomes OFF.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int tag = item.getItemId();

        if (tag != -1) {
            // Groups 1 to 3 first check write-settings permission and then go through the storage
            // step; each is ignored when its menu flag is off.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_SET_RINGTONE, tag);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, tag);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, tag);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, tag);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(REQUEST_SET_ALARM_SOUND, tag);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, tag);
                        }
                    }

                    break;
                }

                // Shares describeTrack of the chosen item, falling back to the app name via
                // brandingId; a missing playlist or item shows an error toast and no chooser.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(tag);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppBranding.getAppName(this, brandingId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Showing the progress dialog runs onPrepareDialog, which starts the fetch for
                // pendingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Download then play: a PendingIntent that plays this track, carries the playlist
                // id, manager prefix, title and a reload intent, is given to the cache service or
                // sent with a DOWNLOAD intent, so playback starts after the download finishes;
                // live streams and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0 a matching earlier PendingIntent would be
                            // reused with its old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.telnerix.lagureggaeskaoffline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", tag);
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio615361_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio615361_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // A null PendingIntent means the download is not started and the user
                            // sees the audio service error toast.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: the bound cache service queues the item directly; without it a
                // DOWNLOAD intent with AUTOPLAY false starts the service.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    playTrack(tag);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; resume state is reset first.
                case 16: {
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(tag)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 17: {
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(tag)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                // Rewind to the start: the current track is sought to 0 in the service and its
                // cache position reset; any other track only has its cached position reset, which
                // needs the cache service. Rows are redrawn when something changed.
                case 18: {
                    if (audioService != null &&
                            playlist != null) {
                        boolean audioServiceWasChanged = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(tag)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(tag), 0);
                            }
                            audioServiceWasChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(tag), 0);
                            audioServiceWasChanged = true;
                        }

                        if (audioServiceWasChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the superclass, whose result is returned; every handled
                // group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and the list, restores saved dialog and menu state, reads the auto-play
     * index, then obtains the playlist: if the manager is idle, expandable tracks are loaded
     * through it and plain ones are built from resources here; if it is busy, only the flags and
     * refresh animation are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615361_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one
            // assigned by the stub.
            viewStub.setInflatedId(View.NO_ID);

            View controlsLayout = viewStub.inflate();
            if (controlsLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip relayout of itself on adapter
        // updates.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (brandingId == -1) {
            brandingId = AppBranding.getLabelId(this);
        }

        boolean needSavedState;

        if (savedInstanceState != null) {
            needSavedState =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needSavedState;
            lastBadUri =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A fetch in progress at save time also counts as saved state, so the playlist is
                // loaded with maximum age 0.
                needSavedState = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the controls do not flash no_track before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needSavedState = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(
                    EXTRA_AUTO_PLAY_TRACK_INDEX, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        if (!Audio615361_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio615361_track_types,
                    R.array.Audio615361_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start asks for a file up to 86,400,000 ms old; a restore with the info
                // dialog or a fetch in progress passes 0.
                long maxAge = (!showingTrackInfo && !needSavedState ? DAILY_MILLISECS : 0L);
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio615361_track_files,
                        R.array.Audio615361_track_titles,
                        R.array.Audio615361_track_descriptions,
                        R.array.Audio615361_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Services are not bound yet, so audioService is normally null and auto-play waits
                // for onServiceConnected.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: when not restoring, both flags get the same expandable
                // result.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio615361_track_types,
                        R.array.Audio615361_track_files);
            }

            // A running expansion keeps its animation across recreation.
            if (Audio615361_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme derive its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once per id until removeDialog. The info dialog keeps its view
     * in trackInfoView so onPrepareDialog can fill it; OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * Shows share as an always-visible action or removes it; the refresh item is kept only when
     * needed, and a remembered refresh request is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // goto_current_track always answers with the no_current_track toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding so refreshTrackList can restore it
            // after the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The repeat entries are handled only with a playlist; without one they pass to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Shares the service's now playing text plus the uri of a remote item when the service
            // has a track; otherwise describeTrack of the playlist's current item; with neither,
            // the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message =
                                getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                String text = message.length() == 0 ?
                        getString(R.string.listening_to, AppBranding.getAppName(this, brandingId)) :
                        message;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries apply the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is consulted only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause lets restoreListPosition return to the same row after the activity
        // comes back.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills title and shows or hides each of
     * artist, album, year, stream status and description by whether its text is non-empty. For the
     * progress dialog it starts the matching fetch: network status for live streams, a file
     * descriptor for assets, the uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out; before
                            // layout the ScrollView has no content height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio615361.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams fetch status information from the server over the network.
                if (audioItem.type.isLiveStream()) {
                    // A stream whose server had no usable status page before is not fetched again;
                    // it gets the empty result, which shows title and description only.
                    if (isNewUri(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;

                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // showTrackInfo posts the dialog work to the handler, so this
                                // callback may come from any thread.
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onDownloadError(String html, int failureReason) {
                                // Codes -3 and -1 mean the server has no usable status page, so
                                // the uri is recorded and the next request for it skips the
                                // fetch; a server that was not reached (-2) is tried again.
                                if (failureReason == -3 || failureReason == -1) {
                                    lastBadUri = audioItem.uri;
                                }
                            }
                        };
                        // The task is stored before execute so a cancel from the progress dialog
                        // can reach it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // The empty result makes fillTrackInfo show title and description only.
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;

                // For files and assets the tags supply title, album, artist and year; a null info
                // falls back to the item's own fields.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // An empty tag title falls back to the item title, e.g. tags with title ""
                        // and item title Song show Song.
                        trackInfoTitle = info != null && info.title.length() > 0 ?
                                info.title :
                                audioItem.title;
                        trackInfoAlbum = info != null ? info.album : audioItem.album;
                        trackInfoArtist = info != null ? info.artist : audioItem.artist;
                        trackInfoYear = info != null ? info.year : audioItem.year;
                        trackInfoShoutcast = "";
                        // The tags carry no description, so it comes from the item.
                        trackInfoDescription = audioItem.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (audioItem.isAsset()) {
                    FileMetadataTask assetTask = new FileMetadataTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = audioItem.uri;
                        // Assets are opened under the playlist's audio folder when one is set:
                        // folder audio and file a.mp3 give audio/a.mp3; a null or empty folder
                        // uses a.mp3 alone.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        String filePath = folder != null && !"".equals(folder) ?
                                folder + "/" + fileName :
                                fileName;
                        // openFd throws an IOException for a missing asset and for one stored
                        // compressed in the package.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException ex) {
                        // On failure the dialog shows the item's title and description, posted to
                        // the handler like a normal result.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items pass their uri to the file metadata task.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }

            // No pending item, as after a restore without one, means there is nothing to fetch, so
            // the progress dialog is removed and the user is told that no track info came.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio615361.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * is prepared; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the pending track's sound only when the first result is a grant; a
        // denial sets nothing, and other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whatever its code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an already expanded status expands
        // again and returns, a saved one is reloaded if older than a day.
        if (playlistExpandable) {
            AdHelper.resumeAds();

            PlaylistStatus status =
                    Audio615361_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DAILY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys read back in onCreate. The info dialog's scroll offset is read from the live
     * view only while it is showing; otherwise no offset is stored and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                        scrollView.getScrollY();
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
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor pending prevents a second bind while playTrack's
        // bind or a previous onStart's bind is still outstanding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result first, so a refused bind leaves it false and
            // onStop does not unbind; the connection callback sets it true again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if onStop has released
        // it, so repeated starts do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still hold the reference from an earlier connection, since onStop
        // leaves it set, so the controls reflect that service until reconnection.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager is not busy
        // loading or expanding.
        if (playlistExpandable && !Audio615361_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // The cache refresh task is cancelled because the cache service it reads is unbound below.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding whenever a bind was requested; the reference in audioService stays set.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next lookups find them again after restart.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the text color is always
     * passed on, and -1 there makes applyToolbarTheme derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for the activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the activity's playlist with the
     * manager's, keep the stored modes, sync the service and redraw; LOADED also saves and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True when a service exists and either has no list or holds a list with the same
                // content as the activity's current one, so a service playing another list is left
                // alone. Computed before the activity's playlist is replaced, so it compares
                // against the old list.
                boolean playlistChanged = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));

                // Make sure we don't overwrite on top of the repeat/shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Shuffle mode is captured alongside repeat mode, before the manager's playlist
                // replaces ours.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist p = Audio615361_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // syncServicePlaylist may already hand the new list to the service; the
                    // playlistChanged step below covers the case where it was not handed over.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    savePlaylist();

                    // Let the service know about the new playlist
                    if (playlistChanged) {
                        // A service that was on the old list, or had none, is switched to the loaded
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on the new list makes the time blink, as after
                    // reconnection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or unusable saved file leads to rebuilding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Truth table: no service gives false; a service without a playlist gives true; a
                // service whose playlist is the same as the old one gives true; a service on
                // another playlist gives false.
                boolean playlistChanged = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));

                // Make sure we don't overwrite on top of the repeat/shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist p = Audio615361_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    // Let the service know about the new playlist
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();

            } else if (!"com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The condition reduces to the action being ERROR, so PLAYLIST_SAVED receives no
                // handling.
                String statusString =
                        intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Updates the controls from audio service broadcasts, ignoring all of them while the service
     * plays a different playlist. State changes switch buttons, blinking and progress and then
     * redraw the rows; position, now playing text and error messages update the seek bar and
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and a PlaybackState constant name; valueOf
                // throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopping clears the title to empty unless it already shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // A full refresh reads duration and position and restarts the progress ticker.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;

                    // Pausing shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title shows
                // something else, a blank title is kept instead of the new text, e.g. a track name
                // arriving after Stopped leaves the title empty.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if (!"com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telnerix.lagureggaeskaoffline.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    // Brings the cache metadata of each playlist item in line with the files and the player state.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread reading the activity's playlist and both services, checking
         * isCancelled on each item. With a service it also sets each item's playback state;
         * without one it only reconciles cached flags with files on disk.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dataChanged = false;

            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean storageReady = CachePolicy.isStorageReady();

                if (audioService != null) {
                    boolean playingThisPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    // Off this playlist the comparison is made against AudioItem.empty(), the item
                    // used for the no-current-track case.
                    AudioItem currentItem = playingThisPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int totalItemCount = playlist.getCount();

                    for (int i = 0; i < totalItemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean itemIsCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);

                            // A cached flag with the file gone, or with caching disabled, is
                            // cleared.
                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    cacheService.setItemFlag(key, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    cacheService.setItemFlag(key, true);
                                } else {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is restarted when storage is ready and the item is
                            // downloadable and not a live stream.
                            if (storageReady && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadItem(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record for any item other than the
                                // service's current one on this playlist becomes STOPPED.
                                if (!playingThisPlaylist ||
                                        !itemIsCurrentItem) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING while playing, PAUSED while
                        // paused; a stopped service leaves its record unchanged through continue.
                        if (playingThisPlaylist && itemIsCurrentItem) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }

                            cacheService.setItemStatus(key, state);
                            dataChanged = true;
                        }
                    }
                } else {
                    int totalItemCount = playlist.getCount();

                    for (int i = 0; i < totalItemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        if (cacheService.hasItem(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);

                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (!exists) {
                                    cacheService.setItemFlag(key, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (exists) {
                                    cacheService.setItemFlag(key, true);
                                } else {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // After cancellation the rows are left alone, since the activity may have stopped.
            if (isCancelled()) {
                return;
            }

            // Rows are redrawn only when some record changed.
            if (dataChanged && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
