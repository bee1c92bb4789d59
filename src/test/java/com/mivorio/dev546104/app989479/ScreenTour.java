/*
 * Runs as a single Robolectric test that asks the package manager for every activity of this app
 * that answers the launcher intent. It builds each one through a full activity setup, lets the
 * ScreenHarness run, and prints the activity's title and a depth-first dump of its visible views.
 * A screen whose class can't be loaded or whose setup throws does not stop the tour. Its stack
 * trace is printed and its name is collected, and the single assertion at the end fails, listing
 * every such name.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command: launches each screen that the manifest declares as a launcher, as the host
 * would, and prints its title and the views it shows. Run with {@code mvn -q test -Dtest=ScreenTour}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTour {

    @Test
    public void tour() throws Exception {
        // The device: media server, playback and cache services behind the screens' binds.
        ScreenHarness device = new ScreenHarness();
        // Setting the package keeps launcher activities of other packages out of the query, so the
        // list depends only on this app's manifest as Robolectric loads it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        List<String> failed = new ArrayList<>();
        // If the manifest declares no launcher activity, the loop never runs and the test passes
        // with no output.
        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            // Only the simple class name is printed: a name ending in .Website746821 prints "==
            // Website746821". A name with no dot prints whole, since lastIndexOf gives -1 and
            // substring(0) keeps everything.
            System.out.println("== " + name.substring(name.lastIndexOf('.') + 1));
            try {
                // setup() drives create, start, post-create, resume and visible, so the dump below
                // shows a resumed screen. asSubclass throws ClassCastException for a manifest
                // entry that is not an Activity, and the catch below counts that as a failed
                // start.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
                // A podcast list is loaded or expanded by the screen's playlist manager first.
                device.run(2000);
                System.out.println("   title: " + activity.getTitle());
                print(activity.findViewById(android.R.id.content), "   ");
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                failed.add(name);
            }
        }
        // The harness is shut down before the assertion, so a failing assertion still leaves it
        // stopped.
        device.tearDown();
        assertTrue("screens that did not start: " + failed, failed.isEmpty());
    }

    /**
     * Prints one line per visible view, indenting two more spaces per level. A view that is
     * INVISIBLE or GONE is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views with no id are left bare, and so is the content frame, whose id is the framework's
        // own. getResourceEntryName gives the entry name without package or type.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Empty text is omitted, so blank text views show only their class and id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        // The count comes from the adapter, not from the laid-out children, so fewer rows than the
        // count may be printed below the list.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            line.append(" (").append(((RecyclerView) view).getAdapter().getItemCount()).append(" tracks; the first shown below)");
        }
        if (view instanceof WebView) {
            line.append(" url=").append(((WebView) view).getUrl());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
