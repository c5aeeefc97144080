/*
 * Gives every screen one onCreate path: the subclass's layout hook runs first, then the action
 * bar's Up arrow is switched on only when isParentReachable allows it. Once creation finishes, the
 * theme's colorPrimary is read and passed to onToolbarSwatchReady. Up in the action bar closes the
 * screen. The remaining methods are defaults that subclasses override.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, shows the
 * action bar with its title and Up arrow, and hands the action bar's colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether Up navigation has an activity of this app to go to. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * Returns false for an activity of another base class, or one with no parent names.
         * Otherwise returns true on the first name that the package manager resolves as an
         * activity of this package.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null)
                return false;
            for (String parent : parents) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class with no activity
                    // entry in this package, so that name is skipped.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is queried, so the layout set by the subclass is already in
        // place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        // -1 means the theme has no colorPrimary; a subclass then keeps its own colours.
        int toolbarColor = a.getColor(0, -1);
        // The TypedArray is handed back for reuse, so it must not be read after this line.
        a.recycle();
        // The second argument is -1 here, so an override receives no icon colour from this base.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * An empty array makes ParentChecker.isReachable return false.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * An overload taking an inflater and a flag, not the framework callback; it adds nothing and
     * returns true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
