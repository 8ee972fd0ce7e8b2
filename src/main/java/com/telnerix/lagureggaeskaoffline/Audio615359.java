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
 * Listens to its own transport buttons through onClick, and to row taps and row context menus from
 * PlaylistAdapter, which is why refreshRecycler passes this activity to the adapter three times.
 */
public class Audio615359
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	static private boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the fixed key "material".
	 */
	static private AndromoActivity.ParentChecker parentChecker
		= new AndromoActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady when it gets a color other than -1, and painted as the
	 * background of the music controls layout.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and several paths compare it with the no_track string to decide whether
	 * a new title may replace it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy, so every use
	 * checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while a cache binding is held or requested. onStart sets it from the return value of
	 * bindService, so a failed bind leaves it false and the next onStart tries again.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task runs: a new cache connection cancels the previous task before starting
	 * another, and onStop cancels it and drops it.
	 */
	private CacheSyncTask audioCacheRefreshTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
	 * reads it from the live view, onCreate restores it, showTrackInfo resets it to 0 for new
	 * content, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Text behind the rows of track info dialog 2. fillStreamInfo fills them for streams,
	 * onPrepareDialog shows one row per non-empty field, and all six survive recreation through
	 * the instance bundle.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear,
		trackShoutcast, trackDescription;
	/**
	 * Item whose info is being fetched for progress dialog 3. It is saved in the bundle, and a
	 * restored non-null value makes onCreate treat info as requested, which changes the max age
	 * passed to loadPlaylist.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * set to null once showTrackInfo receives a result.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live stream whose uri equals this value skips the network fetch and shows empty stream
	 * info. It is volatile so a write from another thread is seen by the main thread, and it is
	 * kept across recreation in the bundle.
	 */
	volatile String lastBadUri;
	/**
	 * True when the track resources contain expandable tracks. It selects the manager path in
	 * onCreate, triggers savePlaylist in onStop, and lets onRestart expand or reload again.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are present.
	 * onServiceConnected and refreshRecycler each clear it after checking, so it fires at most
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh entry of the options menu, or null when the menu has not been built or the playlist
	 * cannot be expanded. startRefreshAnimation and stopRefreshAnimation expand and collapse its
	 * action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * the animation once the item is there. Saved in the bundle so a running expansion keeps its
	 * animation after rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Tells onCreateOptionsMenu whether to keep the refresh item; true only on the expandable
	 * path.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is meant to be open; its OK button and cancel clear it, and
	 * onSaveInstanceState reads the dialog's scroll only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, and the manager broadcasts replace it after
	 * loading or expanding.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheWatcher;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Found lazily by id because the controls come from a ViewStub. updatePlayPauseButtons shows
	 * exactly one of the two.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means the branding label has not been looked up yet; onCreate fills it, and the share
	 * paths use it for the app name fallback.
	 */
	int brandingId = -1;
	/**
	 * Sound request waiting for a permission step: code 1, 2 or 3 for ringtone, notification or
	 * alarm, and the track position. -1 means none, and each outcome of a permission dialog or
	 * result resets both values.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the text of the previous one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both start equal; applyToolbarColors replaces them with the toolbar theme's text color and a
	 * secondary shade derived from it.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	/**
	 * serviceConnected is true between onServiceConnected and disconnect or onStop; bindRequested
	 * stops onStart from binding again while a bind is still pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates one context menu entry and its handler in onContextItemSelected;
	 * shareMenuEnabled gates the toolbar share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so work posted here from fetch
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
	 * when the service connects or the playlist arrives, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Watches the connection to the audio service.
	 */
	private ServiceConnection audioConnection =
		new ServiceConnection() {
			// Takes the service from the ServiceBinder, refreshes the controls, then settles which
			// playlist instance both sides use before any pending auto-play starts.
			@Override
			public void onServiceConnected(
				ComponentName className,
				IBinder serviceBinder) {
				// The binder must be a ServiceBinder; the service itself is read from its
				// serviceReference.
				audioService =
					(AudioService)
						((ServiceBinder) serviceBinder).serviceReference
							.get();
				serviceConnected = true;
				updatePlaybackUi();
				// A connection made while this playlist is paused restarts the blinking time at
				// once instead of waiting for the next state broadcast.
				if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState()
					== AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				if (playlist != null
					&& audioService != null) {
					final Playlist pl =
						audioService.getPlaylist();
					// If the service already holds a non-empty playlist that isSameAs this one,
					// the activity adopts the service's instance, so the list shows the service's
					// current track and state. If the service holds nothing or an empty list, it
					// receives this playlist; a different non-empty playlist is left alone.
					if (pl != null && pl.getCount() != 0) {
						if (playlist.isSameAs(pl)) {
							playlist = pl;
							audioService.resumePosition = 0;
							audioService.setContinuePlayback(false);
							final PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(pl);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setContinuePlayback(false);
					}

					// The intent's explicit track wins over the pending play of track 0. Both
					// flags are cleared here so refreshRecycler does not start the same track a
					// second time.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				updatePlayerIndicators();
			}

			@Override
			public void onServiceDisconnected(
				ComponentName className) {
				// Only the flag is cleared; the binding itself is released in onStop.
				serviceConnected = false;
			}
		};

	/**
	 * Watches the connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			// Points the cache at its files, loads saved cache data in the background, then starts
			// a CacheSyncTask to bring item states in line with the files on disk.
			@Override
			public void onServiceConnected(
				ComponentName className,
				IBinder serviceBinder) {
				audioCache =
					(AudioCacheService)
						((ServiceBinder) serviceBinder).serviceReference
							.get();
				cacheBound = true;
				audioCache.setCurrent("audio_cache.dat");
				audioCache.loadInBackground("Audio615359_cache.dat");

				// Cancelling the older task keeps two syncs from writing cache states at the same
				// time.
				if (audioCacheRefreshTask != null) {
					audioCacheRefreshTask.cancel(true);
				}
				audioCacheRefreshTask = new CacheSyncTask();
				// The task reads the playlist, service and cache through this reference, so it
				// must be set before execute.
				audioCacheRefreshTask.activity = Audio615359.this;
				audioCacheRefreshTask.execute();
			}

			@Override
			public void onServiceDisconnected(
				ComponentName className) {
				cacheBound = false;
				cacheWatcher = null;
			}
		};

	// Makes the current time blink while playback is paused.
	private Blinker blinker = new Blinker(
		new Runnable() {
			// Each tick shows or hides the current time according to blinkVisible and then flips
			// it; stopBlinking forces the view visible when blinking ends.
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

	// Moves the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Writes the service position into the seek bar and time label, then posts itself again
		// after 1000 ms only while the service is playing. Once playback stops the chain ends, and
		// updatePlaybackUi starts it again. A position of -1 means none and is shown as 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
							Audio615359.this.progressUpdater,
							1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls and list, restores the track info and menu state from the bundle, then
	 * either builds the playlist at once or leaves it to the playlist manager, whose broadcast
	 * fills the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio615359_activity_title);

		// The controls live in a ViewStub; if inflation returns nothing the stub is hidden so no
		// empty space is left.
		ViewStub stub = findViewById(
			R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout file instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All transport and indicator buttons share onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = findViewById(
				R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(
				R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = findViewById(
			R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(
			R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(
			R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(
			R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; later code calls getAdapter on it without a
		// null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandingId == -1) {
			brandingId = AppBranding.getLabelId(this);
		}

		boolean infoRequested;
		// A bundle means recreation. A restored pendingItem counts as requested info even if the
		// dialog was not yet shown, so the manager load below uses max age 0 instead of the longer
		// age.
		if (savedInstanceState != null) {
			infoRequested = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			showingTrackInfo = infoRequested;
			lastBadUri = savedInstanceState.getString(
				"LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if (pendingItem != null) {
				infoRequested = true;
			}

			trackTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);

			// Puts the last title back into the view so it does not flash the default text until
			// the service reports.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags keep the menu's refresh item and its animation consistent across
			// rotation.
			progressWhenReady
				= savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction
				= savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		} else {
			infoRequested = false;
		}

		// An "AutoPlayTrack" extra of -1 or no extra means nothing starts by itself.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack",
				-1);

			intent.getBooleanExtra("fromNotification",
				false);
		}
		autoPlayPending = false;

		// If the manager is not already loading, decide here between the manager path and building
		// the playlist directly.
		if (!Audio615359_PlaylistManager.isLoading(this)) {
			// Determine whether the playlist resources expand to
			// anything.
			playlistExpandable = Playlist.hasExpandableTracks(
				this,
				R.array.Audio615359_track_types,
				R.array.Audio615359_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms, one day, on a plain start, and 0 when the track info
				// dialog is open or was being fetched. Trace: fresh launch with no bundle gives
				// 86400000; rotation with dialog 2 open gives 0.
				loadPlaylist(
					(!showingTrackInfo
						&& !infoRequested)
					? 86400000L
					: 0L);
			} else {
				// Builds the playlist synchronously from the four resource arrays with the saved
				// shuffle and repeat modes and shows it at once; no manager broadcast follows on
				// this path.
				final Playlist.PlaylistExpander expander
					= new Playlist.PlaylistExpander(this);
				expander.id = "Audio615359/playlist_1";
				final Playlist.PlaylistExpander builder = expander.fromResources(
					this,
					R.array.Audio615359_track_files,
					R.array.Audio615359_track_titles,
					R.array.Audio615359_track_descriptions,
					R.array.Audio615359_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				// shuffle mode and repeat mode are persistent
				// settings.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The owner class name records which activity the playlist belongs to.
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshRecycler();
			}
		} else {
			// A load is already in progress, so its broadcast will deliver the playlist.
			// Expandability is recomputed only on a fresh start, because after recreation it was
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(
					this,
					R.array.Audio615359_track_types,
					R.array.Audio615359_track_files);
			}

			// If a playlist is being expanded, the manager will
			// notify us.
			if (Audio615359_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(
			this,
			(LinearLayout) findViewById(
				R.id.contentAdLayout));

		// Rotation is read once here and kept in displayRotation.
		final WindowManager manager
			= (WindowManager) getSystemService(
			Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to derive the colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track info view, id 3 the indeterminate progress shown while
	 * info is fetched. Each is created once here and filled in onPrepareDialog every time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Track info dialog.
			case 2: {
				//	Use a custom View for the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);

				// The custom view is kept in trackInfoView so onPrepareDialog can fill its rows
				// and onSaveInstanceState can read its scroll position.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
								DialogInterface di,
								int which) {
								// Clearing the flag on OK and on cancel stops the dialog from
								// being reopened after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}

			// Progress shown while track info is fetched.
			case 3: {
				// Indeterminate, because the fetch gives no progress figures.
				final ProgressDialog progressDialog
					= new ProgressDialog(
					this);
				dialog = progressDialog;
				progressDialog.setMessage(
					getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							// Cancelling stops the fetch, forgets the item so it is not saved, and
							// removes the dialog from the managed set so it is not restored.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; setRingtone only passes the
	 * three types handled here, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		final int id;

		switch (soundType) {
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
				throw new IllegalArgumentException(
					"Invalid type: "
						+ String.valueOf(soundType));
		}

		return getString(id);
	}

	/**
	 * Request code 1, 2 or 3 selects ringtone, notification or alarm. With storage permission
	 * already granted the sound is set now and the pending request cleared; otherwise the code and
	 * track stay pending while permission is asked, either after an explanation dialog or
	 * directly, and onRequestPermissionsResult finishes the job.
	 */
	private void setSoundAfterPermission(
		int requestCode,
		int trackIndex) {
		// The request code tells us what kind of sound to set
		pendingRequestCode = requestCode;

		// The track position saved in lack of a better place.
		pendingTrackIndex = trackIndex;

		// Check for permission to write external storage
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED) {
			// Permission is available. Just set the ringtone.
			switch (requestCode) {
				// Code 3 with track 5, for example, calls setRingtone(5, TYPE_ALARM).
				case 1:
					setRingtone(
						trackIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(
						trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(
						trackIndex,
						RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear the pending request.
			pendingRequestCode = -1;
			// Clearing here means a later permission callback cannot set the same sound a second
			// time.
			pendingTrackIndex = -1;
		} else {
			// We don't have permission. Do we need to explain why we ask for it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain permission request and ask for it.
				showPermissionDialog(
					getString(
						R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which) {
							// The same listener serves both buttons, so the button id decides:
							// positive asks the system with the pending code as request code,
							// negative or anything else drops the request.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// user doesn't want to give us permission
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// user agreed, so ask for permission
									ActivityCompat.requestPermissions(
										Audio615359.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
							// user doesn't want to give us permission
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// Ask permission to set ringtone.
				ActivityCompat.requestPermissions(
					this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
	}

	/**
	 * Builds the share text "title (artist, album, year)" with empty parts left out, adds the uri
	 * for remote items, falls back to the bare uri when there is no title, and wraps the result in
	 * the listening_to string. Example: title "Song", empty artist, album "A", year "1999" gives
	 * "Song (A, 1999)".
	 */
	private String describeItem(AudioItem item) {
		String nowPlayingTitle = "";

		if (item != null) {
			String trackTitle =
				item.title;

			if (trackTitle != null
				&& trackTitle.length() > 0) {
				final String trackArtist = item.artist;
				final String trackAlbum = item.album;
				final String trackYear = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (trackArtist != null
					&& trackArtist.length() > 0) {
					hasArtist = true;
				}

				if (trackAlbum != null
					&& trackAlbum.length() > 0) {
					hasAlbum = true;
				}

				if (trackYear != null
					&& trackYear.length() > 0) {
					hasYear = true;
				}

				// The parentheses appear only when at least one of artist, album or year is
				// non-empty; commas are placed only between parts that exist.
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;

						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}

						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else {
						if (hasAlbum) {
							trackTitle += trackAlbum;

							if (hasYear) {
								trackTitle += ", " + trackYear;
							}
						} else if (hasYear) {
							trackTitle += trackYear;
						}
					}
					trackTitle += ")";
				}

				// A remote item's uri follows the title after one space, so shared text includes
				// where to listen.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

				nowPlayingTitle = trackTitle;
			} else {
				// Without a title only the uri is used, with no details; with neither, an empty
				// string is formatted into listening_to.
				if (item.uri != null
					&& item.uri.length() > 0) {
					nowPlayingTitle = item.uri;
				}
			}
		}

		// Every path passes through the listening_to format string, null items included.
		nowPlayingTitle = getString(
			R.string.listening_to,
			nowPlayingTitle);

		return nowPlayingTitle;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, treating a copy older
	 * than the given age as expired. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long expirationMillisecs) {
		// Queue load intent.
		final Intent intent = new Intent(
			"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.action.LOAD",
			null,
			this,
			Audio615359_PlaylistManager.class);
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
			"Audio615359_playlist.json");
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expirationMillisecs);
		// startService queues the work; nothing is returned here.
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	private void fillStreamInfo(AudioItem item, DownloadResult result) {
		// Fills the dialog fields for a stream: with a real result the title gains the current
		// song after a blank line and the statistics text is built; otherwise only the item title
		// is used and the statistics are empty.
		final String shoutcast;
		// The empty result is compared by identity, so only the shared DownloadResult.empty()
		// instance counts as no data.
		if (result != null
			&& result != DownloadResult.empty()) {
			final String newline
				= System.getProperty(
				"line.separator");

			if (result.getCurrentSong().length() > 0) {
				// Example: title "Radio" and current song "Tune" give "Radio", a blank line, then
				// "Tune".
				trackTitle = item.title
					+ newline + newline
					+ result.getCurrentSong();
			} else {
				trackTitle = item.title;
			}

			// Nonzero streamStatus reads as online. The statistics are joined one per line in the
			// order: status, listeners, peak, max, bitrate.
			shoutcast =
				getString(
					(result.streamStatus != 0)
						? R.string
						.metadata_status_online
						: R.string
						.metadata_status_offline) +
					newline +
					getString(
						R.string
							.metadata_current_listeners,
						result.currentListeners,
						result.uniqueListeners) +
					newline +
					getString(
						R.string
							.metadata_peak_listeners,
						result.peakListeners) +
					newline +
					getString(
						R.string
							.metadata_max_listeners,
						result.maxListeners) +
					newline +
					getString(
						R.string
							.metadata_bitrate,
						result.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		// Stream info has no artist, album or year, so these are cleared and onPrepareDialog hides
		// their rows.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Delivers fetched info. The in-flight state is cleared at once, then the dialog work is
	 * posted to the main-thread handler, so a caller on another thread never touches the views.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						// Dismiss the previous dialog if one was open
						removeDialog(3);

						// The progress dialog is removed first so the two dialogs never show
						// together.
						fillStreamInfo(item, result);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Showing dialog 2 runs onPrepareDialog, which copies the fields just
						// filled into the view.
						showDialog(2);

						isNewUri(item.uri);
					}
				});
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon in the inactive color, SHUFFLE keeps the current
	 * drawable and uses the active color, and any other mode falls back to the inactive look and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) findViewById(
			R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				// Only the tint changes here; the drawable stays as it was.
				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageButton.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, saves it, and
	 * shows the message when one is given. Menu items pass null, so they change the mode silently.
	 */
	private void setShuffleMode(
		Playlist.ShuffleMode shuffleMode,
		String msg) {
		Playlist pl;

		if (playlist != null) {
			playlist.shuffleMode
				= shuffleMode;
			// Turning shuffle on reorders the playlist right away instead of waiting for the next
			// track change.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			pl = audioService.getPlaylist();
		} else {
			pl = null;
		}

		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;

				// The service's playlist is shuffled only when its order differs from the one just
				// shuffled, so an instance shared with the activity is not shuffled twice.
				if (playlist != null) {
					doShuffle = !pl.hasSameOrder(playlist);
				}

				if (doShuffle) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stored as the enum name under PLAYLIST_MODE, which loadShuffleMode turns back into the
		// enum.
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor =
				settings.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode on this thread sees the
				// new value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, ALL_TRACKS the repeat icon in the active color; any other mode falls back to the
	 * inactive look.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(
			R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						ThemeUtils.getAttrColor(
							this,
							R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
						inactiveColor,
						PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist, updates the icon and stores
	 * the enum name under REPEAT_MODE, so the next launch starts in the same mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode
				= repeatMode;
		}
		updateRepeatIcon(repeatMode);

		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor =
				settings.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(
			this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The pause button shows only when something is playing and it is this playlist; while another
	 * playlist plays, this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isPlayingThis
			= playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache or with a null or empty name; otherwise checks that the file
	 * exists at the cache's path for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCache != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCache.getCachePath(fileName)).exists();
	}

	/**
	 * A null url is never new. Otherwise a url counts as new unless it equals lastBadUri.
	 */
	private boolean isNewUri(String url) {
		boolean urlIsNew = (url != null);
		if (urlIsNew) {
			// With lastBadUri null, any non-null url counts as new, because equals(null) is false.
			urlIsNew = !url.equals(lastBadUri);
		}
		return urlIsNew;
	}

	/**
	 * Used for the seek bar label; TimeFormatter produces the text.
	 */
	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Explains why write settings permission is needed and opens the system settings page for it.
	 *
	 * @param requestCode
	 * @param trackIndex
	 */
	private void requestSettingsPermission(
		int requestCode,
		int trackIndex) {
		// The request code tells us what sound type to set
		pendingRequestCode = requestCode;

		// The track position saved in lack of a better place.
		pendingTrackIndex = trackIndex;

		// Explain permission request and ask for it
		showPermissionDialog(
			getString(
				R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					DialogInterface dialog,
					int which) {
					// The settings screen cannot be opened without the user agreeing here;
					// negative, other buttons and cancel all drop the pending request.
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// user doesn't want to give us permission
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						// Opens the system page where the user can let this app write system
						// settings. It returns to onActivityResult with request code 50, which
						// resumes the pending sound request if the permission is now held.
						case DialogInterface.BUTTON_POSITIVE:
							// user wants to give us permission
							final Intent intent =
								new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(
								Uri.parse(
									"package:com.telnerix.lagureggaeskaoffline"));
							startActivityForResult(
								intent,
								50);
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
					// user doesn't want to give us permission
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the playing track when the service
	 * already plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist pl) {
		// Hands pl to the service. If the service already has a playlist, the playing position is
		// carried over when both describe the same playlist, and the service's playback state is
		// copied into pl before pl replaces it.
		if (audioService != null && pl != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.beginMerge();

				// When the service's playlist equals the activity's, the index work is skipped and
				// only the playback state is copied.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A service busy with a different playlist keeps it; pl is not handed over.
					if (!currentPlaylist.isSameAs(pl)) {
						return;
					}
					// The service's current index is trusted only if its item matches what the
					// service reports as playing; otherwise the playing item is looked up in pl,
					// first as an item, then by uri.
					int playingItemIndex = currentPlaylist.getCurrentIndex();

					if (playingItemIndex == -1
						|| !AudioItem.areSame(
						currentPlaylist.getItem(playingItemIndex),
						audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingItemIndex = pl.indexOf(currentItem);
							if (playingItemIndex == -1) {
								playingItemIndex = pl.indexOfUri(currentItem.uri);
							}
						} else {
							playingItemIndex = -1;
						}
					}

					// An index of -1 or one outside pl leaves pl's own current index unchanged.
					if (pl.isValidIndex(playingItemIndex)) {
						pl.setCurrentIndex(playingItemIndex);
					}
				}
				pl.playbackState =
					audioService.getPlaybackState();
			}

			// The service restarts from position 0 of whatever track it plays next.
			audioService.setPlaylist(pl);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored. The single Toast is made lazily and only its text
	 * changes afterwards.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the active color from the text color of the toolbar theme; any other
	 * value is used directly. The inactive color is then derived from the active one when the
	 * theme resolves.
	 */
	private void applyToolbarColors(int color) {
		// If the theme attribute does not resolve, activeColor keeps its previous value.
		if (color == -1) {
			final int theme = ThemeUtils.getAttrResourceId(
				this,
				R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(
					ThemeUtils.createThemedContext(
						this,
						theme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme the inactive color equals the active one.
		inactiveColor = activeColor;
		final int theme = ThemeUtils.getAttrResourceId(
			this,
			R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor
				= ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(
					this,
					theme),
				activeColor);
		}

		final ImageView play = (ImageView)
			findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView)
			findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)
			findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView)
			findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		final ImageView prev = (ImageView)
			findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView)
			findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(
				activeColor,
				PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color; updatePlayerIndicators tints them for
		// their actual modes.
		final ImageView shuffle = (ImageView)
			findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(
				inactiveColor,
				PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)
			findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for ringtones only, that the device has telephony.
	 * Each failure shows a long toast; success hands the item, audio folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int soundType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(
					trackIndex)) {
					item = playlist.getItem(
						trackIndex);
				}
				if (item != null) {
					// A live stream has no file to copy, so it cannot become a sound; the toast
					// names the requested type.
					if (item.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone needs it.
						if (!hasTelephony()
							&& soundType == RingtoneManager
							.TYPE_RINGTONE) {
							Toast.makeText(
								this,
								R.string
									.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							final Intent intent =
								new Intent(
									this,
									SetRingtoneService.class);
							intent.putExtra(
								"com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra(
								"com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER",
								playlist.audioFolder);
							intent.putExtra(
								"com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE",
								soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
						this,
						R.string
							.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(
					R.string
						.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Configure the total time.
	 *
	 * @param total Text describing the total time.
	 */
	private void setTotalTime(String total) {
		// Found lazily because the view comes from the inflated stub.
		if (totalTimeView == null) {
			totalTimeView = (TextView)
				findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * Has the audio service play the given track of this playlist.
	 *
	 * @param trackIndex The item index within a playlist.
	 */
	private void playTrack(int trackIndex) {
		// The selection changes even if the service is not bound, so the list can show the chosen
		// row.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter, so nothing plays before refreshRecycler has set one up
		// or when the index gives no item.
		final PlaylistAdapter adapter
			= (PlaylistAdapter)
			recyclerView.getAdapter();
		final AudioItem item
			= (adapter != null)
			? adapter
			.getItem(trackIndex)
			: null;
		// The service is given this playlist and a fresh start before the play intent names the
		// track by index.
		if (item != null) {
			// Have the service play the track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setContinuePlayback(false);
				final Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra(
					"com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX",
					trackIndex);
				startService(intent);
				// Forces setTrackTitle to look the view up again, which also lets updatePlaybackUi
				// replace the title.
				trackTitleView = null;

				// Without a connection the same play intent is used to bind; onServiceConnected
				// then refreshes the UI, so the refresh below is skipped.
				if (!serviceConnected) {
					// Service isn't bound so bind it.
					bindRequested = true;
					bindService(
						intent,
						audioConnection,
						BIND_AUTO_CREATE);
					return;
				}
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Configure the current time.
	 *
	 * @param current Text describing the current time.
	 */
	private void setCurrentTime(String current) {
		// Found lazily because the view comes from the inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView)
				findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Configure the title of the current selection.
	 *
	 * @param trackTitle
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view cannot be found, so the title survives until
		// the view exists.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView
				= (TextView)
				findViewById(
					R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(
				trackTitle);
		}
	}

	/**
	 * Gives the manager a fresh playlist shell with this screen's id and modes, then asks it to
	 * expand the resource arrays into tracks and save the result. PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops the animation started here.
	 */
	private void expandPlaylist() {
		// Queue playlist expansion
		final Intent intent = new Intent(
			"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio615359_PlaylistManager.class);

		// Unlike the direct build in onCreate, no resource arrays go into the expander; the
		// manager receives their ids in the intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio615359/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The shell must be registered before the intent is handled, because the manager expands
		// into its current playlist.
		Audio615359_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio615359_track_files);
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio615359_track_titles);
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio615359_track_descriptions);
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio615359_track_types);

		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
			"Audio615359_playlist.json");
		// Saving after expanding lets a later loadPlaylist find the file instead of expanding
		// again.
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist in afterwards, restores the scroll
	 * position, and, once the service is bound, runs any pending auto-play.
	 */
	private void refreshRecycler() {
		if (recyclerView == null) {
			return;
		}

		// The adapter gets this activity for its click, context menu and layout needs, plus the
		// row layout.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio615359);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Auto-play needs both the playlist and the service, so it waits here until both exist.
		if (playlist == null || audioService == null) {
			// Skip if no playlist specified or audio service isn't connected
			return;
		}

		if (autoPlayTrack >= 0) {
			final boolean isPlaying = playlist.isSameAs(
				audioService.getPlaylist());

			// && binds tighter than ||: play when the service is stopped, or when it is paused on
			// another playlist. Example: paused on this playlist, nothing starts, so resuming
			// stays the user's choice.
			if (audioService.isStopped()
				|| audioService.isPaused()
				   && !isPlaying) {
				playTrack(autoPlayTrack);
			}

			// Cleared even when nothing was started, so the intent's track is tried only once.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			// Checking for same playlist prevents an audio service from
			//	changing tracks when selected playlist is already playing.
			boolean isPlaying = playlist.isSameAs(
				audioService.getPlaylist());

			if (audioService.isStopped()
				|| audioService.isPaused()
				   && !isPlaying) {
				playTrack(0);
			}
		}
		// Reached by every path past the null check, so a pending play of track 0 never waits for
		// a later call.
		autoPlayPending = false;
	}

	/**
	 * Get shared preferences for this player.
	 *
	 * @return
	 */
	private SharedPreferences getPrefs() {
		// A named file, unlike getPreferences used for the scroll position, which is keyed by the
		// activity class.
		return getSharedPreferences(
			"com.telnerix.lagureggaeskaoffline.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * The saved setting comes first; the playlist, the service and finally OFF are used only when
	 * loadRepeatMode gives null, which happens only when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode
			=
			loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode =
					playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode =
						audioService.getRepeatMode();
				} else {
					repeatMode =
						Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved setting, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
			loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode =
					playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode =
					audioService.getShuffleMode();
			} else {
				shuffleMode =
					Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the stored enum name, defaulting to OFF; a stored name that matches no RepeatMode
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeatMode =
				Playlist.RepeatMode.valueOf(
					settings.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Reads the stored enum name, defaulting to SEQUENTIAL; an unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode =
				Playlist.ShuffleMode.valueOf(
					settings.getString(
						"PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls the list back to the saved position.
	 */
	private void restoreScrollPosition() {
		// Index 0, the top of the list, when nothing was saved yet.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the list scroll position together with the playlist's player state and current track.
	 */
	private void saveScrollPosition() {
		// Saves the first fully visible row, plus the playlist's playback state name and current
		// index when there is a playlist.
		if (layoutManager != null) {
			int listIndex
				= layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playbackState.name());
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is found lazily; the time label is reset even if the bar is missing.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)
				findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist isSameAs
	 * it; most playback UI and receiver updates are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The write-settings permission only needs checking from API 23 (M), where
	 * Settings.System.canWrite exists; older releases always report true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this)
			: true;
	}

	private boolean hasTelephony() {
		final TelephonyManager manager =
			(TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means a device
		// without a phone.
		return manager == null
			|| manager.getPhoneType()
			!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The blinker toggles currentTimeView through the runnable given to it at construction.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * True only in the MEDIA_MOUNTED state; read-only media and other states count as unavailable.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present its action view expands now; otherwise the request is stored in
	 * progressWhenReady and onCreateOptionsMenu runs it.
	 */
	private void startRefreshAnimation() {
		boolean progress;
		if (refreshItem != null) {
			refreshItem.expandActionView();
			progress = false;
		} else {
			progress = true;
		}
		progressWhenReady = progress;
	}

	/**
	 * Clearing the flag also cancels a request made before the menu existed.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	/**
	 * Brings seek bar, times, title and buttons in line with the service. When the service plays
	 * this playlist the bar is enabled and fed; otherwise everything resets to no track and the
	 * list is redrawn.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call, because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was not cached, nothing was set
					// yet, or it still reads no_track, so error text or broadcast text is not
					// overwritten.
					if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					final String current;
					if (position != -1) {
						seekBar.setProgress(position);
						current = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						current = "0:00";
					}
					setCurrentTime(current);
					final int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Restarts the once-a-second updater only while playing; a paused track keeps
					// a still bar.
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
							// Only drags by the user seek; progress set by code also fires this
							// callback and must not feed back into the service.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(formatTime(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Reached when no service is bound or it plays another playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registers this activity's playlist with the manager first, so the SAVE action writes this
	 * instance to the playlist file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
			"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.action.SAVE",
			null,
			this,
			Audio615359_PlaylistManager.class);
		intent.putExtra(
			"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.FILENAME",
			"Audio615359_playlist.json");

		// Make sure that the playlist manager has a copy of this
		//	playlist.
		Audio615359_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Redraws both indicators from the current settings, used after a playlist arrives or the
	 * service connects.
	 */
	private void updatePlayerIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Needs currentTimeView; the label is left visible whenever blinking stops.
	 */
	private void stopBlinking() {
		if (blinker != null
			&& currentTimeView != null) {
			blinker.stop();

			currentTimeView.setVisibility(
				View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the row position and its group id the action, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * An invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Offered only when the row has an item, because the info dialog needs one to
				// fetch.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
			R.string.Audio615359_activity_title);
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
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// 50 is the request code used when opening the write-settings page in
		// requestSettingsPermission.
		if (requestCode == 50) {
			// Check for permission to write system settings
			if (canWriteSettings()) {
				// Permission was granted. Was there a pending sound type to be set?
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Re-entering setSoundAfterPermission may still ask for storage permission
					// before the sound is actually set.
					setSoundAfterPermission(
						pendingRequestCode,
						pendingTrackIndex);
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
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons by view id; views without a matching id are
	 * ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play always hands this playlist to the service and starts at the playlist's current
			// index, or 0 when there is no playlist; without a bound service nothing happens.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra(
						"com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
						"com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE",
						0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this playlist plays, the service changes tracks; otherwise only the local
				// selection moves and the list is redrawn, with nothing played.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes and announces the new one with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (getRepeatMode()) {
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
			}
		}
	}

	/**
	 * Decodes the context menu choice: the item id is the row position and the group id the
	 * action. Any handled position returns true; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		if (position != -1) {
			final int groupId = item.getGroupId();
			// Group 6 is handled at the end: it records the item and shows progress dialog 3,
			// whose preparation starts the fetch.
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Without write-settings permission the settings page is requested
							// first and the same code and position are resumed from
							// onActivityResult.
							if (canWriteSettings()) {
								setSoundAfterPermission(1, position);
							} else {
								requestSettingsPermission(1, position);
							}
						}
						break;

					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundAfterPermission(2, position);
							} else {
								requestSettingsPermission(2, position);
							}
						}
						break;

					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundAfterPermission(3, position);
							} else {
								requestSettingsPermission(3, position);
							}
						}
						break;

					// Shares the item's description as plain text through the system chooser path
					// for ACTION_SEND.
					case 4:
						if (shareEnabled) {
							Intent intent = null;

							if (playlist != null) {
								final AudioItem audioItem =
									playlist.getItem(
										position);
								if (audioItem != null) {
									// describeItem always runs its result through listening_to;
									// the app name is used only if that text comes out empty.
									String subject = describeItem(audioItem);
									if (subject.length() == 0) {
										subject = getString(
											R.string
												.listening_to,
											AppBranding.getAppName(this, brandingId));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, subject);
								} else {
									Toast.makeText(
										this,
										R.string
											.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					default:
						switch (groupId) {
							// Group 11 downloads the item and then plays it: the play intent to
							// AudioService is wrapped in a PendingIntent that the cache fires when
							// the download finishes.
							case 11:
								// Download the item and play it when done.
								if (playlist != null) {
									final AudioItem audioItem =
										playlist.getItem(
											position);
									if (audioItem != null
										&& audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
										// A fresh request code keeps this PendingIntent from
										// matching and replacing one made for another download.
										final int requestCode =
											IdGenerator.nextId();
										final Playlist currentPlaylist
											= playlist;
										final String title = audioItem.title;
										// Besides the track index the intent carries the playlist
										// id, the manager's action prefix, the title when present,
										// and a PendingIntent that reloads the playlist file.
										final Intent playIntent = new Intent(
											"com.telnerix.lagureggaeskaoffline.audio.action.PLAY",
											null,
											this,
											AudioService.class);
										playIntent.putExtra(
											"com.telnerix.lagureggaeskaoffline.extra.TRACK_INDEX",
											position);
										playIntent.putExtra(
											"com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE",
											0);
										if (currentPlaylist != null) {
											playIntent.putExtra(
												"com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID",
												currentPlaylist.id);
										}
										playIntent.putExtra(
											"com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_MANAGER_PREFIX",
											Audio615359_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra(
												"com.telnerix.lagureggaeskaoffline.extra.TITLE",
												title);
										}
										final Intent loadIntent
											= Audio615359_PlaylistManager.createLoadIntent(
											this,
											"Audio615359_playlist.json");
										playIntent.putExtra(
											"com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(
												this,
												IdGenerator.nextId(),
												loadIntent,
												0));
										final PendingIntent completeIntent =
											PendingIntent.getService(
												this,
												requestCode,
												playIntent,
												0);
										if (completeIntent != null) {
											// With a bound cache the download goes through it
											// directly; otherwise the cache service is started
											// with a DOWNLOAD intent carrying the same completion
											// intent.
											if (audioCache != null) {
												audioCache.download(
													audioItem.uri,
													false,
													true,
													completeIntent);
											} else {
												final Intent intent = new Intent(
													"com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
												intent.putExtra(
													"com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
													audioItem.uri);
												intent.putExtra(
													"com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY",
													true);
												intent.putExtra(
													"com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY_INTENT",
													completeIntent);
												startService(intent);
											}
											getEventName();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText(
												this,
												R.string
													.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										}
									}
								}
								break;

							// Group 12 downloads without playing; live streams and items that
							// cannot be downloaded are skipped silently.
							case 12:
								// Download the item without playing it.
								if (playlist != null) {
									final AudioItem audioItem =
										playlist.getItem(
											position);
									if (audioItem != null
										&& audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
										if (audioCache == null) {
											final Intent intent =
												new Intent(
													"com.telnerix.lagureggaeskaoffline.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
											intent.putExtra(
												"com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
												audioItem.uri);
											intent.putExtra(
												"com.telnerix.lagureggaeskaoffline.extra.AUTOPLAY",
												false);
											startService(
												intent);
										} else {
											audioCache.downloadItem(
												audioItem.uri);
										}
									}
								}
								break;

							// Group 13 cancels a download; it needs the bound cache, with no
							// intent fallback.
							case 13:
								if (playlist != null
									&& audioCache != null) {
									final AudioItem audioItem =
										playlist.getItem(
											position);
									if (audioItem != null) {
										audioCache.cancelDownload(
											audioItem.uri);
									}
								}
								break;

							// Groups 14 and 15 both simply play the row.
							case 14:
							case 15:
								playTrack(position);
								getEventName();
								getActivityTitleForAnalytics();
								break;

							// Groups 16 and 17 pause or stop, but only when the row is the current
							// track of the playlist the service plays.
							case 16:
								if (audioService != null
									&& playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
									audioService.resumePosition = 0;
									audioService.setContinuePlayback(false);
									startService(
										new Intent(
											audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()));
								}
								break;

							case 17:
								if (audioService != null
									&& playlist != null
									&& playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
									audioService.resumePosition = 0;
									audioService.setContinuePlayback(false);
									startService(
										new Intent(
											audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
								}
								break;

							// Group 18 rewinds: the current track of the playing playlist seeks to
							// 0 and has its cached position reset; any other row only has its
							// cached position reset.
							case 18:
								// Rewind the item to its start.
								if (audioService != null
									&& playlist != null) {
									boolean changed = false;
									if (playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(position)) {
										audioService.resumePosition = 0;
										audioService.setContinuePlayback(false);
										audioService.seekTo(0);
										if (audioCache != null) {
											audioCache.setPlaybackPosition(
												playlist.getItemUri(position),
												0);
										}
										changed = true;
									} else if (audioCache != null) {
										audioCache.setPlaybackPosition(
											playlist.getItemUri(position),
											0);
										changed = true;
									}

									// The list is redrawn only when a position actually changed.
									if (changed) {
										final RecyclerView.Adapter adapter =
											recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;

							// Group 19 deletes the cached copy, through the bound cache or with a
							// DELETE intent to the cache service.
							case 19:
								if (playlist != null) {
									final AudioItem audioItem =
										playlist.getItem(
											position);
									if (audioItem != null) {
										if (audioCache == null) {
											final Intent intent = new Intent(
												"com.telnerix.lagureggaeskaoffline.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
											intent.putExtra(
												"com.telnerix.lagureggaeskaoffline.extra.FROM_URI",
												audioItem.uri);
											startService(intent);
										} else {
											audioCache.deleteItem(audioItem.uri);
										}
									}
								}
								break;

							default:
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else if (playlist != null) {
				final AudioItem audioItem =
					playlist.getItem(
						position);

				if (audioItem != null) {
					// onPrepareDialog reads pendingItem to decide what to fetch, so it must be set
					// before showDialog.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Keeps the share action always shown with its icon when sharing is enabled, and keeps the
	 * refresh item only on the expandable path, starting an animation that was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		// Create the menu from the xml resource
		inflater.inflate(
			R.menu
				.audio_list_options_menu,
			menu);

		if (shareMenuEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(
						R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is set only here, which is why startRefreshAnimation defers until the menu
		// exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
			inflater,
			menu,
			false);
	}

	/**
	 * Loads the content ad again into the same container once ads are allowed.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(
			this,
			(LinearLayout) findViewById(
				R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch; unbinding already happened in onStop, so the service reference
	 * is simply dropped.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; items not marked handled fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This item only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Saves the scroll position before expanding, so the list returns to the same row
			// after the new playlist arrives.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// The three repeat entries need a playlist and change the mode without a toast.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);

					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);

					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);

					handled = true;
				}
				break;
			}

			case R.id.share: {
				// Get currently playing item description
				String subject = "";
				// Share text prefers the service's now-playing text, skipping it when it reads
				// no_track; a remote item's uri is appended.
				if (audioService != null
					&& audioService.hasCurrentTrack()) {
					final String nowPlayingTitle =
						audioService.getNowPlayingText();
					if (nowPlayingTitle != null
						&& nowPlayingTitle.length() > 0
						&& !nowPlayingTitle.equals(
						getString(R.string.no_track))) {
						subject = getString(
							R.string.listening_to,
							nowPlayingTitle);
					}

					//	In case the playing item is a URL, use it.
					final AudioItem audioItem =
						audioService.getCurrentItem();
					if (audioItem != null
						&& audioItem.isRemote()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += audioItem.uri;
					}
				} else {
					// With nothing playing, the selected item of this playlist is described
					// instead.
					if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
						subject = describeItem(playlist.getCurrentItem());
					}
				}

				// The app name is the last fallback, so the shared text is never empty.
				if (subject.length() == 0) {
					// If nothing is playing or selected then
					//	just put up the name of the app.
					subject = getString(
						R.string.listening_to,
						AppBranding.getAppName(this, brandingId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);

				handled = true;
				break;
			}

			// The shuffle entries leave handled false, so the superclass also receives these
			// items.
			case R.id.shuffle_mode_off: {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}

				handled = true;
				break;
			}
		}

		// Returns true for handled items, otherwise the superclass's answer.
		return handled
			? handled
			: super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause so restoreScrollPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * For dialog 3 starts the matching fetch for pendingItem; for dialog 2 copies the track fields
	 * into the dialog rows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					// Live streams fetch metadata over the network unless their uri equals
					// lastBadUri, in which case dialog 2 opens at once with empty stream info.
					if (audioItem.type.isLiveStream()) {
						// Make sure I don't already have a request pending and then make a request
						if (isNewUri(audioItem.uri)) {
							// Save item to ignore duplicate requests
							pendingItem = audioItem;

							// The callback gets the item so the result can be matched to it.
							final MetadataFetchTask task = new MetadataFetchTask(
								new AudioItemDownloadCallback(this, audioItem));
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
							return;
						}
						showTrackInfo(audioItem, DownloadResult.empty());
						return;
					}

					// Save item to ignore duplicate requests
					pendingItem = audioItem;

					// Files and assets read tag metadata through one callback type.
					final MetadataCallback fileCallback = new AudioItemMetadataCallback(this, audioItem);

					// An asset is opened through the AssetManager, prefixed by the playlist's
					// audio folder when it is non-empty. Example: folder "music" and uri "a.mp3"
					// give "music/a.mp3"; an empty folder gives "a.mp3".
					if (audioItem.isAsset()) {
						final FileMetadataTask assetInfoTask = new FileMetadataTask(fileCallback);
						infoTask = assetInfoTask;
						try {
							final String assetFileName = audioItem.uri;
							final String assetFolder = playlist != null ? playlist.audioFolder : null;
							final String assetPath = assetFolder != null && !"".equals(assetFolder)
								? assetFolder + "/" + assetFileName
								: assetFileName;

							assetInfoTask.execute(
								new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						} catch (IOException ex) {
							ex.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new AudioItemInfoRunnable(this, audioItem));
							}
							return;
						}
					}

					// Any other item is read by its uri string.
					final FileMetadataTask task = new FileMetadataTask(fileCallback);
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				} else {
					// Dismiss the dialog if I have no item to fill it with
					if (handler != null) {
						// With no item to describe, a posted runnable deals with the progress
						// dialog on the main thread.
						handler.post(new TrackInfoFailureRunnable(this));
					}
				}
			}
			break;

			case 2:
				// Fills the dialog only while it is meant to show and its view exists; the title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
					if (textView != null) {
						textView.setText(
							(trackTitle != null
								&& trackTitle.length() > 0)
								? trackTitle
								: getString(
								R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(
						R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each row, artist here and then album, year, stream statistics and
					// description, shows heading, divider and text only when its value is
					// non-empty, and hides all three otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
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

					heading = trackInfoView.findViewById(
						R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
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
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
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

					heading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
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

					heading = trackInfoView.findViewById(
						R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after layout, when the restored
								// offset can be reached.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(
												0,
												trackInfoScrollY);
										}
									});
							}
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
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				final MenuItem item = submenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id
						.shuffle_mode_off
						: R.id
						.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final int id;
				// default falls through to OFF, so an unknown mode checks the off entry.
				switch (repeatMode) {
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

				final MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] results) {
		// Codes 1, 2 and 3 are the request codes setSoundAfterPermission uses for ringtone,
		// notification and alarm.
		switch (requestCode) {
			case 1: {
				// If the grant results are empty then permission was interrupted. Otherwise check it.
				if (results.length > 0) {
					// Empty results mean the request was interrupted, and nothing is set.
					if (results[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(
							pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
					}
				}
			}
			break;

			case 2: {
				// If the grant results are empty then permission was interrupted. Otherwise check it.
				if (results.length > 0) {
					if (results[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(
							pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					}
				}
			}
			break;

			case 3: {
				// If the grant results are empty then permission was interrupted. Otherwise check it.
				if (results.length > 0) {
					if (results[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(
							pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
					}
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					results);
				break;
		}

		// Clear pending data.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After returning to an expandable playlist, ads resume and the playlist is refreshed: an
	 * EXPANDED status expands again, a SAVED one reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resumeAds();

			final PlaylistStatus status
				= Audio615359_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Make sure the current playlist is up to date.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(
			savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys onCreate reads back, so the track info dialog, refresh state and title
	 * survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a fetch is pending, so a restored bundle reopens the fetch only when
		// needed.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(
				"GettingTrackInfo",
				pendingItem);
		}
		savedInstanceState.putString(
			"LastBad7Html",
			lastBadUri);
		savedInstanceState.putBoolean(
			"ShowingTrackInfo",
			showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise the key is absent and
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(
				R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(
					"TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		savedInstanceState.putString(
			"TrackInfoTitle",
			trackTitle);
		savedInstanceState.putString(
			"TrackInfoAlbum",
			trackAlbum);
		savedInstanceState.putString(
			"TrackInfoArtist",
			trackArtist);
		savedInstanceState.putString(
			"TrackInfoYear",
			trackYear);
		savedInstanceState.putString(
			"TrackInfoShoutcast",
			trackShoutcast);
		savedInstanceState.putString(
			"TrackInfoDescription",
			trackDescription);

		savedInstanceState.putBoolean(
			"StartProgressWhenActionReady",
			progressWhenReady);
		savedInstanceState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable);

		savedInstanceState.putString(
			"StatusText",
			statusText);
	}

	/**
	 * Binds the audio and cache services, registers the three local receivers, and shows the
	 * disconnected state until onServiceConnected updates it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to our service.
		if (!serviceConnected && !bindRequested) {
			// bindRequested is set before binding so a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;
			final Intent intent = new Intent(
				"com.telnerix.lagureggaeskaoffline.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE",
				0);

			bindService(
				intent,
				audioConnection,
				BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// The return value decides whether onStop has a binding to undo.
			cacheBound = bindService(
				new Intent(this, AudioCacheService.class),
				cacheConnection,
				BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
		// inside this app's process.
		if (audioServiceReceiver == null) {
			// Receive audio notifications
			final IntentFilter intentFilter =
				new IntentFilter(
					"com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Receive notifications from ringtone service.
			final IntentFilter intentFilter =
				new IntentFilter(
					"com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Receive notifications from playlist service.
			final IntentFilter intentFilter =
				new IntentFilter(
					"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver,
					intentFilter);
			}
		}

		// Runs before any connection exists, so the controls start disabled with no track.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping while the manager is saving avoids queuing a second save of the same file.
		if (playlistExpandable
			&& !Audio615359_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (audioCacheRefreshTask != null) {
			audioCacheRefreshTask.cancel(true);
			audioCacheRefreshTask = null;
		}

		// unbindService is called only when a bind was made, because unbinding a connection that
		// was never bound throws IllegalArgumentException.
		if (bindRequested) {
			unbindService(audioConnection);

			serviceConnected = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCache = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The next start looks these views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A vibrant color of -1 means none and leaves the controls background alone; the accent color
	 * goes to applyToolbarColors, where -1 again selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
		if (vibrantColor != -1) {
			swatchColor = vibrantColor;
			LinearLayout layout = findViewById(
				R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * audio_main must contain the stub, recycler and ad container that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the activity's,
	 * takes the saved modes and is synced to the service; a missing saved playlist triggers
	 * expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String status = intent.getAction();
			if ("com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(status)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the previous one.
				final boolean playlistChanged = (audioService != null)
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio615359_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					// Use settings instead of what is stored in the playlist
					playlist.repeatMode = repeatMode;
					// The saved settings override the modes stored in the loaded file.
					playlist.shuffleMode = shuffleMode;

					// After syncing, the list shows the new items, and savePlaylist stores them
					// again through the manager.
					syncServicePlaylist(playlist);
					refreshRecycler();
					updatePlayerIndicators();
					savePlaylist();

					if (playlistChanged) {
						// Use the activity playlist as the seed
						audioService.setPlaylist(
							playlist);
						audioService.resumePosition = 0;
					}

					// Refreshes the controls and restarts blinking when the service is paused on
					// this playlist.
					updatePlaybackUi();

					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getPlaybackState()
						== AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(status)) {
				// No saved copy could be used, so the tracks are built again from the resources.
				expandPlaylist();
			} else if ("com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(status)) {
				// Same as the loaded case, but without saving or blinking, and the animation stops
				// once expansion is done.
				final boolean playlistChanged
					= (audioService != null)
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode =
					getRepeatMode();
				final Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				final Playlist pl = Audio615359_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;

					// Use settings instead of what is stored in the playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshRecycler();
					updatePlayerIndicators();

					if (playlistChanged) {
						// Use the activity playlist as the seed
						audioService.setPlaylist(
							playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(status)
				&& "com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.ERROR"
				.equals(status)) {
				// The status name in the extra is turned back into a PlaylistStatus; valueOf
				// throws IllegalArgumentException for an unknown name.
				final String errorCodeStr =
					intent.getStringExtra(
						"com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.STATUS");
				if (errorCodeStr != null) {
					final PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(errorCodeStr);
					switch (playlistStatus) {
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
	 * A broadcast receiver gets stuff from the audio service and uses
	 * it to update the audio player UI.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		/**
		 * Updates the controls from the audio service's broadcasts, but only while the service
		 * plays this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so this screen never shows that
			// playlist's progress.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.telnerix.lagureggaeskaoffline.broadcast.STATE_CHANGED"
				.equals(action)) {
				// Configure the UI with the current state.
				final String playbackStateName
					= intent.getStringExtra(
					"com.telnerix.lagureggaeskaoffline.extra.STATE");
				intent.getIntExtra(
					"com.telnerix.lagureggaeskaoffline.extra.PLAYER_TYPE",
					0);

				// The state extra is turned into a PlaybackState with valueOf; a missing extra
				// throws NullPointerException and an unknown name IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(
								audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// Stopping resets the bar and buttons and blanks the title unless it already
					// reads no_track.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// When stopping playback blank out the track name.
						if (statusText != null
							&& !statusText.equals(
							getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					// Playing runs the full UI refresh, which also restarts the once-a-second
					// updater.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused keeps the position and starts blinking the current time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after every state change so row icons follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.telnerix.lagureggaeskaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Move the position indicator.
				if (seekBar != null) {
					// The position comes from the broadcast, defaulting to 0 when absent.
					final int position = intent.getIntExtra(
						"com.telnerix.lagureggaeskaoffline.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(position);
					setCurrentTime(
						formatTime(position));
				}
			} else if (
				"com.telnerix.lagureggaeskaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Display the description of the file being streamed.
				String text = intent.getStringExtra(
					"com.telnerix.lagureggaeskaoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track, so a stale name does not reappear after
				// stopping.
				if (text == null
					|| text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService
						.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(
						getString(
							R.string
								.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.telnerix.lagureggaeskaoffline.broadcast.TRACK_CHANGED".equals(action)
				&& "com.telnerix.lagureggaeskaoffline.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a broadcast without a message leaves it
				// unchanged.
				final String errorMessage = intent.getStringExtra(
					"com.telnerix.lagureggaeskaoffline.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playback state.
	 */
	final class CacheSyncTask
		extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reads the playlist, service and
		 * cache through it.
		 */
		Audio615359 activity;

		/**
		 * @param params Unused.
		 * @return True if any cache state changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread. Without a bound cache or a playlist it reports no
			// change.
			final Playlist currentPlaylist = activity.playlist;
			boolean hasContent = false;

			if (currentPlaylist != null && activity.audioCache != null) {
				final boolean cacheEnabled = CachePolicy.isCacheEnabled();
				final boolean storageReady = CachePolicy.isStorageReady();

				// With the service bound, playback states are also set for the playing item;
				// without it only the cached flags are reconciled.
				if (activity.audioService != null) {
					final boolean isPlaying
						= activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// When another playlist is playing, nowPlaying is the empty item, so no row
					// counts as playing.
					final AudioItem nowPlaying = isPlaying
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					final int itemCount
						= activity.playlist.getCount();
					hasContent = false;
					for (
						int itemIndex = 0;
						itemIndex < itemCount
							&& !isCancelled();
						itemIndex++) {
						final AudioItem audioItem =
							activity.playlist.getItem(
								itemIndex);
						if (audioItem == null) {
							continue;
						}

						final String uri =
							audioItem.uri;
						final boolean isNowPlayingItem =
							audioItem.isSameAs(nowPlaying);

						// Items the cache does not know are skipped for the cache checks but can
						// still get a playing state below.
						if (activity.audioCache.hasItem(uri)) {
							final CacheItem cacheItem =
								activity.audioCache.getItem(uri);
							// A row flagged cached loses the flag when caching is disabled or its
							// file is missing.
							if (cacheItem.cached) {
								if (!(cacheEnabled
									&& activity.isCachedFilePresent(
									cacheItem.fileName))) {
									activity.audioCache.setItemFlag(
										uri,
										false);
									hasContent = true;
								}
							} else if (cacheItem.state
								== CacheItem.CacheState
								.DOWNLOADED) {
								// A DOWNLOADED row not yet flagged gets the flag if its file
								// exists; otherwise its state goes back to NONE.
								if (cacheEnabled
									&& activity.isCachedFilePresent(
									cacheItem.fileName)) {
									activity.audioCache.setItemFlag(
										uri,
										true);
								} else {
									activity.audioCache.setItemStatus(
										uri,
										CacheItem.CacheState.NONE);
								}

								hasContent = true;
							}

							final CacheItem.CacheState cacheState =
								cacheItem.state;
							// QUEUED rows start downloading once storage is ready, if they are
							// downloadable and not live streams; rows left PLAYING or STREAMING
							// that are no longer the playing item become STOPPED.
							if (storageReady
								&& cacheState
								== CacheItem.CacheState
								.QUEUED) {
								// If queuing downloads then queue the download.
								if (audioItem.isDownloadable()
									&& !audioItem.type
									.isLiveStream()) {
									activity.audioCache.downloadItem(
										audioItem.uri);
								}
							} else if ((
								cacheState
									== CacheItem.CacheState
									.PLAYING
									||
									cacheState
										== CacheItem.CacheState
										.STREAMING)
								&& (!isPlaying || !isNowPlayingItem)) {
								// If item was playing it isn't
								//	necessarily now.
								activity.audioCache.setItemStatus(
									uri,
									CacheItem.CacheState.STOPPED);
								hasContent = true;
							}
						}

						// The playing item is marked STREAMING or PLAYING while playing, and
						// PAUSED while paused.
						if (isPlaying
							&& isNowPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCache.setItemStatus(
										uri,
										CacheItem.CacheState
											.STREAMING);
								} else {
									activity.audioCache.setItemStatus(
										uri,
										CacheItem.CacheState
											.PLAYING);
								}
								hasContent = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCache.setItemStatus(
									uri,
									CacheItem.CacheState.PAUSED);
								hasContent = true;
							}
						}
					}
				} else {
					// Without a service only the cached flag and file presence are compared; a row
					// counts as changed only when its flag or state is actually written.
					final int itemCount
						= activity.playlist.getCount();
					hasContent = false;
					for (
						int itemIndex = 0;
						itemIndex < itemCount
							&& !isCancelled();
						itemIndex++) {
						final AudioItem audioItem =
							activity.playlist.getItem(
								itemIndex);
						if (audioItem == null) {
							continue;
						}

						final String uri =
							audioItem.uri;

						if (activity.audioCache.hasItem(uri)) {
							final CacheItem cacheItem =
								activity.audioCache.getItem(uri);
							// A cached row whose file is present and caching enabled needs
							// nothing, so the loop moves on.
							if (cacheItem.cached) {
								if (cacheEnabled
									&& activity.isCachedFilePresent(
									cacheItem.fileName)) {
									continue;
								}
								activity.audioCache.setItemFlag(
									uri,
									false);
							} else {
								// Rows that are neither flagged nor DOWNLOADED need no change.
								if (cacheItem.state
									!= CacheItem.CacheState
									.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled
									&& activity.isCachedFilePresent(
									cacheItem.fileName)) {
									activity.audioCache.setItemFlag(
										uri,
										true);
								} else {
									activity.audioCache.setItemStatus(
										uri,
										CacheItem.CacheState.NONE);
								}
							}
							hasContent = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCache;
			}

			return hasContent;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Refreshes the list if any cache state changed.
		 *
		 * @param result Value returned by doInBackground.
		 */
		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and at least one state
			// changed.
			final Boolean booleanResult = (Boolean) result;
			if (!isCancelled()
				&& booleanResult
				&& activity.recyclerView != null) {
				final RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
