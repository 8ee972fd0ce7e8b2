/*
 * Tests Playlist navigation under each repeat and shuffle mode, the expansion of remote M3U and
 * PLS entries into tracks, the null result of a cancelled expander or loader, and an AudioItem
 * round trip through a Parcel. Most lists are built by one helper that sets the modes on a
 * PlaylistExpander before tracks are added. The expansion test serves both playlist files from a
 * throwaway loopback HttpServer and stops it in a finally block. The Robolectric runner supplies
 * Parcel and the application context that the loader saves to and reads from.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Sets both modes on the expander before addTracks, then passes null for the titles,
     * descriptions and types arrays and returns whatever build() yields.
     */
    private static Playlist list(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.addTracks(files, null, null, null).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // With OFF, one advance from a fresh list lands on 0 and previous() does not go below 0.
        // At the last index, MANUAL wraps to 0 while COMPLETED gives -1, which is the end of
        // playback.
        Playlist off = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, "a", "b", "c");
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        // ONE_TRACK repeats only on completion: COMPLETED keeps index 1, and MANUAL still moves on
        // to 2.
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL, "a", "b", "c");
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: COMPLETED at index 2 gives 0, and previous() at 0
        // gives 2.
        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, "a", "b", "c");
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE,
                "a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(5);
        // shuffle() is called after the current index is set, so the shuffled order must begin at
        // track 5.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        int[] sequence = new int[8];
        // Records eight indices in play order; the set proves that none repeats, so all eight
        // tracks are played once.
        for (int i = 0; i < 8; i++) {
            sequence[i] = p.getCurrentIndex();
            played.add(sequence[i]);
            p.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(5, sequence[0]);
        assertEquals(8, played.size());
        assertEquals(-1, p.getCurrentIndex());
        // previous() follows the shuffled order, not index order: from sequence[4] it returns to
        // sequence[3].
        p.setCurrentIndex(sequence[4]);
        p.previous();
        assertEquals(sequence[3], p.getCurrentIndex());

        Playlist same = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL,
                "a", "b", "c", "d", "e", "f", "g", "h");
        // Both equality checks ignore play order, so a sequential list of the same tracks matches;
        // only hasSameOrder tells it apart from the shuffled list.
        assertTrue(same.isSameAs(p) && same.isEqualTo(p));
        assertFalse(same.hasSameOrder(p));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void playlistEntryIsExpandedIntoItsTracks() throws Exception {
        // Port 0 binds any free loopback port; the real one is read back through getAddress() to
        // build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            // Two M3U entries: a length of -1 is expected to make a live stream, and the relative
            // path is expected to resolve against the playlist's own URL.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live One\nhttp://127.0.0.1:9/live\n#EXTINF:200,Song\nsongs/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/radio.pls", exchange -> {
            // One PLS entry, with Length1=-1 marking a live stream.
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:9/pls\nTitle1=Pls One\nLength1=-1\nVersion=2\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Four inputs expand to 5 tracks: intro (0), the two M3U entries (1, 2), the local
            // path (3) and the single PLS entry (4).
            Playlist p = new Playlist.PlaylistExpander("p", "P").addTracks(
                    new String[] {"intro.mp3", base + "/radio.m3u", "/sdcard/x.mp3", base + "/radio.pls"},
                    new String[] {"Intro", "Radio", "X", "Pls"}, new String[] {"", "d", "", ""},
                    new String[] {"asset", "playlist", "", "playlist"}).build();
            // the PLS keys NumberOfEntries and Version are no tracks
            assertEquals(5, p.getCount());
            assertEquals("Pls One", p.getItem(4).title);
            assertTrue(p.getItem(4).type.isLiveStream());
            assertTrue(p.getItem(0).isAsset());
            assertTrue(p.getItem(1).type.isLiveStream());
            assertEquals("Live One", p.getItem(1).title);
            // The relative "songs/two.mp3" becomes base + "/songs/two.mp3", and indexOfUri finds
            // it by that resolved form.
            assertEquals(base + "/songs/two.mp3", p.getItemUri(2));
            assertTrue(p.getItem(2).isDownloadable());
            assertEquals(AudioItem.Type.FILE, p.getItem(3).type);
            assertEquals(2, p.indexOfUri(base + "/songs/two.mp3"));

            // No context serves /none.m3u, so the HttpServer answers 404 and a failed playlist
            // fetch makes build() return null.
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("p", "P");
            assertNull(failing.addTracks(new String[] {base + "/none.m3u"}, null, null,
                    new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelledExpanderAndLoaderGiveNoPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        // Cancelling before any track is added is enough for build() to yield null.
        expander.cancel();
        assertNull(expander.addTracks(new String[] {"a"}, null, null, null).build());

        // Saves a one-track list to c.json first, so the loader below has a real file to read.
        new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, "a"))
                .save(RuntimeEnvironment.getApplication(), "c.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "c.json");
        // state is set directly after load(), so readPlaylist meets a cancelled loader and returns
        // null.
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        assertNull(loader.readPlaylist(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "d", AudioItem.Type.REMOTE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0, or createFromParcel would start reading after
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy) && copy.isRemote());
        assertEquals("Artist", copy.artist);
        // areSame compares item contents, so the parcelled copy differs from the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
