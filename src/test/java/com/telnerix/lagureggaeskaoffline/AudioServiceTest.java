/*
 * Tests AudioService under Robolectric's media player shadow, where every source lasts 1000 ms and
 * the broken stream reports an error 100 ms in. A receiver turns each player broadcast into its
 * name plus, when present, its STATE, NOW_PLAYING_TEXT or ERROR_MESSAGE extra, and events() hands
 * them over in arrival order. The tests cover a track's end under each repeat mode, how a track
 * that can't be opened is reported, and how a play request for a list that isn't loaded waits for
 * it.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.telnerix.lagureggaeskaoffline.";
    /**
     * The provider below schedules an error for this source, so it fails without any network
     * traffic.
     */
    private static final String BROKEN_STREAM = "http://127.0.0.1:9/broken";

    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source lasts 1 s; the broken stream fails 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(DataSource.toDataSource(BROKEN_STREAM))) {
                // Error what=1 (MEDIA_ERROR_UNKNOWN) with extra -1004 (MEDIA_ERROR_IO), fired 100
                // ms into playback.
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            return info;
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Index 3 names an asset the test expects not to be found and index 4 is the broken
        // stream; the other three are bundled files.
        playlist = new Playlist(Arrays.asList(
                new AudioItem("track1.wav", "One", null, AudioItem.Type.ASSET),
                new AudioItem("track2.wav", "Two", null, AudioItem.Type.ASSET),
                new AudioItem("track3.wav", "Three", null, AudioItem.Type.ASSET),
                new AudioItem("missing.wav", "Gone", null, AudioItem.Type.ASSET),
                new AudioItem(BROKEN_STREAM, "Radio", null, AudioItem.Type.STREAM)));
        playlist.id = "Audio615358/playlist_0";
        playlist.audioFolder = "Audio615358/playlist_0";
        playlist.ownerClassName = P + "Audio615358";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring((P + "broadcast.").length());
                // Takes the first of STATE, NOW_PLAYING_TEXT, then ERROR_MESSAGE the intent
                // carries; when none is present get returns null and only the name is recorded.
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(
                        intent.hasExtra(P + "extra.STATE") ? P + "extra.STATE"
                        : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? P + "extra.NOW_PLAYING_TEXT"
                        : P + "extra.ERROR_MESSAGE");
                events.add(value == null ? name : name + ":" + value);
            }
        }, filter);
    }

    /**
     * Delivers a command straight to onStartCommand, adding TRACK_INDEX only for a non-negative
     * index, then idles so its broadcasts arrive.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Broadcasts since the last call. */
    private List<String> events() {
        // Copying before clearing keeps the returned list fixed while later broadcasts arrive.
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    /**
     * Plays the second of two tracks for its full 1000 ms: OFF stops, ONE_TRACK plays Two again
     * and ALL_TRACKS wraps to One.
     */
    @Test
    public void endOfTrackFollowsRepeatMode() {
        // two bundled tracks; each round plays the last one to its end
        playlist = new Playlist(Arrays.asList(
                new AudioItem("track1.wav", "One", null, AudioItem.Type.ASSET),
                new AudioItem("track2.wav", "Two", null, AudioItem.Type.ASSET)));
        playlist.audioFolder = "Audio615358/playlist_0";
        service.setPlaylist(playlist);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        String[] after = {"Stopped", "Two", "One"};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 1);
            // Idles through exactly the 1000 ms source length so the completion fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(after[i], service.isStopped() ? "Stopped" : service.getNowPlayingText());
            // Stops between rounds so each mode starts from the same state.
            send(service.getStopAction(), -1);
        }
    }

    /**
     * Asset 3 can't be opened: the track changes and its text shows, then playback stops with "No
     * track" and a "Could not find the file" error, in that order; the broken stream does start,
     * then stops after its 100 ms error with the same message.
     */
    @Test
    public void trackThatCannotBeOpenedIsReported() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Gone", "STATE_CHANGED:Stopped",
                "NOW_PLAYING_TEXT_CHANGED:No track", "ERROR:Could not find the file"), events());

        send(service.getPlayAction(), 4);
        assertTrue(service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isStopped());
        assertTrue(events().contains("ERROR:Could not find the file"));
    }

    @Test
    public void playRequestForAnotherListWaitsForItsLoad() {
        // Names the manager by class so the test only sees that it was started, not run.
        Intent load = new Intent().setClassName(service, P + "Audio615358_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0)), 0, 1);
        // Instead of playing, the service starts the load intent it was given and stays stopped.
        assertEquals(P + "Audio615358_PlaylistManager",
                shadowOf(service.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isStopped());

        // Handing over the loaded list lets the waiting request play index 2, "Three".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Three", service.getNowPlayingText());
    }
}
