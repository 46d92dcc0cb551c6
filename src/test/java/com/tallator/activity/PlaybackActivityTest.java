/*
 * Tests PlaybackActivity on the built-in storage root, which PathConfig picks while the card
 * switch is unset. Files laid out as the live view saves them must show in the right grid and
 * order, the action bar back must open the live view, and an empty root must give empty grids.
 */
package com.tallator.activity;

import static com.tallator.TestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.stopSockets();
    }

    /**
     * One-byte files are enough, because only names and counts are checked; a cover that can't be
     * decoded just leaves the image empty.
     */
    private static void write(String path) throws Exception {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
    }

    private static String name(GridView grid, int position) {
        // The two item layouts use different ids for the name, so the id is chosen by which grid
        // is asked. A null convertView makes getView inflate a new item.
        return ((TextView) grid.getAdapter().getView(position, null, grid)
                .findViewById(grid.getId() == R.id.gd_Photos ? R.id.title : R.id.tv_Videos_Name_Item)).getText().toString();
    }

    @Test
    public void listsThePhotosAndVideosTaken() throws Exception {
        write("FPV/PHOTOS/20260101120000.jpg");
        write("FPV/PHOTOS/20260101120005.jpg");
        write("FPV/VIDEOS/20260101121000/20260101121000.jpg");
        write("FPV/VIDEOS/20260101121000/20260101121000.avi");
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        GridView photos = playback.findViewById(R.id.gd_Photos);
        GridView videos = playback.findViewById(R.id.gd_Videos);
        assertEquals(2, photos.getAdapter().getCount());
        // Entries are sorted by path, so the later name is at position 1.
        assertEquals("20260101120005.jpg", name(photos, 1));
        assertEquals(1, videos.getAdapter().getCount());
        // The video entry is named by its .avi, not by its cover.
        assertEquals("20260101121000.avi", name(videos, 0));

        playback.findViewById(R.id.iv_playback_actionbar_back).performClick();
        // The action bar back leads to the live view, not to home.
        assertEquals(MainActivity.class.getName(),
                shadowOf(playback).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsNothingWhenNothingWasTaken() {
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        ListAdapter photos = ((GridView) playback.findViewById(R.id.gd_Photos)).getAdapter();
        ListAdapter videos = ((GridView) playback.findViewById(R.id.gd_Videos)).getAdapter();
        // No FPV folder exists here, so both lists come back empty instead of failing.
        assertEquals(0, photos.getCount() + videos.getCount());
    }
}
