/*
 * Robolectric tests that hand SetRingtoneService one intent and check which local broadcast it
 * sends and which default sound URI it leaves behind. The run helper listens for both RINGTONE_SET
 * and ERROR, runs the service's work synchronously, then drains the main looper so queued
 * deliveries arrive before the receiver is removed. One test serves four bytes from an in-process
 * HTTP server and reads them back through the alarm default. The other points at a path under
 * /nowhere and expects ERROR with no ringtone written.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service as the screens start it and returns the local broadcasts it sent. */
    private List<String> run(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // IntentFilter.match rejects an intent carrying a category the filter lacks, so listing
        // DEFAULT lets broadcasts that carry it through, while intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called on the test thread rather than through the service's worker
        // thread, so all the service's work has finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The stub LocalBroadcastManager posts each delivery to the main looper and drops it if
        // the receiver is gone by then, so skipping this idle would return an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return results;
    }

    @Test
    public void remoteTrackIsCopiedFromItsUrl() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // Port 0 lets the system pick a free port, read back below through getAddress, and backlog
        // 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // The length argument 4 is sent as the Content-Length, so the client gets exactly the
            // four body bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav",
                    "Tone", null, AudioItem.Type.REMOTE);
            assertEquals(List.of(SetRingtoneService.RINGTONE_SET), run(item, null, RingtoneManager.TYPE_ALARM));
            // The copy is checked through the URI the service stored as the alarm default, so both
            // the setting and the stored bytes must be right.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(body, in.readAllBytes());
            }
        } finally {
            // Stopping in finally frees the port and server thread even when an assertion above
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackEndsInError() {
        AudioItem item = new AudioItem("/nowhere/missing.wav", "Missing", null, AudioItem.Type.FILE);

        assertEquals(List.of(SetRingtoneService.ERROR), run(item, "Audio615358/playlist_0", RingtoneManager.TYPE_RINGTONE));
        // Null shows no ringtone default was written after the failed read.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
