package com.telnerix.lagureggaeskaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist with a MediaPlayer: bundled assets (in the playlist's
 * audio folder), local files and network URLs. Screens bind to it (action START), send it the
 * play, pause, stop, previous and next actions, and hear of every change through local
 * broadcasts. While a track plays it is in the foreground with a notification that reopens the
 * screen owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The state is mirrored into the playlist and sent in every STATE_CHANGED broadcast.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.telnerix.lagureggaeskaoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' static notifications reach. */
    private static volatile AudioService instance;

    /** Where the next track that gets prepared starts, in ms; used once. */
    public int resumePosition;
    /** When set, a playlist handed over while stopped is played on from its current track. */
    private boolean continuePlayback;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private int playerType;
    /** A play request (PLAYLIST_ID) that waits for its playlist to be loaded from its file. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A PLAYER_TYPE in the binding intent replaces the stored one; it is echoed in
        // STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service after a kill.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // This applies only when the id differs from the current list. The same id, or no load
            // intent, plays from the current list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is asked for (a track that finished downloading): have its manager
                // load it; onPlaylistLoaded then plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that a late delivery of that list starts nothing.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is honoured only while playing. During Preparing it is ignored and the track
            // starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))) {
            if (ACTION_PREVIOUS.equals(action)) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            // This starts the new current track afresh, even when the list stays on the same item.
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /** Hands a playlist from a manager's worker thread to the running service's main thread. */
    private static void deliver(final Playlist loaded) {
        // Read once, as onDestroy may clear instance meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a non-empty list that answers the pending request is taken. An empty
                    // answer leaves the request pending.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.getCount() > 0) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays the track at index (the list's current track when index is -1). The track already in
     * the player goes on, or resumes when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // A list with no current index (negative) starts at its first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Stored before the same-track test, so the list points at the chosen track in both
        // branches.
        playlist.setCurrentIndex(index);
        // While Preparing, hasCurrentTrack() is false, so the same track is started anew. When it
        // is already playing, it just goes on.
        if (hasCurrentTrack() && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(item);
        }
    }

    /** Starts the playlist's current track, or stops when the list has none. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null) {
            startTrack(item);
        } else {
            stop();
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing also clears currentItem, so the new item is set after it.
        releasePlayer();
        currentItem = item;
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0
                ? item.title : getString(R.string.track_has_no_title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // For example, audio folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                // compressed asset cannot be opened through openFd and ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource has returned,
                    // so it is closed at once.
                    fd.close();
                }
            } else {
                // a local file path or a network URL
                player.setDataSource(item.uri);
            }
            // Preparing is not Playing, so the service leaves the foreground but keeps the
            // notification until onPrepared.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The position is used only once. The seek result comes back through onSeekComplete as
        // POSITION_CHANGED.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the list moves on by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // COMPLETED lets the list apply its modes. If it ends with no current item,
            // playCurrent stops.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        // The STATE_CHANGED for Stopped goes out before the error broadcast.
        stop();
        sendError(getString(R.string.error_could_not_find_file));
    }

    /** Stops playback; the service ends once no screen is bound to it. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // A screen holding the same list reads the state from it.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Each change to Playing reposts the notification, which refreshes its title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // The owning screen reads these launch extras in onCreate.
            builder.setContentText(playlist.title);
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT lets each notification's extras replace the
            // earlier ones, so the track index stays current.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void sendError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, or LocalBroadcastManager does not match
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a list; with continuePlayback set, a stopped service plays on from its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (continuePlayback && playlist != null && state == PlaybackState.Stopped) {
            // Cleared before play, so a later handover of a list does not start playback again.
            continuePlayback = false;
            play(-1);
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared in the player (playing or paused), so position and duration are known. */
    public boolean hasCurrentTrack() {
        // Preparing is left out, because position and duration are not known before onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The track in the player; null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            player.seekTo(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
