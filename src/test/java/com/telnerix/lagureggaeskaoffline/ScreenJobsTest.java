/*
 * Drives one audio screen end to end for each concrete subclass. Setup fakes track duration and
 * tags, runs AsyncTasks inline, and registers one live AudioService and one AudioCacheService
 * instance with Robolectric's bind lookup, so the screen and the test share those same objects.
 * Every user-action helper ends in settle(), which idles the main looper and passes queued service
 * start intents to the services by hand. Only after that may a test assert on views, dialogs,
 * toasts or service state. Later helpers build on earlier ones: trackInfo uses contextMenu, and
 * loadStream uses setManagerPlaylist.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs of an audio screen, one test each, run as a user would: the screen is opened from the
 * launcher and used through its rows, buttons, context menu and options menu. AudioService and
 * SetRingtoneService run for real where the framework would run them; every bundled track lasts
 * 10 s and carries the same tags. Each screen has a subclass that names it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService instance: the screen binds to its binder, and settle() hands it every
     * start intent.
     */
    protected AudioService service;
    /**
     * The one cache service instance, through which tests read the per-URI cache state.
     */
    protected AudioCacheService cacheService;
    /**
     * Set by open(). restart() and recreate() act through it, so it must belong to the current
     * screen.
     */
    protected ActivityController<? extends Activity> controller;
    /**
     * Null until open() finds the screen; a finishing or destroyed screen makes open() search
     * again.
     */
    protected Activity screen;

    /** The screen under test. */
    protected abstract Class<? extends Activity> screenClass();

    @Before
    public void openFromTheLauncher() {
        // Each data source reports 10000 ms of duration and 0 ms of preparation delay, which tests
        // see as "0:10" and as a seek bar maximum of 10000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // All bundled tracks read alike, whatever file descriptor opens them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        // The three tags are registered against the single source that the descriptor transform
        // maps every bundled track to.
        DataSource tags = DataSource.toDataSource("bundled track");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");
        // AsyncTasks run on the calling thread, so their results exist once settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService now gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Intent cache = new Intent(app, AudioCacheService.class);
        AudioCacheService.putCache("audio_cache.dat", null); // each test starts with no cache records
        // Created after the cache is cleared, so it starts from empty records.
        cacheService = Robolectric.buildService(AudioCacheService.class, cache).create().get();
        // Bound by intent as well as component, so the screen's bind with this intent reaches this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                cacheService.onBind(cache));
        // Opened last, so the screen binds to the services registered above.
        open();
    }

    /** Taps the screen's entry in the launcher and starts what the tap asks for. */
    protected void open() {
        // setup() takes the launcher through create, start and resume so its list has rows to
        // click.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = ((MainActivity) launcher).getListView();
        // Clicks entries 0, 1, 2 and so on, popping each started intent and skipping those for
        // other screens. i restarts at 0 on every call, so reopening after a destroy (as in the
        // mode test) searches the launcher again.
        for (int i = 0; screen == null || screen.isFinishing() || screen.isDestroyed(); i++) {
            shadowOf(entries).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(screenClass().getName())) {
                controller = Robolectric.buildActivity(screenClass(), intent).setup();
                screen = controller.get();
            }
        }
        // Drops any launcher intents still queued.
        shadowOf(launcher).clearNextStartedActivities();
        settle();
    }

    /** Runs the work that is due on the main thread, and hands each started service its intent. */
    protected void settle() {
        // Up to 50 rounds, each idling the looper and then taking one started service intent. It
        // returns at the first round with none queued, and an intent for any other service is
        // popped and ignored.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Delivers the start to the shared instance; the round number serves as the start
                // id.
                service.onStartCommand(intent, 0, i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // A fresh SetRingtoneService handles each intent synchronously on the test thread.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    protected void elapse(int ms) {
        // Moves the clock forward so delayed posts due within ms run, such as the progress ticks
        // and the pause blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    protected View view(int id) {
        return screen.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        // performClick is true only when a click listener handled it, so a view without one fails
        // here.
        assertTrue(view(id).performClick());
        settle();
    }

    protected View row(int position) {
        // The recycler's first child holds the rows, so position counts laid-out children, not
        // adapter positions.
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    protected void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    protected void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    protected void contextMenu(int position, int titleId) {
        // The long press must be handled. The context menu then shows as an AlertDialog whose
        // adapter items are MenuItems, matched here by title, and the first match is clicked.
        assertTrue(row(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(app.getString(titleId))) {
                menu.clickOnItem(i);
                settle();
                return;
            }
        }
        fail("no context menu entry " + app.getString(titleId));
    }

    /** Puts one live stream in the screen's list, as its playlist manager does when a list loads. */
    protected void loadStream(String uri) throws Exception {
        // A single STREAM item titled "Radio" and described "A stream".
        setManagerPlaylist(new Playlist(Collections.singletonList(
                new AudioItem(uri, "Radio", "A stream", AudioItem.Type.STREAM))));
        // The action is built from the screen's simple name: for a screen class Foo it is
        // "com.telnerix.lagureggaeskaoffline.Foo.PlaylistManager.broadcast.PLAYLIST_LOADED".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.telnerix.lagureggaeskaoffline."
                + screenClass().getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        settle();
    }

    /** Hands a loaded list to the screen's playlist manager. */
    protected void setManagerPlaylist(Playlist playlist) throws Exception {
        // Looks up the class named after the screen class plus "_PlaylistManager" and calls its
        // static setCurrentPlaylist; invoke(null) works only because the method is static.
        Class.forName(screenClass().getName() + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /** Track info on the row: the progress dialog has closed; returns the details dialog. */
    protected Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The progress dialog (id 3) must already be gone once the lookup has finished.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog details = ShadowDialog.getLatestDialog();
        details.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a device at every showDialog.
        screen.removeDialog(2);
        return details;
    }

    /** The text of a details field, "" when hidden. */
    protected static String shown(Dialog details, int id) {
        TextView text = (TextView) details.findViewById(id);
        // GONE and INVISIBLE both count as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Leaves the screen and comes back to it (onStop, then onRestart and onStart). */
    protected void restart() {
        // Runs through onPause and onStop, then onRestart, onStart and onResume; settle() lets the
        // rebinding that follows complete.
        controller.pause().stop().restart().resume();
        settle();
    }

    protected void assertToast(int stringId) {
        // Only the latest toast is checked; earlier ones are not.
        assertEquals(app.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    /** The service plays the track, and the controls show it. */
    protected void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    protected boolean isChecked(int itemId) {
        // Invalidates and settles first, so the menu is prepared again from the current modes
        // before the check mark is read.
        screen.invalidateOptionsMenu();
        settle();
        return shadowOf(screen).getOptionsMenu().findItem(itemId).isChecked();
    }

    protected String sharedText() {
        // Pops the screen's next started activity, which must be a plain-text ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    protected void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED makes the screen
        // see the permission as refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The title of the track that the default sound of the type now is. */
    protected String soundTitle(int type) {
        // Reads the system default for the sound type and looks up its TITLE; try-with-resources
        // closes the cursor.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    @Test
    public void openingFromTheLauncherShowsItsTracks() {
        List<String> titles = new ArrayList<>();
        // Counts the rows actually laid out, so a fourth bundled track would also fail the list
        // comparison.
        for (int i = 0; i < ((ViewGroup) row(0).getParent()).getChildCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles);
        // Before any tap there is no current track, so the title shows the "no track" text and the
        // play button shows.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tapRow(1);
        assertPlaying("Track 2");
        // The 10000 ms duration set up in openFromTheLauncher shows as "0:10".
        assertEquals("0:10", text(R.id.time_total));
        // the row of the current track is marked
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        // With nothing chosen yet, play starts the first track.
        click(R.id.play);
        assertPlaying("Track 1");
        click(R.id.next);
        assertPlaying("Track 2");
        click(R.id.prev);
        assertPlaying("Track 1");
        // Two seconds of clock show as "0:02".
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // the elapsed time blinks while paused
        elapse(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertPlaying("Track 1");
        // Resuming stops the blink and leaves the time visible.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After stop, the shown position resets to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(2);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(10000, bar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The full drag sequence, with fromUser set to true; the seek is checked only after the
        // touch ends.
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 6500, true);
        drag.onStopTrackingTouch(bar);
        settle();
        // 6500 ms is truncated by integer division to 6 s, which shows as "0:06".
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAfterARestart() {
        // The shuffle indicator toggles on and off. The repeat indicator cycles one track, then
        // all tracks, then off, and each step shows its toast.
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_all_songs);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);

        // The menu choices are checked on the service once row 0 is playing.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The screen is destroyed outright, and a new one is opened from the launcher, whose menu
        // must show the same modes.
        controller.pause().stop().destroy();
        open();
        assertTrue(isChecked(R.id.shuffle_mode_on));
        assertTrue(isChecked(R.id.repeat_mode_all));
        // A menu choice made on the new screen reaches the service too.
        menu(R.id.repeat_mode_single);
        assertTrue(isChecked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTrackAndItsTags() {
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // The title and description come from the list; the artist, album and year are the tags
        // set up for every bundled track.
        String[] expected = {"Track 2", "The Artist", "The Album", "1979", "Bundled track 2"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) details.findViewById(ids[i])).getText().toString());
        }
        // A bundled file has no server status, so that field stays hidden.
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A stream's server status is shown; a server without a status page (404) is not asked again. */
    @Test
    public void trackInfoOnALiveStreamShowsItsServerStatus() throws Exception {
        // One-element arrays let the handler lambda read a status the test changes later and count
        // the requests it receives.
        final int[] status = {200};
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            // By the expected text below, the fields give 12 listeners, 40 peak, 500 max, 9
            // unique, 128 kbps and the current song "Live song".
            byte[] body = "<body>12,1,40,500,9,128,Live song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The stream lives at the server root, and its status is fetched from /7.html on the
            // same host and port.
            loadStream("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            Dialog details = trackInfo(0);
            // With a status, the current song is appended to the item title after a blank line.
            assertEquals("Radio\n\nLive song", shown(details, R.id.title_text));
            assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\n"
                    + "Bitrate: 128 kbps", shown(details, R.id.shoutcast_text));
            assertEquals("A stream", shown(details, R.id.description_text));
            // From here the status page answers 404. Two more lookups show the title alone, and
            // the request count of 2 (one 200, one 404) proves the second lookup did not ask
            // again.
            status[0] = 404;
            for (int i = 0; i < 2; i++) {
                details = trackInfo(0);
                assertEquals("Radio", shown(details, R.id.title_text));
                assertEquals("", shown(details, R.id.shoutcast_text));
            }
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
        // a failed lookup shows the item alone; the progress dialog with nothing pending closes
        assertNull(ShadowToast.getLatestToast());
        // Showing the progress dialog with no lookup pending makes it close at once and toast the
        // failure.
        screen.showDialog(3);
        settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertToast(R.string.unable_to_get_track_info);
    }

    @Test
    public void ringtoneNotificationSoundAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings start refused, so the first attempt must go through the permission flow.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, R.string.audio_context_menu_ringtone);
        // the first time, the user lets the app change the system settings and save files
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app-op is allowed before the result comes back, as it would be after the user grants
        // it there.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The screen then asks for WRITE_EXTERNAL_STORAGE. Once granted, settle() runs
        // SetRingtoneService, which makes row 1 ("Track 2") the ringtone.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("Track 2", soundTitle(RingtoneManager.TYPE_RINGTONE));

        // Both grants persist, so the later sound types are set with no further prompts.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Track 1", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Track 3", soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // Every grant is in place up front, so only the live-stream check can refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loadStream("http://127.0.0.1/;stream.mp3");
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The refusal toast names the sound type it was asked for.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // No default ringtone was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** On connecting to the cache, the screen's sync task marks the playing track and unmarks the one before. */
    @Test
    public void theCacheSyncMarksThePlayingTrack() {
        // The URIs are read from the service's list before playback, so the cache entries can be
        // looked up by them.
        String second = service.getPlaylist().getItemUri(1);
        String third = service.getPlaylist().getItemUri(2);
        tapRow(1);
        // Reconnecting to the cache service runs the sync task, inline because AsyncTasks run on
        // the calling thread.
        restart();
        assertEquals(CacheItem.CacheState.PLAYING, cacheService.getItem(second).state);
        tapRow(2);
        click(R.id.pause);
        restart();
        // The earlier PLAYING track is marked STOPPED, and the new paused one PAUSED.
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getItem(second).state);
        assertEquals(CacheItem.CacheState.PAUSED, cacheService.getItem(third).state);
    }

    @Test
    public void sharingATrackAndWhatIsPlaying() {
        // Sharing from the context menu names that row's track even with nothing playing.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Track 3"), sharedText());
        tapRow(0);
        // The options menu share names the track that is playing.
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Track 1"), sharedText());
    }

    @Test
    public void goToCurrentTrack() {
        menu(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertToast(R.string.no_current_track);
    }

    @Test
    public void stateIsKeptAcrossARotation() {
        tapRow(1);
        elapse(3000);
        click(R.id.pause);
        // One repeat click from off selects a single track, which the new screen must show as
        // checked.
        click(R.id.indicator_repeat);
        // Switching to landscape and recreating builds a new activity, so the screen field must be
        // refreshed from the controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        settle();
        assertTrue(service.isPaused());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertTrue(isChecked(R.id.repeat_mode_single));
        click(R.id.play);
        assertPlaying("Track 2");
        // Playback resumes from the kept 3 s rather than from the start.
        assertEquals(3, service.getCurrentPosition() / 1000);
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The action bar must show its up arrow.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home starts the launcher and finishes the screen.
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
