/*
 * Runs every test once for each of the five screens' playlist managers, loading each class as
 * screen + "_PlaylistManager" and driving its onHandleIntent through reflection. Requests are
 * action intents under the screen's own PlaylistManager prefix with extras under a common one; the
 * test collects the broadcasts a manager sends and reads the STATUS it stores in a preference file
 * named after the prefix. The managers' static playlist slot differs in name, so sharedPlaylist
 * finds it by method name. The cases cover expanding resource arrays, saving, loading back,
 * missing or stale files and cancellation.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The five playlist managers behave alike: one parameterized test runs each through its jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The name pattern makes each run report its screen, e.g. [Audio615360].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {"Audio615358", "Audio615359", "Audio615360", "Audio615361", "Audio615362"}) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private static final String EXTRA = "com.telnerix.lagureggaeskaoffline.PlaylistManager.extra.";

    private final String screen;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For Audio615358 an action becomes
        // com.telnerix.lagureggaeskaoffline.Audio615358.PlaylistManager.action.LOAD; the trailing
        // dot is dropped for the preference name.
        this.prefix = "com.telnerix.lagureggaeskaoffline." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Class<? extends IntentService> cls =
                Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        manager = Robolectric.buildService(cls).create().get();
        // Clears the static slot so a playlist from an earlier run can't carry over.
        sharedPlaylist("set", null);
    }

    /** Calls the manager's static slot: set/getCurrentPlaylist (62: set/getSharedPlaylist). */
    private Playlist sharedPlaylist(String verb, Playlist playlist) throws Exception {
        // The first declared method matching either name for the verb is called statically; for
        // set, invoke returns null from a void setter, so the cast yields null.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            if (m.getName().equals(verb + "CurrentPlaylist") || m.getName().equals(verb + "SharedPlaylist")) {
                m.setAccessible(true);
                return (Playlist) (verb.equals("set") ? m.invoke(null, playlist) : m.invoke(null));
            }
        }
        throw new AssertionError("no " + verb + " slot");
    }

    private Intent request(String action, String filename) {
        // Addressing the intent to the manager's class makes it explicit; FILENAME may be null, as
        // for CANCEL.
        Intent intent = new Intent(prefix + "action." + action, null, context, manager.getClass());
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the request on the manager's worker method and returns the broadcast actions it sent. */
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // onHandleIntent is protected, so it is looked up on IntentService and made accessible;
        // the request then runs synchronously on this thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Idles so the local broadcasts sent by the manager are delivered before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Strips the screen prefix, leaving names such as PLAYLIST_SAVED.
            actions.add(b.getAction().substring((prefix + "broadcast.").length()));
        }
        return actions;
    }

    private String storedStatus() {
        // Drops the prefix's trailing dot, giving e.g. ...Audio615358.PlaylistManager, and yields
        // null if no status was stored.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private int array(String name) {
        // Looks up e.g. Audio615358_track_files; getIdentifier gives 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    /**
     * Expanding with SAVE_AFTER_EXPANDING sends EXPANDED then SAVED and fills the slot with a list
     * whose uris and titles follow the resource arrays, which also reaches an AudioService request
     * waiting for that list id; state set on it then survives a SAVE and a LOAD into a fresh,
     * equal object.
     */
    @Test
    public void expandSavesAndTheSavedPlaylistLoadsBack() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(screen + "/playlist", "Songs");
        // The unexpanded template sits in the slot before the EXPAND request runs.
        sharedPlaylist("set", template.build());
        // a play request for this list waits in AudioService until the expanded list arrives
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent load = new Intent(context, manager.getClass());
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_ID", screen + "/playlist")
                .putExtra("com.telnerix.lagureggaeskaoffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        String file = screen + "_playlist.json";
        Intent expand = request("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals("SAVED", storedStatus());

        Playlist expanded = sharedPlaylist("get", null);
        // assertSame shows the player received the manager's own object, not a copy.
        assertSame(expanded, player.getPlaylist());
        Resources res = context.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] uris = new String[expanded.getCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = expanded.getItemUri(i);
            assertEquals(res.getStringArray(array("titles"))[i], expanded.getItem(i).title);
        }
        assertArrayEquals(files, uris);
        assertEquals(screen + "/playlist", expanded.id);
        assertEquals("Songs", expanded.title);

        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling after SHUFFLE is set gives a play order that hasSameOrder must find again
        // after loading.
        expanded.shuffle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(request("SAVE", file)));

        sharedPlaylist("set", null);
        // A 60000 ms maximum age accepts the file saved moments ago and records FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(request("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("FRESH", storedStatus());
        Playlist loaded = sharedPlaylist("get", null);
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A distinct but equal object with the same order shows the list came from the file, since
        // the slot was cleared.
        assertTrue(loaded != expanded && loaded.isEqualTo(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(request("LOAD", "missing.json")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", storedStatus());

        OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE);
        // A timestamp 90,000,000 ms (25 hours) old is past the default age of one day, 86,400,000
        // ms.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}").getBytes("UTF-8"));
        out.close();
        // without MAX_AGE_MILLISECS the default of one day applies
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(request("LOAD", "old.json")));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", storedStatus());
    }

    @Test
    public void cancelStopsTheLoadAndSaveWithoutPlaylistFails() throws Exception {
        // SAVE with the slot empty has nothing to write, so it reports ERROR and stores
        // ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR"), handle(request("SAVE", "x.json")));
        assertEquals("ERROR_SAVING", storedStatus());

        // CANCEL is delivered to onStartCommand directly, and the following LOAD ends as
        // CANCELLED_LOADING instead of the NOT_FOUND a missing file gives otherwise.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        assertEquals(Arrays.asList("ERROR"), handle(request("LOAD", "missing.json")));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", storedStatus());
    }
}
