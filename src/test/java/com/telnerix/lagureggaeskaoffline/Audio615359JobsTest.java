package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Collections;

public class Audio615359JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615359.class;
    }

    private Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** A track whose tags can't be read still shows its title and description. */
    @Test
    public void trackInfoOfAnUnreadableTrackShowsTheItemAlone() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("bundled track"),
                new IllegalArgumentException("unreadable"));
        Dialog details = trackInfo(0);
        assertEquals("Track 1", shown(details, R.id.title_text));
        assertEquals("", shown(details, R.id.artist_text));
        assertEquals("Bundled track 1", shown(details, R.id.description_text));
    }

    /** A stream whose server has no status page is not asked for it again. */
    @Test
    public void trackInfoOfAStreamWithoutAStatusPageIsNotFetchedAgain() throws Exception {
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Audio615359_PlaylistManager.setCurrentPlaylist(new Playlist(Collections.singletonList(
                    new AudioItem(uri, "Radio", "", AudioItem.Type.STREAM))));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    "com.telnerix.lagureggaeskaoffline.Audio615359.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            settle();
            for (int i = 0; i < 2; i++) {
                Dialog details = trackInfo(0);
                assertEquals("Radio", shown(details, R.id.title_text));
                details.dismiss();
            }
            assertEquals(1, requests[0]);
        } finally {
            server.stop(0);
        }
    }
}
