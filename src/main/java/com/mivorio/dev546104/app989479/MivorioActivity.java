/*
 * Activity base that makes subclasses supply their layout, toolbar and parent-screen choices as
 * abstract hooks. onCreate applies the layout first, then hides the action bar or shows its Up
 * arrow. Pressing Up finds the first parent class named by getParentClassNamesArray that loads and
 * differs from the screen's own class, brings that screen forward and closes this one. The inner
 * ParentChecker runs the same lookup, so the arrow and the Up action agree on whether a parent
 * exists.
 */
package com.mivorio.dev546104.app989479;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the {@link #setContentView()} hook,
 * then the action bar, whose Up item leads to the parent screen when one can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the screens this one may go up to, the first one found wins. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so a subclass that installs its own
        // toolbar inside setContentView() gets that toolbar configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow shows only when the subclass reports a reachable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Called when the toolbar's colours are known: a background swatch (-1 = none) and the colour
     * for text and icons on it. Subclasses colour their own controls.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /** Called when ads may load again later; the ad stand-in shows none, so nothing calls it here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's menu creation, the menu already inflated with {@code inflater}.
     * @param addCommonItems whether to add the app's common items; the app has none
     * @return true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater and addCommonItems are not used: the result is whatever the framework's
        // onCreateOptionsMenu(menu) gives.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP resumes an existing parent instance and finishes the screens above it,
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent class was found, so Up then just closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentChecker {

        /**
         * @param style the look of the Up item; the AppCompat action bar draws only "material"
         * @return true when a class named in the activity's parent class names exists and is not
         * the activity's own
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // style is ignored, so every style gets the same answer.
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Names are tried in array order; e.g. for {"a.A", "a.B"} with a.A absent, a.B is
            // returned. A name equal to the activity's own class is skipped.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next name
                }
            }
            return null;
        }
    }
}
