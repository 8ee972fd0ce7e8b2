package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

public class Audio615360JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615360.class;
    }

    @Test
    public void sharingATaggedTrackNamesArtistBeforeAlbum() {
        AudioItem item = service.getPlaylist().getItem(2);
        item.artist = "The Artist";
        item.album = "The Album";
        item.year = "1979";
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Track 3 (The Artist, The Album, 1979)"), sharedText());
    }

    /** The Getting-track-info dialog (3) prepared with no track pending, as after a restore, closes and says so. */
    @Test
    public void trackInfoProgressWithNothingPendingCloses() {
        screen.showDialog(3);
        settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertToast(R.string.unable_to_get_track_info);
    }

    /** Shows the track info of the first row and returns the text of one field ("" when hidden). */
    private String trackInfo(int field) {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog details = ShadowDialog.getLatestDialog();
        details.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        TextView text = (TextView) details.findViewById(field);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** A stream's server status is shown; a server without a status page is not asked again. */
    @Test
    public void trackInfoOfAStreamShowsItsStatusAndSkipsAServerWithoutOne() throws Exception {
        final int[] status = {200};
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = "<body>12,1,40,500,9,128,Live song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Audio615360_PlaylistManager.setCurrentPlaylist(new Playlist(Collections.singletonList(
                    new AudioItem(uri, "Radio", "", AudioItem.Type.STREAM))));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    "com.telnerix.lagureggaeskaoffline.Audio615360.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            settle();

            assertEquals("Radio\n\nLive song", trackInfo(R.id.title_text));
            assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\n"
                    + "Bitrate: 128 kbps", trackInfo(R.id.shoutcast_text));
            status[0] = 404;
            assertEquals("Radio", trackInfo(R.id.title_text));
            assertEquals("", trackInfo(R.id.shoutcast_text));
            assertEquals(3, requests[0]);
        } finally {
            server.stop(0);
        }
    }
}
