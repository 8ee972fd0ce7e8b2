/*
 * Shows a fixed audio playlist in a list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built directly from resource arrays or, when those arrays hold expandable
 * tracks, loaded, expanded and saved as a JSON file by Audio615362_PlaylistManager. That manager
 * hands its result back through a shared static playlist and local broadcasts. onStart binds both
 * services and registers three LocalBroadcastManager receivers, and onStop undoes all of it. Most
 * UI updates first check that the service is playing this same playlist, because the service
 * connection callbacks may adopt the service's playlist in place of the activity's. Context-menu
 * actions on a row open track info dialogs, share a track, manage cache downloads, or set a track
 * as a ringtone, notification or alarm sound after a chain of settings and storage permission
 * requests.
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
 * The activity registers itself as the click listener for the player buttons and, in
 * updateTrackList, as both the row click and row context-menu listener of the PlaylistAdapter, so
 * list taps end up in onItemClick and onCreateItemContextMenu below.
 */
public class Audio615362
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

    //**********************************************************************************************
    // Parent activities come from a string array. A parent is only reachable if the side
    // navigation allows it.
    //**********************************************************************************************

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The reachability check goes to one static ParentChecker that every instance of this activity
     * shares, passing the navigation key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from the string array resource
        // activity_000_classes, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

   //**********************************************************************************************
   // Variables
   //**********************************************************************************************

    private static boolean autoRefreshEnabled = true;
    /**
     * Holds the toolbar swatch colour; it is set in onToolbarSwatchReady only when the swatch is
     * not -1, and is then used as the background of the player controls.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop, so they see only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever the receiver is not registered; onStart checks for null so that a second
     * onStart without an onStop in between does not register a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text passed to setTrackTitle, even when no title view exists; other code compares
     * it with the no_track string to decide whether a new now-playing text may replace it, and it
     * is kept across recreation under "StatusText".
     */
    private String statusText;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog case 2; onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved only while the dialog is
     * showing, restored by a posted scrollTo, and reset to 0 each time new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the track info dialog; a null or empty value hides that field's
     * heading, line and text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; it is parcelled on save so a recreated activity
     * treats the fetch as still in progress, and it is cleared when the result arrives or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, if any; it is cancelled when the progress dialog is cancelled
     * and in onDestroy, and set to null when its result has been handled.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose status fetch failed with return code -3 or -1; isNewUri
     * rejects that uri so the status page is not requested again, and the value survives
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadUri;

    /**
     * True when the track resources contain expandable tracks; it selects the JSON-file path
     * through the playlist manager, and only then does onStop save the playlist and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateTrackList and onServiceConnected play track 0 once both the service and the
     * playlist are present; it is cleared after use and at every onCreate.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item while needRefreshAction was
     * set; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown but no menu item existed yet;
     * onCreateOptionsMenu shows it once the item exists, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) should be visible; the OK button and cancel clear
     * it, and onCreate uses the restored value to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows; the service connection and the playlist manager broadcasts
     * may replace it with another object that isSameAs reports as the same list.
     */
    private Playlist playlist;
    /**
     * Branding label id; -1 means it has not been looked up yet, so onCreate queries AppBranding
     * only once per instance.
     */
    int brandingId = -1;

    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) carried across the settings and
     * permission dialogs; -1 means no request is pending, and every end of the flow resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position for the pending ringtone request; -1 means none, and onActivityResult
     * continues the flow only when both this and the type are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerTypePref = PlayerType.STREAM;
    /**
     * One toast reused by showToast so that quick repeated mode changes replace the visible text
     * instead of queueing more toasts.
     */
    private Toast toast = null;
    /**
     * At most one cache reconciliation task runs at a time: a new cache binding cancels the
     * previous task before starting another, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheApi cacheSession;
    /**
     * Both colours are replaced by applyThemeColors during onCreate; accentColor is always
     * reassigned there, while primaryColor keeps this initial value only when textColor is -1 and
     * no toolbar theme attribute is set.
     */
    private int primaryColor = -1 * 0x20000001;
    private int accentColor = -1 * 0x20000001;

    /**
     * serviceBound is set by the connection callback, while serviceBindRequested is set before
     * bindService so that a repeated onStart does not bind again while the connection is still
     * pending; onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound = false;
    private AudioService audioService = null;
    private boolean serviceBindRequested = false;
    /**
     * Set from bindService's return value in onStart, so a failed bind is retried on the next
     * onStart, and set true again when the connection arrives.
     */
    private boolean cacheBound;
    /**
     * Null while the cache service is not connected; most cache actions then fall back to sending
     * an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * These flags are all true and gate both the context-menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Visibility the blinker applies to the current-time text on its next tick; each tick flips
     * it, so paused playback makes the time flash.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so it posts to the thread that created it; the dialog
     * work from metadata callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once, by onServiceConnected or updateTrackList, whichever runs with both the
     * service and the playlist available.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

   //**********************************************************************************************
   // Service Connection to an Audio Service Object
   //**********************************************************************************************

    private ServiceConnection serviceConnection = new ServiceConnection() {

       //*******************************************************************************************
       // ServiceConnection Interface
       //*******************************************************************************************

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            // The binder is cast to ServiceBinder and its serviceReference is read to reach the
            // AudioService instance directly, so the rest of the activity calls service methods
            // without going through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Set up the UI based on the current playback state

            refreshPlaybackUi();
            // When the service is already paused on this playlist, the current-time text starts
            // blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Adopt the service's playlist when it matches the activity's playlist. If the
            // service has no tracks, hand it the activity's playlist.

            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier session; it is adopted
                // below when it has tracks and isSameAs matches, so both sides share one object
                // and its current index.
                Playlist changedPlaylist = audioService.getPlaylist();
                if (changedPlaylist != null && changedPlaylist.getCount() != 0) {
                    if (playlist.isSameAs(changedPlaylist)) {
                        // For example, if the service is paused on this list at track 4, the
                        // activity now shows track 4 as current instead of its own freshly built
                        // copy's index.
                        playlist = changedPlaylist;
                        // resumePosition is reset and autoplay is turned off whenever a playlist is
                        // attached, so binding alone never starts playback. Only the autoPlayTrack
                        // and autoPlayPending branches below do.
                        audioService.resumePosition = 0;
                        // Turning off continue playback here means that binding alone never
                        // resumes audio, as the comment above explains.
                        audioService.setContinuePlayback(false);
                        // The adapter must be pointed at the adopted object too, or the rows would
                        // keep reading the replaced playlist's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(changedPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives the activity's list so
                    // that the play, next and previous intents act on these tracks.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending; both are cleared so a
                // later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved modes once the service is available,
            // because getShuffleMode and getRepeatMode may fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks it for null still sees a service.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        //*******************************************************************************************
        // ServiceConnection Interface
        //*******************************************************************************************

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is reached through the same ServiceBinder pattern as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadInBackground("Audio615362_cache.dat");

            // With the cache bound, its records are brought into line with this playlist.
            if (cacheTask != null) {
                // Cancelling the previous run keeps a single task updating the cache records for
                // this playlist.
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            // The task reads the activity's playlist and services through this field, so it must
            // be set before execute.
            cacheTask.activity = Audio615362.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run of the blinker flips the time text between visible and invisible; stopBlinking
     * stops it and forces the text visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek position once and reschedules itself after 1000 ms only while the service
     * reports playing, so the chain ends on pause or stop and also once onStop has set seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                String displayTime;
                // A position of -1 means the service has none; the bar still receives it and the
                // text shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    displayTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    displayTime = "0:00";
                }
                setCurrentTime(displayTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

   //**********************************************************************************************
   // Utilities
   //**********************************************************************************************

    private static String getEventName() {
        // Yields "audio_event", built by lowercasing the activity type name.
        return "Audio".toLowerCase() + "_event";
    }

    //*********************************************************************************************
    // Analytics
    //*********************************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audio615362_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    //**********************************************************************************************
    // Activity Lifecycle Overrides
    //**********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class must run first so that the layout exists before any findViewById below.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615362_activity_title);

        // Set up the player controls

        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        if (playerControls != null) {

            // The stub is inflated with music_controls; View.NO_ID leaves the inflated root with
            // the id it has in its own layout, and if inflation yields nothing the stub is hidden.
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Initialize the player controls

        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility often; the other buttons only need the click listener.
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
        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and elsewhere, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view's size does not change with its adapter contents, which lets RecyclerView
        // skip relayout of the view itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The branding lookup happens once; the id is used later as the fallback name in share
        // texts.
        if (brandingId == -1) {
            brandingId = AppBranding.getLabelId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo is true when the info dialog was showing or a fetch was in progress
            // at save time, which makes the playlist load below use a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a metadata fetch was in progress, so the recreated
            // activity treats track info as still being fetched.
            if (pendingTrack != null) {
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
            // The restored status is written to the title view now, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh menu state and the expandable-playlist choice,
            // which the else branch at 459 does not recompute for a recreated activity.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An index of -1 (absent extra) means no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is cleared on every creation, so only an explicit AutoPlayTrack extra
        // starts playback after launch.
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is started; its broadcast will reach this instance through the receiver
        // registered in onStart.
        if (!Audio615362_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether any track listed in the resource arrays is expandable decides between the
            // manager-driven JSON path and building the playlist directly.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio615362_track_types,
                R.array.Audio615362_track_files);

            if (playlistExpandable) {

                // Expandable playlists get the refresh menu item, which re-runs the expansion.
                needRefreshAction = true;

                // Start the playlist manager to load the playlist JSON file. This will cause
                // either a 'playlist loaded' or a 'playlist not loaded' event; in the latter
                // case the playlist manager is asked to expand the resources into files.

                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

            } else {

                // The non-expandable playlist is built synchronously from the four resource
                // arrays, with the same id and modes that expandPlaylist uses, so isSameAs can
                // match it against a service playlist from an earlier session.
                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.id = "Audio615362/playlist_4";
                pex = pex.fromResources(this, R.array.Audio615362_track_files,
                    R.array.Audio615362_track_titles,
                    R.array.Audio615362_track_descriptions,
                    R.array.Audio615362_track_types);
                pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pex.shuffleMode = getShuffleMode();
                pex.repeatMode = getRepeatMode();
                pex.ownerClassName = getClass().getName();

                // updateTrackList then installs the adapter and may autoplay, if the service is
                // already bound.
                playlist = pex.build();

                updateTrackList();
            }

        } else {

            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio615362_track_types, R.array.Audio615362_track_files);
            }

            // Progress is shown while expansion runs; the PLAYLIST_EXPANDED or ERROR broadcast
            // hides it.
            if (Audio615362_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the content ad

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The rotation is read from the default display of the window manager, when one is
        // available.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text colour from the toolbar theme and tint
        // the controls before any swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Stop receiving service messages, save playlist, cancel the cache task,
     * disconnect from the audio service, and stop updates.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved through the manager only when it is expandable and no save or
        // expansion is already running, which would otherwise write the file twice.
        if (playlistExpandable) {
            if (!Audio615362_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The reconciliation task reads cacheService, which is set to null below, so it is
        // cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The bind flags are reset so that the next onStart binds again; audioService itself stays
        // set.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheService is dropped here; code that needs the cache while stopped uses the intent
        // fallbacks.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister the AudioService receiver

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService receiver

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // To avoid leaks, remove references to views

        trackTitleView = null;
        // Setting seekBar to null also ends the progressUpdater chain, which stops when it finds
        // no seek bar; both views are looked up again lazily.
        seekBar = null;

        // Any refresh progress is collapsed, and refreshInProgress is cleared with it.
        hideRefreshAction();
    }

    /**
     * Cancel the track info task and drop the service reference.
     */
    @Override
    public void onDestroy() {

        // A running metadata fetch is cancelled so that its callback does not show dialogs on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        // The player type preference is re-read on each start so that changes made elsewhere take
        // effect.
        playerTypePref = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the service
        // when it is not already running, and the result arrives in serviceConnection.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent bindIntent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.START", null, this,
                    AudioService.class);
                bindIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter ft;

        // Set up the broadcast receiver registration. AudioService can send messages when
        // its service state or playback state changes.

        if (audioServiceReceiver == null) {
            // AudioService reports state, now-playing text, position, track changes and errors
            // through these actions; the default category is added to the filter.
            ft = new IntentFilter("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.broadcast.ERROR");
            ft.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, ft);
            }
        }

        // SetRingtoneService broadcast receiver registration

        if (ringtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR; SetRingtoneReceiver below takes no
            // action on either.
            ft = new IntentFilter("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET");
            ft.addAction("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR");
            ft.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ft);
            }
        }

        // PlaylistManager broadcast receiver registration

        if (playlistReceiver == null) {
            // The playlist manager reports load, not-loaded, save, expand and error results under
            // actions prefixed with this activity's name.
            ft = new IntentFilter("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ft.addAction("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.ERROR");
            ft.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, ft);
            }
        }

        // Initialize the UI with the currently playing track.

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised when the activity is about to be recreated for a configuration
        // change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is saved; onCreate reads its presence as "getting track
        // info".
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog, so it is saved only while the dialog is
        // showing.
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

        // The refresh and expandable flags are saved so that a recreated activity, which skips
        // recomputation while the manager is busy, keeps the menu right.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {

        super.onPause();
        // The list scroll position is saved on every pause, and restoreListPosition reads it back
        // when the track list is next installed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Nothing to do when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // On restart an expandable playlist follows the manager's saved status: EXPANDED triggers
        // a new expansion and SAVED a load with the one-day max age.
        if (playlistExpandable) {
            AdHelper.resumeAds();
            PlaylistStatus pmStatus = Audio615362_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Sets the activity's content layout.
     */
    @Override
    protected void setContentView() {

        // The activity's content layout is audio_main, which holds the recycler, the controls stub
        // and the content ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Reassign the content ad view
        
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad layout is looked up again so that the delayed ad goes into the current view.
        AdHelper.loadContentAd(this, contentAdLayout);
    }

   //**********************************************************************************************
    // Broadcast Receivers
   //**********************************************************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

       //*******************************************************************************************
       // Broadcast Receiver Override
       //*******************************************************************************************

        @Override
        public void onReceive(Context context, Intent intent) {

            // Messages from AudioService are ignored while it plays a different playlist, so
            // another activity's playback does not change this screen.
            String action = intent.getAction();

            // Make sure the message corresponds to the current playlist

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String message;

            if ("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant, since Enum.valueOf throws
                // for any other name.
                message = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.STATE");
                intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(message)) {

                    case Preparing:
                        // Preparing shows the now-playing text and the pause button at once and
                        // resets the position to zero before audio starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        // A full refresh sets the seek bar range from the new duration and
                        // restarts the progress updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Pausing shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        // The seek bar is looked up again because onStop may have set the field to
                        // null.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows no_track,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so that their play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the time text directly; the bar's range
                // stays as last set by refreshPlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.telnerix.lagureggaeskaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                message = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; when the player is stopped and some
                // other title is showing, the title is blanked instead. For example, stopped with
                // statusText "Song A" and an incoming "Song A" gives "".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                          statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);

            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update when the track changes.

            } else if ("com.telnerix.lagureggaeskaoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                message = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

       //*******************************************************************************************
       // Broadcast Receiver Override
       //*******************************************************************************************

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both results are matched by action but need no handling here.
            String action = intent.getAction();

            // No action is taken for either result.

            if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

       //*******************************************************************************************
       // Broadcast Receiver Override
       //*******************************************************************************************

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // serviceStarted is true when the service has no playlist or one matching the
                // activity's current playlist; in that case the service is handed the loaded
                // playlist again after syncing.
                boolean serviceStarted = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null ||
                        playlist.isSameAs(Audio615362.this.playlist))
                    {
                        serviceStarted = true;
                    }
                }

                // Repeat mode and shuffle mode are saved in SharedPreferences but not in the
                // JSON file, so they are copied to the loaded playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist back through this shared static field; if
                // it is null, nothing changes.
                Playlist sharedPlaylist = Audio615362_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {

                    Audio615362.this.playlist = sharedPlaylist;
                    Audio615362.this.playlist.repeatMode = repeatMode;
                    Audio615362.this.playlist.shuffleMode = shuffleMode;

                    // The loaded object is synced into the service so that the service's current
                    // track and playback state carry over to it.
                    syncServicePlaylist(Audio615362.this.playlist);

                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after the load writes the playlist with the current modes back
                    // through the manager.
                    savePlaylist();

                    // resumePosition is set to 0 so that giving the playlist to the service does
                    // not resume an old position.
                    if (serviceStarted) {
                        audioService.setPlaylist(Audio615362.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    // The playback UI is refreshed against the new object, and a paused service
                    // makes the time blink again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist file could not be loaded, so expand and save the playlist.

                expandPlaylist();

            } else if ("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Expansion results are handled like a load, except that no save is started here,
                // since expandPlaylist already asked the manager to save after expanding.
                boolean serviceStarted = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null ||
                        playlist.isSameAs(Audio615362.this.playlist))
                    {
                        serviceStarted = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio615362_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {

                    Audio615362.this.playlist = sharedPlaylist;
                    Audio615362.this.playlist.repeatMode = repeatMode;
                    Audio615362.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio615362.this.playlist);

                    // Update the UI

                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceStarted) {
                        audioService.setPlaylist(Audio615362.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden even when no shared playlist came back.
                hideRefreshAction();

            } else if ("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do once the playlist has been saved.

            } else if ("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by hiding the refresh progress.
                String message = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(message);
                    switch (result) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

   //**********************************************************************************************
   // UI Interface - Implementation of the Various *Listener Interfaces
   //**********************************************************************************************

    @Override
    public void onClick(View view) {

        // Guards against a null view, which has no id to dispatch on.
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        // Handle the play button

        if (viewId == R.id.play) {

            // Play needs the bound service; until the connection arrives the button does nothing.
            if (audioService == null) {
                return;
            }

            // The activity's playlist is handed over first so that the track index in the intent
            // refers to these tracks.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            // The playlist's current index is played, or index 0 when there is no playlist.
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();

            return;
        }

        // Handle the pause button

        if (viewId == R.id.pause) {

            // Pause and stop are sent as intents to the service class with the service's own
            // action strings.
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(intent);
            return;
        }

        // Handle the stop button

        if (viewId == R.id.stop) {

            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
            return;
        }
        if (viewId == R.id.prev) {

            // When the service plays this playlist, it moves to the previous track itself;
            // otherwise only the highlighted current index in the list moves back.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);

            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {

            // Next works like previous: the service advances when it plays this list, otherwise
            // the playlist advances with the MANUAL reason and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

        } else if (viewId == R.id.indicator_shuffle) {

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

   //**********************************************************************************************
   // UI Interface - Options Menu
   //**********************************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; if progress was requested before
        // the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished by the base class overload that takes the inflater, the menu and
        // the flag false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem smItem = menu.findItem(R.id.shuffle_mode);
        if (smItem != null) {
            SubMenu smMenu = smItem.getSubMenu();
            if (smMenu != null) {
                // The submenus show the saved modes as checked items each time the menu opens.
                MenuItem selectedItem = smMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem rmItem = menu.findItem(R.id.repeat_mode);
        if (rmItem != null) {
            SubMenu rmMenu = rmItem.getSubMenu();
            if (rmMenu != null) {
                int id;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = rmMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean handled = false;

        // The shuffle entries leave handled false, so the base class also receives these items
        // after the mode is set.
        if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries act only when a playlist exists; otherwise the item goes to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (itemId == R.id.share) {

            String sharedText = "";

            // A service with a current track supplies the share text: its now-playing text unless
            // that is no_track, followed by the item's uri when the item is remote.
            if (audioService != null && audioService.hasCurrentTrack()) {

                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    if (!nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (sharedText.length() > 0) {
                        sharedText = sharedText + " ";
                    }
                    sharedText = sharedText + currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() !=  -1) {

                AudioItem selectedItem = playlist.getCurrentItem();
                sharedText = buildNowPlayingText(selectedItem);
            }

            // If nothing was found, the text names the app through listening_to.
            if (sharedText.length() == 0) {
                sharedText = getString(R.string.listening_to, AppBranding.getAppName(this,
                    this.brandingId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
            handled = true;

        } else if (itemId == R.id.refresh) {

                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again; the result arrives as PLAYLIST_EXPANDED or ERROR.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

        } else if (itemId == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (itemId == R.id.stop) {
            // Stop is sent only when the service exists, but the item counts as handled either
            // way.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

   //**********************************************************************************************
   // UI Interface - List View Item Click and Context Menu Listeners
   //**********************************************************************************************

    /**
     * Called when an item in the list has been clicked. The position parameter indicates which
     * list item was clicked.
     *
     * @param position The position of the clicked item.
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu items for an item in the list. The group ID of each entry
     * selects the action in onContextItemSelected(), and the item ID carries the position.
     *
     * @param menu The menu object that will hold the context menu contents.
     * @param position The position of the clicked item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no context menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {

            menu.setHeaderTitle(item.title);

            // Each entry stores the action in its group id and the row position in its item id;
            // group 6 opens track info.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // The ringtone entry is offered only on devices whose phone type is not
            // PHONE_TYPE_NONE.
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no row position, so the item goes to the base class.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        final int position = item.getItemId();

        switch (item.getGroupId()) {

            case 1:  // RINGTONE

                if (ringtoneAllowed) {
                    // Setting a sound first needs the system write-settings permission, then the
                    // storage permission; without the first, the settings screen is requested, and
                    // the flow continues in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:  // NOTIFICATION

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:  // ALARM

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:  // SHARE

                 if (shareAllowed) {

                    // Sharing a row uses the same text builder as the menu share, falling back to
                    // the app name, and shows a toast when the playlist or item is missing.
                    Intent intent = null;
                    int duration = Toast.LENGTH_LONG;
                    String message = "";

                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            String sharedText = buildNowPlayingText(selectedItem);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppBranding.getAppName(this,
                                    brandingId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);

                        } else {

                            message = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {

                        message = getString(R.string.error_no_playlist);
                    }

                    if (message.length() > 0) {
                        Toast.makeText(this, message, duration).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:  // TRACK INFO

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {

                        // showDialog(3) opens the progress dialog, and its onPrepareDialog starts
                        // the metadata fetch for pendingTrack.
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Play via cache: the cache service downloads the item and then fires playIntent,
            // which asks AudioService to play this position of this playlist.
            case 11: // PLAY VIA CACHE

                if (Audio615362.this.playlist != null) {

                    AudioItem selectedItem = Audio615362.this.playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // requests never match each other and overwrite extras.
                        final int playRequestId = IdGenerator.nextId();
                        final Playlist playlist = Audio615362.this.playlist;
                        final String title = selectedItem.title;

                        // The cache service fires this play request once the download completes.

                        final Intent serviceIntent = new Intent("com.telnerix.lagureggaeskaoffline.audio.action.PLAY", null,
                            this, AudioService.class);

                        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio615362_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TITLE", title);
                        }

                        // The service intent also carries a PendingIntent that starts the playlist
                        // manager's load of the JSON file.
                        final Intent loadIntent = Audio615362_PlaylistManager.createLoadIntent(
                            Audio615362.this, "Audio615362_playlist.json");

                        PendingIntent playIntent2 = PendingIntent.getService(
                            Audio615362.this, IdGenerator.nextId(), loadIntent, 0);

                        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                            playIntent2);

                        PendingIntent playIntent = PendingIntent.getService(
                            Audio615362.this, playRequestId, serviceIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service gets the download call directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // autoplay set and the play intent attached.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {

                                Intent autoplayIntent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                                    null, Audio615362.this.getApplicationContext(),
                                    AudioCacheService.class);
                                autoplayIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", selectedItem.uri);
                                autoplayIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(autoplayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {

                            // A null PendingIntent leaves nothing to fire after the download, so
                            // the user is told the service could not start.
                            Toast.makeText(Audio615362.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:  // QUEUE IN CACHE

                if (Audio615362.this.playlist != null) {

                    AudioItem selectedItem = Audio615362.this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() &&
                        !selectedItem.type.isLiveStream()) {

                        if (cacheService != null) {

                            // Queueing uses the same direct-call or DOWNLOAD-intent split, with
                            // autoplay false.
                            cacheService.downloadItem(selectedItem.uri);

                        } else {

                            // Hand the download request to the cache service by intent.

                            Intent downloadIntent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
                                null, Audio615362.this.getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 16:  // PAUSE

                // Pause and stop act only when the row is the service's current track in this same
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean haveCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            haveCurrentTrack = true;
                        }
                    }
                    if (haveCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            case 17:  // STOP

                if (audioService != null && playlist != null) {
                    boolean haveCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            haveCurrentTrack = true;
                        }
                    }
                    if (haveCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            case 18:  // RESET

                if (audioService != null && playlist != null) {
                    boolean haveCurrentTrack = false;
                    // Reset rewinds only when the service plays this list. Otherwise, with a cache
                    // service present, only the item's saved position is reset to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        }
                        haveCurrentTrack = true;

                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                        haveCurrentTrack = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if (haveCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // DELETE FROM CACHE

                if (Audio615362.this.playlist != null) {

                    AudioItem selectedItem = Audio615362.this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletion also has an intent fallback to AudioCacheService when the
                        // service is not bound.
                        if (cacheService == null) {

                            Intent deleteIntent = new Intent("com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE",
                                null, Audio615362.this.getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);

                        } else {

                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13: // CANCEL DOWNLOAD

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (Audio615362.this.playlist != null &&
                    Audio615362.this.cacheService != null) {

                    AudioItem selectedItem = Audio615362.this.playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14: // UNCACHED PLAY
            case 15: // CACHED PLAY

                // Both play variants start the row through playTrack.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:

                // Unknown groups are passed to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

   //**********************************************************************************************
   // UI Interface - Dialog Event Handlers
   //**********************************************************************************************

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        ProgressDialog progressDialog;
        switch (id) {
            case 2:  // Track Info

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill it each
                // time the dialog is shown and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                           // ******************************************************************************
                           // DialogInterface Interface
                           // ******************************************************************************

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                       // ******************************************************************************
                       // DialogInterface Interface
                       // ******************************************************************************

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:  // Getting track info

                // The indeterminate progress dialog is shown while track metadata loads.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                           // ******************************************************************************
                           // DialogInterface Interface
                           // ******************************************************************************

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes dialog 3 so that the next request
                        // creates it anew.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Dialog 2 is filled only when the flag is set and the view exists.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing title shows track_has_no_title instead of a blank line.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider and text together, or hides all three
            // when the value is null or empty; the same pattern repeats for album, year, stream
            // status and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after layout, when the text's
                        // height is known; scrolling earlier would be clamped to the old content
                        // height.
                        scrollView.post(new Runnable() {

                            // ******************************************************************************
                            // Runnable Interface
                            // ******************************************************************************

                            @Override
                            public void run() {
                                // Move the scroll view after the constructed content has been laid out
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            // The fetch is driven from onPrepareDialog, so it starts each time dialog 3 is shown.
            final AudioItem track = pendingTrack;

            if (track == null) {
                if (handler != null) {
                    // With no track, dialog removal and the toast are posted to run after the
                    // dialog has been prepared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // The user is told that no track info came.
                            Toast.makeText(Audio615362.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            // Live streams get station metadata instead of file tags. The fetch runs only for a
            // url not recorded in lastBadUri.
            if (track.type.isLiveStream()) {
                // A live stream fetches station metadata only when its uri is not recorded in
                // lastBadUri; otherwise it shows the info without it.
                if (isNewUri(track.uri)) {

                    pendingTrack = track;
                    // Success goes to showStreamInfo; failures other than codes -3 and -1 leave
                    // the progress dialog as it is.
                    MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
                        @Override
                        public void onDownloaded(DownloadResult info) {
                            showStreamInfo(track, info);
                        }

                        @Override
                        public void onDownloadError(String errorHtml, int returnCode) {
                            // Return codes -3 and -1 mean the server has no usable status page, so
                            // the stream's url is recorded and its status is not fetched again.
                            // Other failures are ignored here.
                            if ((returnCode == -3) || (returnCode == -1)) {
                                lastBadUri = track.uri;
                            }
                        }
                    };
                    MetadataFetchTask fetcher = new MetadataFetchTask(callback);
                    metadataTask = fetcher;
                    fetcher.execute(new String[]{track.uri});

                } else {

                    // Show the track info without stream metadata.

                    showStreamInfo(track, DownloadResult.empty());
                }
                return;
            }

            pendingTrack = track;
            // File metadata results clear the fetch state, close the progress dialog and open
            // dialog 2; a null info yields empty artist, album and year.
            MetadataCallback callback = new MetadataCallback() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    metadataTask = null;
                    pendingTrack = null;
                    removeDialog(3);

                    trackInfoTitle = track.title;
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            };

            // Asset tracks are read through an AssetFileDescriptor opened from the app's assets.
            if (track.isAsset()) {

                FileMetadataTask task = new FileMetadataTask(callback);
                metadataTask = task;
                try {

                    // Asset paths are relative to the playlist folder.

                    String url = track.uri;
                    // For example, audio folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                    // or empty folder leaves "a.mp3".
                    String playlistFolder = playlist != null ? playlist.audioFolder : null;
                    String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                        ? playlistFolder + "/" + url : url;

                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                } catch (IOException e) {

                    // If the asset cannot be opened, the dialog still opens, showing only the
                    // track's own title and description.
                    e.printStackTrace();

                    metadataTask = null;
                    pendingTrack = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Show what the track itself provides.
                                removeDialog(3);
                                trackInfoTitle = track.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                return;
            }

            // Other tracks pass their uri string to the metadata task.
            FileMetadataTask task = new FileMetadataTask(callback);
            metadataTask = task;
            task.execute(new String[]{track.uri});
        }
    }

   //**********************************************************************************************
   // Functions
   //**********************************************************************************************

    //**********************************************************************************************
    // Playlist Modes and Preferences
    //**********************************************************************************************

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are kept in this named preferences file, apart from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.telnerix.lagureggaeskaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        // null is returned only when no preferences object exists, so that getRepeatMode can fall
        // back.
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The saved preference wins; the playlist's mode, then the service's mode, then OFF apply
        // only when no preferences object exists.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when no shuffle mode is stored.
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Same fallback order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean sameTracks = false;
                    if (playlist != null) {
                        // The service's list is shuffled only when its order differs from the
                        // activity's just-shuffled order, so a service list that already matches
                        // is not reshuffled.
                        sameTracks = servicePlaylist.hasSameOrder(playlist);
                    }
                    if (!sameTracks) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the mode synchronously, so a following getShuffleMode reads the
                // new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu entries pass null and stay silent, while the toolbar button passes a text that is
        // shown as a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service receives the repeat mode through its setter, and the activity's playlist
        // gets the same mode directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
             playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void restoreListPosition() {

        // The list position comes from this activity's own preferences; 0 is used when nothing is
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int position = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {

        int firstTrackIndex = 0;
        if (layoutManager != null) {

            // The first fully visible row is stored; NO_POSITION, as with an empty list, stores 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index != RecyclerView.NO_POSITION) {
                firstTrackIndex = index;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrackIndex);
                    // The playlist's playback state name and current index are written along with
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //**********************************************************************************************
    // Service Management
    //**********************************************************************************************

    private boolean isPlayingCurrentPlaylist() {

        // True only when the service exists, the activity has a playlist and isSameAs matches it
        // to the service's; this gate guards most playback UI updates.
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands a newly loaded playlist to the service. When the service is playing a matching
     * playlist, its current track and playback state are carried over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginMerge();
            // Here the activity's playlist field already holds the loaded object; if the service's
            // list equals it, only the playback state is copied, and if it is not even the same
            // playlist, the method returns without handing it over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                // If the service's own index is -1 or no longer points at its current item, the
                // current item is found in the loaded list by item, then by uri. For example, a
                // current item whose uri sits at index 3 of the loaded list sets index 3.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                    audioService.getCurrentItem())) {

                    // Find the service's current item in the loaded playlist, by item or by url.

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = loadedPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                // An index that is not valid in the loaded list is ignored, keeping the list's own
                // current index.
                if (loadedPlaylist.isValidIndex(currentTrack)) {
                    loadedPlaylist.setCurrentIndex(currentTrack);
                }
            }
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }
        // A service with no playlist takes the loaded list unchanged.
        audioService.setPlaylist(loadedPlaylist);
        audioService.resumePosition = 0;
    }

    private boolean canWriteSettings() {
        boolean allowed;
        // From API 23 (M), writing system settings needs the user-granted permission that
        // Settings.System.canWrite reports; earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(Audio615362.this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean hasTelephony() {

        boolean hasTelephony = true;
        // A device whose phone type is PHONE_TYPE_NONE has no telephony; a missing
        // TelephonyManager counts as telephony present.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

   //**********************************************************************************************
   // UI Functions - Main List
   //**********************************************************************************************

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void updateTrackList() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both row listeners; later calls
        // only swap the playlist, keeping the view state.
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {

            PlaylistAdapter newAdapter = new PlaylistAdapter(this, Audio615362.this, Audio615362.this,
                playlist, R.layout.audio_list_row_audio615362);
            recyclerView.setAdapter(newAdapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied each time the list is installed.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a list already playing or paused here is not restarted. For
                // example, paused on this playlist with AutoPlayTrack 2: nothing plays, and the
                // index is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int position) {

        if (playlist != null) {
            // The current index is set on the activity's playlist before the service gets it, so
            // the rows highlight the chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter's item acts as a bounds check: a position with no item sends nothing to
            // the service.
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setContinuePlayback(false);
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playerIntent.putExtra("com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX", position);
                startService(playerIntent);
                // The title view field is cleared so that the next setTrackTitle looks it up
                // again.
                trackTitleView = null;
                // Without a bound service, binding with the play intent lets onServiceConnected
                // refresh the UI; otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

   //**********************************************************************************************
   // UI Functions - Toolbar and Top Level Title
   //**********************************************************************************************

    private void setCurrentTime(String time) {
        // Views are looked up lazily because onStop may have cleared them and the controls come
        // from an inflated stub.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (shuffleButton == null) {
            return;
        }

        // SEQUENTIAL shows the shuffle icon tinted with the accent colour; SHUFFLE keeps the icon
        // and switches to the primary colour.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = ((ImageView)findViewById(R.id.indicator_repeat));
        if (repeatView == null) {
            return;
        }
        switch (repeatMode) {


            // OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon
            // in the primary colour, and ALL_TRACKS the plain icon in the primary colour.
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:

                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void expandPlaylist() {

        // Start the playlist manager service to expand and save the playlist

        Intent serviceIntent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio615362_PlaylistManager.class);

        // The shared playlist set here carries only the id, expand mode, modes and owner; the
        // track data comes from the resource ids in the extras, which the manager reads.
        Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
        pex.id = "Audio615362/playlist_4";
        pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pex.shuffleMode = getShuffleMode();
        pex.repeatMode = getRepeatMode();
        pex.ownerClassName = getClass().getName();
        Audio615362_PlaylistManager.setSharedPlaylist(pex.build());
        
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio615362_track_files);
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio615362_track_titles);
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio615362_track_descriptions);
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio615362_track_types);
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
            "Audio615362_playlist.json");
        // With save-after-expanding set, the expanded list is written to the JSON file without a
        // separate SAVE request.
        serviceIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    private void savePlaylist() {

        // Start PlaylistManager to save the playlist

        Intent saveIntent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.action.SAVE", null, this,
            Audio615362_PlaylistManager.class);
        saveIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME", "Audio615362_playlist.json");
        // The manager reads the playlist to write from this shared static field, so it must be set
        // before the service is started.
        Audio615362_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startPlaylistLoad(long maxAge) {

            Intent loadIntent = new Intent("com.telnerix.lagureggaeskaoffline.Audio615362.PlaylistManager.action.LOAD", null, this,
                Audio615362_PlaylistManager.class);
            loadIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
                "Audio615362_playlist.json");
            // The max age tells the manager how old a saved file may be; onCreate and onRestart
            // pass one day, or 0 when track info was showing.
            loadIntent.putExtra("com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(loadIntent);
    }

    private void showRefreshAction() {

        // Without a menu item yet, remember to show the progress once the menu is created.

        boolean pending;
        // Without a menu item yet, only the flag is set; onCreateOptionsMenu shows the progress
        // once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    private void stopBlinking() {

        // Blinking stops only when the time view exists; stopping also forces the text visible, so
        // it never stays hidden after a pause ends.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later comparisons against
        // no_track see the intended title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void refreshPlaybackUi() {

        // The seek bar field is refreshed from the layout on every call; without a seek bar,
        // nothing else is updated.
        if ((seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar)) == null) {
            return;
        }

        // If the audio service is not attached to the current playlist, disable
        // the seekBar.

        if (audioService == null || !isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {

            // The bar's maximum is the track duration, so progress values are positions in the
            // same unit that TimeFormatter formats.
            seekBar.setMax(audioService.getDuration());

            // The now-playing text replaces the title only when no title is known or it shows
            // no_track, so an error message stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();
            String trackPosition;

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                trackPosition = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                trackPosition = "0:00";
            }
            setCurrentTime(trackPosition);

            int duration = audioService.getDuration();
            String totalTime = "0:00";
            // A duration of -1 shows 0:00 as the total time.
            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            }
            setTotalTime(totalTime);

            if (audioService.isPlaying()) {
                // The progress updater is started only while playing; it keeps itself going from
                // there.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {

            seekBar.setProgress(0);

        }

        // The listener is set on every refresh; user drags seek the service only while it plays
        // this playlist, but the time text follows the thumb in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormatter.format(progress);
                    setCurrentTime(time);
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // empty
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when the caller says playing and the service plays this
        // playlist. For example, a service playing another activity's list leaves play visible.
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        // A swatch of -1 leaves the controls background unchanged, while the text colour is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout playlistControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playlistControls != null) {
                playlistControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

   private void applyThemeColors(int textColor) {

       // textColor -1 means the toolbar theme's text colour becomes the primary colour; without a
       // toolbar theme, primaryColor keeps its value.
       if (textColor == -1) {

           int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
           if (toolbarStyle != 0) {
               textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarStyle));
               primaryColor = textColor;
           }
       } else {
           primaryColor = textColor;
       }

       // The accent color is blended from the toolbar theme when one is set

       accentColor = primaryColor;
       int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
       if (toolbarStyle != 0) {
           accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), primaryColor);
       }

       // Play, pause, previous, next, title and times use the primary colour; the shuffle and
       // repeat indicators use the accent.
       ImageView imageView = (ImageView)findViewById(R.id.play);
       if (imageView != null) {
           imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
       }

       imageView = (ImageView)findViewById(R.id.pause);
       if (imageView != null) {
           imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
       }

       final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
       if (trackTitleView != null) {
           trackTitleView.setTextColor(primaryColor);
       }

       final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
       if (currentTimeView != null) {
           currentTimeView.setTextColor(primaryColor);
       }

       imageView = (ImageView)findViewById(R.id.prev);
       if (imageView != null) {
           imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
       }

       imageView = (ImageView)findViewById(R.id.next);
       if (imageView != null) {
           imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
       }

       imageView = (ImageView)findViewById(R.id.indicator_shuffle);
       if (imageView != null) {
           imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       imageView = (ImageView)findViewById(R.id.indicator_repeat);
       if (imageView != null) {
           imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
       if (totalTimeView != null) {
           totalTimeView.setTextColor(primaryColor);
       }
   }

    //**********************************************************************************************
    // UI Functions - Context Menu Actions
    //**********************************************************************************************

    private String buildNowPlayingText(AudioItem item) {

        // Builds the text that goes inside listening_to. For example, title "T" with artist "A"
        // and year "Y" gives "T (A, Y)"; album "B" alone gives "T (B)"; no details gives "T".
        String nowPlayingText = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && artist.length() > 0;
                boolean haveAlbum = (album != null) && album.length() > 0;
                boolean haveYear = (year != null) && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    nowPlayingText = title + " (";

                    if (haveArtist) {

                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }

                    } else if (haveAlbum) {

                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }

                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                 nowPlayingText += ")";
                } else {

                    nowPlayingText = title;
                }

                // For remote items the uri is appended after a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

            } else {

                // Without a title the uri alone is used, and an empty or null uri leaves the text
                // empty.
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        nowPlayingText = item.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing by back goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestRingtonePermission(final int type, final int position) {

        // The request is stored first so that the dialogs and permission callbacks can finish it
        // later.
        pendingPermissionType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String message;
            // When Android wants a rationale, the confirm dialog explains it, and only OK requests
            // the permission, using the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    // ******************************************************************************
                    // DialogInterface Interface
                    // ******************************************************************************

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio615362.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                // Any button other than OK drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // ******************************************************************************
                    // DialogInterface Interface
                    // ******************************************************************************

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;

            } else {

                // Without a rationale the permission is requested directly, with the type (1 to 3)
                // as the request code, and onRequestPermissionsResult completes it.
                ActivityCompat.requestPermissions(Audio615362.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.

            switch (type) {
                case 1:
                    setAsRingtone(position, 1);
                    break;

                case 2:
                    setAsRingtone(position, 2);
                    break;

                case 3:
                    setAsRingtone(position, 4);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

    }

    private void requestWriteSettingsPermission(final int type, final int position) {

        pendingPermissionType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            // ******************************************************************************
            // DialogInterface Interface
            // ******************************************************************************

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package; its result returns
                        // with request code 50.
                        intent.setData(Uri.parse("package:com.telnerix.lagureggaeskaoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Cancel or dismissal ends the flow and drops the pending request.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            // ******************************************************************************
            // DialogInterface Interface
            // ******************************************************************************

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            // The result code is not used; canWrite is checked again to decide whether the user
            // granted the permission, and the flow then continues with the storage permission.
            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }

            } else {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:

                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes this activity did not
        // issue.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setAsRingtone(int position, int type) {

        String message = "";
        int duration = Toast.LENGTH_LONG;

        // Setting a sound needs mounted external storage, a playlist and a valid index; each
        // failure becomes a toast message.
        if (isStorageMounted()) {

            if (playlist != null) {

                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {

                    if (selectedItem.type.isLiveStream()) {

                        // Live streams cannot become a ringtone, notification or alarm sound; the
                        // message names the requested type.
                        message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));

                    } else {

                        // Type 1 (ringtone) also needs telephony; notification and alarm sounds do
                        // not.
                        if (hasTelephony() || (type != 1)) {

                            // SetRingtoneService receives the item, the playlist's audio folder
                            // and the type; its outcome comes back as a RINGTONE_SET or ERROR
                            // broadcast.
                            Intent setRingtoneIntent = new Intent(Audio615362.this,
                                SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                            setRingtoneIntent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                            setRingtoneIntent.putExtra("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(setRingtoneIntent);

                        } else {

                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }

                } else {

                    message = getString(R.string.error_could_not_get_selected_item);
                }

            } else {

                message = getString(R.string.error_no_playlist);
            }

        } else {
            String errMsg = getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            message = errMsg;
        }

        if (message.length() > 0) {
            Toast.makeText(this, message, duration).show();
        }
    }

    private static boolean isStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state.
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

   //**********************************************************************************************
   // Ringtone Helpers
   //**********************************************************************************************

    private String getRingtoneTypeName(int type) {
        int resourceId;
        // Only types 1, 2 and 4 have names; any other value throws, so callers pass the mapped
        // ringtone type, never a request code of 3.
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void showToast(String message) {

        // Null or empty messages are ignored, and the same Toast object is reused with new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // A cached file counts as present when the cache service is bound, the name is non-empty
        // and the path it resolves exists on disk.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachePath(path)).exists();
    }

    //**********************************************************************************************
    // Cache State Task
    //**********************************************************************************************

    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The owning activity, set before execute; the background work reads its playlist and
         * services through this reference.
         */
        Audio615362 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread. Refreshes the list when cache states changed.
         *
         * @param result Whether any cache state changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // A cancelled run does not touch the adapter.
            if (isCancelled()) {
                return;
            }
            // The rows are redrawn only when the background pass changed some cache record.
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean needRefresh = false;
            // The pass needs both a playlist and a bound cache service; with no audio service, it
            // only checks files.
            if (activity.playlist != null && activity.cacheService != null) {

                // The cache policy is read once per run. While the cache cannot be read, each locked
                // or downloaded item counts as missing.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean storageReady = CachePolicy.isStorageReady();

                if (activity.audioService != null) {

                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, no item can be the current track,
                    // because the later checks also require match.
                    AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.getCount();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {

                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked cached whose file is gone loses its cached flag.
                            if (cacheItem.cached) {

                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    needRefresh = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // While downloads are allowed, queued items are queued again with
                            // the cache service.
                            if (storageReady && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.cacheService.downloadItem(item.uri);
                                }

                            } else if (itemState == CacheItem.CacheState.PLAYING ||
                                itemState == CacheItem.CacheState.STREAMING) {
                                // A record left PLAYING or STREAMING for a track the service is
                                // not on is reset to STOPPED.
                                if (!match || !currentTrack) {

                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused, matching how the service is producing audio.
                        if (match && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }

                } else {

                    // Without an audio service, only the file checks run; play states are left as
                    // they are.
                    int size = activity.playlist.getCount();
                    for (int index = 0; index < size && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {

                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {

                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            return needRefresh;
        }
    }

    // **********************************************************************************************
    // Track Info Dialog Utilities
    // **********************************************************************************************

    private void showStreamInfo(final AudioItem item, final DownloadResult info) {

        // The fetch state is cleared at once; the dialog switch is posted through the handler so
        // that it runs on the handler's thread, whatever thread the callback came on.
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, with the scroll
                    // reset to the top.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    private void applyStreamInfo(AudioItem item, DownloadResult info) {

        String shoutcastText;
        // The empty DownloadResult is compared by identity. A non-empty result puts the current
        // song under the title after two line separators and builds the status lines: online when
        // streamStatus is non-zero, then listeners, peak, max and bitrate.
        if (info != null && info != DownloadResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + lineSep + lineSep + info.getCurrentSong() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSep)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSep)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSep)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSep)
                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            // Without metadata, only the title remains and the status section is hidden.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // Streams carry no artist, album or year
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewUri(String uri) {
        // Null uris are never new; for example, after a failure on uri U, isNewUri(U) is false
        // while every other uri stays true.
        return uri != null && !uri.equals(lastBadUri);
    }
}
