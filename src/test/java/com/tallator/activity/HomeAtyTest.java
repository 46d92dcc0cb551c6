/*
 * Robolectric tests of the home screen against a separately started device process. They check
 * that the link hint follows whether the device answers, that each button starts its screen, that
 * a second back press stops the shared socket and finishes, and that the help page's back returns
 * home. tearDown kills the device and ends the socket threads so each test starts fresh.
 */
package com.tallator.activity;

import static com.tallator.TestSupport.startDevice;
import static com.tallator.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.TestSupport;
import com.zennora.icamera.FpvSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAtyTest {
    private Process device;

    @After
    public void tearDown() throws Exception {
        if (device != null) {
            device.destroy();
            device.waitFor();
        }
        // Runs after the device is gone, and it also resets the static FpvSocket command bytes.
        TestSupport.stopSockets();
    }

    @Test
    public void linkStateFollowsTheDevice() throws Exception {
        // Started before the activity is built, so the screen's socket can find the device from
        // the start.
        device = startDevice(0, 0, 200);
        HomeAty home = Robolectric.buildActivity(HomeAty.class).setup().get();
        TextView hint = home.findViewById(R.id.tv_wifi_hint);

        // The hint is polled while the main looper runs. The expected text ends in a full-width
        // exclamation mark, so a plain "!" would never match.
        waitUntil(() -> hint.getText().toString().equals("Connect Ok！"), 5000);
        assertEquals(0xff04aeda, hint.getCurrentTextColor());

        // Killing the device must bring back the no-device string in red; the longer wait gives
        // the socket time to notice the loss.
        device.destroy();
        device.waitFor();
        waitUntil(() -> hint.getText().toString().equals(home.getString(R.string.str_home_wifi_device)), 8000);
        assertEquals(0xffff0000, hint.getCurrentTextColor());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int[] buttons = { R.id.iv_home_play, R.id.iv_home_help, R.id.iv_home_review, R.id.iv_wifi_pic };
        String[] opened = { MainActivity.class.getName(), HelpActivity.class.getName(), Intent.ACTION_VIEW,
                Settings.ACTION_WIFI_SETTINGS };
        for (int i = 0; i < buttons.length; i++) {
            // Each click starts from a newly built home screen.
            HomeAty home = Robolectric.buildActivity(HomeAty.class).setup().get();
            home.findViewById(buttons[i]).performClick();
            Intent[] next = new Intent[1];
            // The start may be posted rather than immediate, so the looper is idled until an
            // intent appears. The one-slot array carries that intent out of the lambda.
            waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 2000);
            // Explicit intents are compared by class name, and implicit ones, such as the review
            // and Wi-Fi buttons, are compared by action.
            String what = next[0].getComponent() != null ? next[0].getComponent().getClassName() : next[0].getAction();
            assertEquals(opened[i], what);
        }
    }

    @Test
    public void secondBackWithinTwoSecondsStopsTheSocket() {
        ActivityController<HomeAty> controller = Robolectric.buildActivity(HomeAty.class).setup();
        HomeAty home = controller.get();
        FpvSocket socket = ((Applications) home.getApplication()).getSocket();
        // The first press only shows the press-again toast; the socket keeps running and the
        // activity stays open.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.txt_select_onemorepress), ShadowToast.getTextOfLatestToast());
        assertTrue(!socket.isThreadStop && !home.isFinishing());

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(socket.isThreadStop && home.isFinishing());
    }

    @Test
    public void helpBackReturnsHome() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
        assertEquals(HomeAty.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }
}
