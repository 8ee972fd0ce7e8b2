package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void listShowsTracksMarksCurrentAndPassesTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] files = new String[30], titles = new String[30];
        for (int i = 0; i < 30; i++) {
            files[i] = "a" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        titles[3] = "";
        Playlist playlist = new Playlist.PlaylistExpander("p", "P").addTracks(files, titles, null, null).build();
        playlist.setCurrentIndex(1);
        final List<Object> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ItemContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                assertNotNull(menu);
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio615358);
        RecyclerView list = new RecyclerView(activity, null);
        LinearLayoutManager layout = new LinearLayoutManager(activity);
        list.setLayoutManager(layout);
        list.setAdapter(adapter);
        activity.setContentView(list);
        layout.scrollToPosition(12);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals(30, rows.getChildCount());
        assertEquals("Track 2", title(rows, 2).getText().toString());
        assertEquals(activity.getString(R.string.track_has_no_title), title(rows, 3).getText().toString());
        assertEquals(true, bold(rows, 1));
        assertEquals(12, layout.findFirstCompletelyVisibleItemPosition());

        rows.getChildAt(5).performClick();
        rows.getChildAt(7).performLongClick();
        assertEquals("[click 5, menu 7]", calls.toString());

        playlist.setCurrentIndex(2);
        adapter.notifyDataSetChanged();
        assertEquals(false, bold(rows, 1));
        assertEquals(true, bold(rows, 2));
    }

    private static boolean bold(ViewGroup rows, int position) {
        Typeface typeface = title(rows, position).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static TextView title(ViewGroup rows, int position) {
        return (TextView) rows.getChildAt(position).findViewById(R.id.row_title);
    }
}
