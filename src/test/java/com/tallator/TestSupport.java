package com.tallator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.tallator.activity.Applications;
import com.zennora.icamera.FpvSocket;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Test helpers: the FPV device stand-in as a process, and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts stubs/FpvDevice.java and returns once it listens. */
    public static Process startDevice(int channel, int signal, int battery) throws Exception {
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FpvDevice.java",
                "" + channel, "" + signal, "" + battery).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            fail("device did not start: " + line);
        }
        return device;
    }

    /** Runs the main looper until condition holds, for at most ms of real time. */
    public static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + ms + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Ends the FpvSocket threads of the last test, so that each test starts with its own. */
    public static void stopSockets(FpvSocket... others) throws InterruptedException {
        ((Applications) RuntimeEnvironment.getApplication()).getSocket().stopSocket();
        for (FpvSocket socket : others) {
            socket.stopSocket();
        }
        Thread.sleep(700);
        FpvSocket.Send_Cmd_byte1 = 0;
        FpvSocket.Send_Channel_byte2 = 0;
    }

    public static File root() {
        return Environment.getExternalStorageDirectory();
    }
}
