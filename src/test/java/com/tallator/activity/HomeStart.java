package com.tallator.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.rc5809.fpv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the home screen in Robolectric, which plays the app's
 * Android host, and prints its link state as it changes, for start.seconds (default 30).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStart {
    @Test
    public void run() throws Exception {
        HomeAty home = Robolectric.buildActivity(HomeAty.class).setup().get();
        TextView name = home.findViewById(R.id.tv_wifi_name);
        TextView hint = home.findViewById(R.id.tv_wifi_hint);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 30);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = "Wi-Fi " + name.getText() + " | " + hint.getText();
            if (!now.equals(shown)) {
                System.out.println("HomeAty: " + now);
                shown = now;
            }
            Thread.sleep(100);
        }
    }
}
