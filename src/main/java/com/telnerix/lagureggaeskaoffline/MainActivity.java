/*
 * Turns the title resources into a plain text list; tapping a row starts the activity whose class
 * name is the package name plus the matching SCREENS entry.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the five audio screens and opens the one that is tapped. */
public class MainActivity extends ListActivity {
    private static final String[] SCREENS = {"Audio615358", "Audio615359", "Audio615360", "Audio615361", "Audio615362"};
    /**
     * Must stay index-aligned with SCREENS, since a row's position picks both its title and its
     * screen.
     */
    private static final int[] TITLES = {R.string.Audio615358_activity_title, R.string.Audio615359_activity_title,
            R.string.Audio615360_activity_title, R.string.Audio615361_activity_title, R.string.Audio615362_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class is resolved by name at run time, so a renamed screen class compiles but fails
        // here.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
