/*
 * Checks that PlaylistAdapter binds each track's title and description into its row, marks only
 * the current track with a playing icon that follows the playback state, and reports a tapped or
 * long-pressed row's adapter position to its listeners. The list is laid out in a plain activity,
 * and the main looper is idled once so RecyclerView creates and binds both rows before they are
 * inspected.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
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
    public void rowsShowTheTracksAndPassTheirIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem("chime.ogg", AudioItem.TrackType.ASSET, "Chime", "A bell"));
        playlist.items.add(new AudioItem("http://127.0.0.1:8089/live", AudioItem.TrackType.LIVE, "Live", ""));
        // Track 1 is current and paused, so only the second row should show the icon, and it
        // should be the pause drawable.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;

        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio547245));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Chime", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A bell", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.row_playing).getVisibility());
        // The live track has an empty description, and its description view is hidden rather than
        // shown blank.
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        ImageView playing = (ImageView) second.findViewById(R.id.row_playing);
        assertEquals(View.VISIBLE, playing.getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playing.getDrawable()).getCreatedFromResId());

        // Both the click and the long click report position 1 rather than a view, so each listener
        // gets the index into the playlist; the long press must reach the context menu listener.
        second.performClick();
        second.performLongClick();
        assertEquals(List.of(1), clicks);
        assertEquals(List.of(1), menus);
    }
}
