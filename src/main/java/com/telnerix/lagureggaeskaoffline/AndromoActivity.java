package com.telnerix.lagureggaeskaoffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the content through the setContentView() hook, sets up the action bar as the
 * toolbar and navigates up to the parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether an activity's parent, named by getParentClassNamesArray(), is an activity of this app. */
    public static class ParentChecker {
        /**
         * True when at least one named parent resolves to an activity; an empty array gives false.
         * The cast fails for an activity that is not an AndromoActivity.
         */
        public boolean isReachable(Activity activity, String flavor) {
            // flavor is the theme flavour the parent shows in; this app has one, so every flavour is served.
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, parent);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // The up arrow shows only when the toolbar is enabled and the parent is reachable; by
        // default that is true and false, so it stays hidden.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted to the main looper, so the ad load runs only after onCreate has returned. It is
        // skipped when the screen is finishing by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called from onCreate before the screen looks its views up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Hook for toolbar colours taken from a palette (-1 means none); this base has no palette, so it never calls it. */
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
    }

    /** Called once the screen is up, when ads may load. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses keep state across a configuration change through
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Finishes the options menu that the screen has inflated with the given inflater. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The inflater and addDefaultItems are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens only the first named parent. CLEAR_TOP with SINGLE_TOP brings back a running
        // instance of it instead of stacking a new one, and this screen finishes.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
