/*
 * Builds a PlaylistAdapter over a two-track playlist whose track 1 is current and paused, lays out
 * a RecyclerView at 480 by 800 in a bare activity, and checks the rows. Only row 1 shows its
 * track_state view. A click and a long click on that row each reach their listener with position
 * 1.
 */
package com.solmetix.nofinasia.offline2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Both listeners append here, so the final assertion also checks their order.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void rowsMarkTheCurrentTrackAndForwardTheirTapAndContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio583194/playlist", "playlist")
                .addTracks(new String[]{"a.ogg", "b.ogg"}, new String[]{"First", "Second"}, new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
        // Current track 1 with a paused state is what makes row 1 show track_state while row 0
        // hides it.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.State.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemSelectListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("selected " + position);
            }
        }, new PlaylistAdapter.ContextMenuCreator() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                // Records the menu size as handed over, so 0 items means the adapter adds none
                // before calling the creator.
                calls.add("menu " + position + " with " + menu.size() + " items");
            }
        }, playlist, R.layout.audio_list_row_audio583200);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Without this measure and layout the list has no child views and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View second = list.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.track_name)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.track_state).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.track_state).getVisibility());
        second.performClick();
        second.performLongClick();
        assertEquals(List.of("selected 1", "menu 1 with 0 items"), calls);
    }
}
