/*
 * Starts whichever activity the manifest's launcher entry names and checks it is a MainActivity
 * whose list shows five entries, the first being "Playlist 1".
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the activity that the manifest's MAIN/LAUNCHER entry names, with the entries it shows. */
    static Activity startLauncher() throws ClassNotFoundException {
        // Restricting the query to this package keeps launcher activities of other packages out.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the list is filled before it is read.
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    @Test
    public void startShowsTheFiveScreens() throws Exception {
        // The cast throws ClassCastException if the launcher activity is not a MainActivity.
        ListView list = ((MainActivity) startLauncher()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Prints each entry so a count mismatch shows what the list held.
            System.out.println(list.getAdapter().getItem(i));
        }
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Playlist 1", list.getAdapter().getItem(0));
    }
}
