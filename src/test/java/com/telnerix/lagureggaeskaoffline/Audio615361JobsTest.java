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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

public class Audio615361JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615361.class;
    }

    private String streamTrackInfo(int field) {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog details = ShadowDialog.getLatestDialog();
        details.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it at
        // every showDialog.
        screen.removeDialog(2);
        TextView text = (TextView) details.findViewById(field);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** A stream whose server has no status page is not asked again; one that has is shown. */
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
            Audio615361_PlaylistManager.setCurrentPlaylist(new Playlist(Collections.singletonList(
                    new AudioItem(uri, "Radio", "", AudioItem.Type.STREAM))));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                    "com.telnerix.lagureggaeskaoffline.Audio615361.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            settle();

            assertEquals("Radio\n\nLive song", streamTrackInfo(R.id.title_text));
            status[0] = 404;
            assertEquals("", streamTrackInfo(R.id.shoutcast_text));
            assertEquals("Radio", streamTrackInfo(R.id.title_text));
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }
}
