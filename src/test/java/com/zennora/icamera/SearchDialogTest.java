/*
 * Tests SearchDialog against a separate FpvDevice process started through TestSupport.startDevice
 * with a channel, a signal channel and 200. open() starts the process, sets up MainActivity and
 * taps the search icon; the dialog it opens becomes the subject of the test. Tests move the
 * channel wheels by tapping the right arrow. They either run the looper clock forward or wait on
 * real time for device answers, then read the channel label. tearDown stops the activity and the
 * process, then passes the dialog's private socket to TestSupport.stopSockets.
 */
package com.zennora.icamera;

import static com.tallator.TestSupport.startDevice;
import static com.tallator.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.TestSupport;
import com.tallator.activity.Applications;
import com.tallator.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {
    private ActivityController<MainActivity> controller;
    private SearchDialog dialog;
    private Process device;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        device.destroy();
        device.waitFor();
        // mSocket is private, so it is read by reflection. This needs dialog to have been set by
        // open().
        Field socket = SearchDialog.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        TestSupport.stopSockets((FpvSocket) socket.get(dialog));
    }

    private void open(int channel, int signal) throws Exception {
        device = startDevice(channel, signal, 200);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.iv_main_search).performClick();
        // The search icon opens the dialog, and the latest shown dialog is taken to be it.
        dialog = (SearchDialog) ShadowDialog.getLatestDialog();
    }

    private String label() {
        return ((TextView) dialog.findViewById(R.id.tv_channel_highs)).getText().toString();
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void manualStepSetsTheDeviceChannel() throws Exception {
        // The flag starts false, and the test later waits for the device's answer to turn it true.
        Applications.isSelectColor = false;
        open(9, 0);
        assertEquals("手动模式", ((TextView) view(R.id.tv_search_pattern)).getText().toString());
        // The label waits for the device's first replies; 22 is what index 9 shows.
        waitUntil(() -> label().startsWith("频道：22"), 5000);

        view(R.id.iv_right_add).performClick();
        // The wheel's steps are posted to the main looper with delays, so the clock is run 1000 ms
        // forward for them to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("频道：23    频率值：5.665GHz", label());
        // One step right sends 10, one above the starting channel 9.
        assertEquals(10, FpvSocket.Send_Channel_byte2);

        // the device's answer to the set (102) frees the wheels; its polls then keep them on 23
        waitUntil(() -> Applications.isSelectColor, 3000);
        // Real time lets several poll replies arrive; idle() then hands them to the dialog, and
        // the label must still read 23.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("频道：23    频率值：5.665GHz", label());
    }

    @Test
    public void autoSearchFindsTheDeviceChannel() throws Exception {
        open(0, 21);
        view(R.id.relative_search_pattern).performClick();
        assertEquals("自动搜索", ((TextView) view(R.id.tv_search_pattern)).getText().toString());

        view(R.id.iv_right_add).performClick();
        // The search runs on real time, so the test polls for the progress bar. The mode switch
        // stays disabled while the search runs.
        waitUntil(() -> view(R.id.search_dialog_progressbar).getVisibility() == View.VISIBLE, 5000);
        assertFalse(view(R.id.relative_search_pattern).isEnabled());
        waitUntil(() -> view(R.id.search_dialog_progressbar).getVisibility() == View.GONE, 15000);
        assertTrue(view(R.id.relative_search_pattern).isEnabled());
        assertEquals("频道：36    频率值：5.828GHz", label());

        // the mode was saved: the dialog opens in it again
        dialog.dismiss();
        // Reopening shows the mode read back after dismiss.
        dialog.show();
        assertEquals("自动搜索", ((TextView) view(R.id.tv_search_pattern)).getText().toString());
    }

    @Test
    public void progressHidesAfterFifteenSecondsWithoutAnswer() throws Exception {
        // The device's scan wraps within 0 to 31, so it never reaches signal 99 and never sends
        // the found answer.
        open(0, 99);
        view(R.id.relative_search_pattern).performClick();
        view(R.id.iv_right_add).performClick();
        waitUntil(() -> view(R.id.search_dialog_progressbar).getVisibility() == View.VISIBLE, 5000);
        device.destroy();
        device.waitFor();
        Thread.sleep(600);
        // Once the device has gone, only the looper clock matters: at 14000 ms the bar still
        // shows, and after 1000 more it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        assertEquals(View.VISIBLE, view(R.id.search_dialog_progressbar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, view(R.id.search_dialog_progressbar).getVisibility());

        // A nonzero command byte is set so the test can see dismiss reset it to 0.
        FpvSocket.Send_Cmd_byte1 = 4;
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FpvSocket.Send_Cmd_byte1);
    }
}
