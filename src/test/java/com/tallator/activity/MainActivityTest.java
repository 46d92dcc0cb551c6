/*
 * Robolectric tests of the live view screen. Photos and videos must be written under the storage
 * root, low free space must refuse both, taps toggle the controls, back and settings leave the
 * screen, the battery shows the device's reading, and the turn-direction switch mirrors the drawn
 * frame. setUp reports 1000 MB free before the activity starts. Saved pictures must equal, byte
 * for byte, one of the .jpg files in the folder named by ICAMERA_DIR. tearDown pauses, stops and
 * destroys the activity, kills any device process and stops the socket threads.
 */
package com.tallator.activity;

import static com.tallator.TestSupport.root;
import static com.tallator.TestSupport.startDevice;
import static com.tallator.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.TestSupport;
import com.tallator.config.SwitchConfig;
import com.zennora.icamera.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Process device;

    @Before
    public void setUp() {
        // Registered before the activity is built, so any space check it makes at start sees room.
        freeSpaceMb(1000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        if (device != null) {
            device.destroy();
            device.waitFor();
        }
        TestSupport.stopSockets();
    }

    private static void freeSpaceMb(int mb) {
        // Robolectric's StatFs shadow counts 4096-byte blocks, so 256 blocks make one MB. For
        // example, 1000 MB registers 256000 total, free and available blocks, and
        // getAvailableBytes / (1024*1024) gives back 1000.
        ShadowStatFs.registerStats(root(), mb * 256, mb * 256, mb * 256);
    }

    private static List<byte[]> sampleFrames() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // ICAMERA_DIR must be set, because new File with a null path throws.
        for (File f : new File(System.getenv("ICAMERA_DIR")).listFiles()) {
            if (f.getName().endsWith(".jpg")) {
                frames.add(Files.readAllBytes(f.toPath()));
            }
        }
        return frames;
    }

    private static boolean isSampleFrame(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        for (byte[] frame : sampleFrames()) {
            if (java.util.Arrays.equals(frame, data)) {
                return true;
            }
        }
        return false;
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private void waitForFirstFrame() throws Exception {
        // The background placeholder is hidden once a frame is shown, so the tests that take
        // pictures wait for this first.
        waitUntil(() -> view(R.id.iv_main_background).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void photoPlaysShutterAndSavesTheFrame() throws Exception {
        waitForFirstFrame();
        view(R.id.iv_Main_TakePhoto).performClick();

        // mMedia and its soundPool are private, so reflection reaches the pool that Robolectric
        // shadows; the shadow records which resources were played.
        Field media = MainActivity.class.getDeclaredField("mMedia");
        media.setAccessible(true);
        Field pool = media.getType().getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(media.get(main))).wasResourcePlayed(R.raw.shutter));

        File photos = new File(root(), "FPV/PHOTOS");
        // Saving is not immediate, so the test waits until exactly one file appears.
        waitUntil(() -> photos.list() != null && photos.list().length == 1, 3000);
        assertTrue(isSampleFrame(photos.listFiles()[0]));
    }

    @Test
    public void videoRecordsFramesIntoAnAvi() throws Exception {
        waitForFirstFrame();
        TextView time = (TextView) view(R.id.txt_Record_Time);
        view(R.id.iv_Main_TakeVideo).performClick();
        waitUntil(() -> time.getVisibility() == View.VISIBLE, 3000);
        assertEquals("00:00:00", time.getText().toString());
        view(R.id.iv_Main_TakePhoto).performClick();
        // A photo is refused with this toast while a recording runs.
        assertEquals("请关闭录像后再拍照！", ShadowToast.getTextOfLatestToast());
        // The recording clock needs real time for frames to arrive and looper time for the posted
        // timer. One real second plus 1.1 s of idled looper takes the display from 00:00:00 to
        // 00:00:01.
        Thread.sleep(1000);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitUntil(() -> time.getText().toString().equals("00:00:01"), 3000);

        view(R.id.iv_Main_TakeVideo).performClick();
        waitUntil(() -> time.getVisibility() == View.INVISIBLE, 3000);

        // Stopping leaves one folder named by a stamp. It holds stamp.jpg as the cover and
        // stamp.avi, the layout that PlaybackActivity lists.
        File[] folders = new File(root(), "FPV/VIDEOS").listFiles();
        assertEquals(1, folders.length);
        String stamp = folders[0].getName();
        assertTrue(isSampleFrame(new File(folders[0], stamp + ".jpg")));
        byte[] avi = Files.readAllBytes(new File(folders[0], stamp + ".avi").toPath());
        assertAviOfJpegs(avi);
        // Offset 48 is the total frame count in the main AVI header, which must exceed five for
        // this recording.
        assertTrue(ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(48) > 5);
    }

    /** RIFF AVI whose idx1 lists as many 00dc JPEG chunks as the header counts. */
    private static void assertAviOfJpegs(byte[] avi) {
        // The RIFF size at offset 4 excludes its own 8-byte header. The movi fourcc sits at 220
        // with its list size at 216, so idx1 begins at 220 plus that size.
        ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(avi, 0, 4));
        assertEquals(avi.length - 8, b.getInt(4));
        assertEquals("AVI ", new String(avi, 8, 4));
        assertEquals("movi", new String(avi, 220, 4));
        int frames = b.getInt(48);
        int idx1 = 220 + b.getInt(216);
        assertEquals("idx1", new String(avi, idx1, 4));
        // Each idx1 entry is 16 bytes (id, flags, offset, size), so 10 frames give an index of 160
        // bytes.
        assertEquals(frames * 16, b.getInt(idx1 + 4));
        for (int i = 0; i < frames; i++) {
            // Entry offsets count from the movi fourcc. Each chunk's own size must match its index
            // entry, and its data, 8 bytes in, must start with the JPEG start-of-image bytes FF
            // D8.
            int chunk = 220 + b.getInt(idx1 + 16 + i * 16);
            assertEquals("00dc", new String(avi, chunk, 4));
            assertEquals(b.getInt(idx1 + 20 + i * 16), b.getInt(chunk + 4));
            assertEquals((byte) 0xFF, avi[chunk + 8]);
            assertEquals((byte) 0xD8, avi[chunk + 9]);
        }
    }

    @Test
    public void tooLittleSpaceSavesNothing() throws Exception {
        waitForFirstFrame();
        // Set after the first frame, so only the take actions see the low space. The test expects
        // 200 MB to be refused for a video and, below, 50 MB for a photo.
        freeSpaceMb(200);
        view(R.id.iv_Main_TakeVideo).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.SD_card_full), ShadowToast.getTextOfLatestToast());
        view(R.id.iv_Main_TakeVideo).performClick();

        freeSpaceMb(50);
        // Cleared so the next assertion can't pass on the earlier video toast, which has the same
        // text.
        ShadowToast.reset();
        view(R.id.iv_Main_TakePhoto).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.SD_card_full), ShadowToast.getTextOfLatestToast());
        // Gives any background save time to run before checking that no FPV folder was made.
        Thread.sleep(500);
        assertFalse(new File(root(), "FPV").exists());
    }

    @Test
    public void tapTogglesFullScreen() {
        // The first tap hides the button frame, which keeps its space, and removes the back-home
        // button; the second tap shows the frame again.
        view(R.id.mSurfaceView).performClick();
        assertEquals(View.INVISIBLE, view(R.id.frameLayout_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_main_back_homeactivity).getVisibility());
        view(R.id.mSurfaceView).performClick();
        assertEquals(View.VISIBLE, view(R.id.frameLayout_btn).getVisibility());
    }

    @Test
    public void backReturnsHome() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(HomeAty.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryShowsTheDeviceVoltage() throws Exception {
        // Started after the activity; its battery value of 200 must show as 14.1V within five
        // seconds.
        device = startDevice(0, 0, 200);
        TextView battery = (TextView) view(R.id.tv_main_electricity);
        waitUntil(() -> battery.getText().toString().equals("14.1V"), 5000);
    }

    @Test
    public void settingsStopsTheRecordingAndOpens() throws Exception {
        waitForFirstFrame();
        view(R.id.iv_Main_TakeVideo).performClick();
        waitUntil(() -> view(R.id.txt_Record_Time).getVisibility() == View.VISIBLE, 3000);
        // Opening settings mid-recording must close the file, because the AVI read right after the
        // click already passes the full structure check.
        view(R.id.iv_Main_Setting).performClick();
        assertEquals(SetActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        File folder = new File(root(), "FPV/VIDEOS").listFiles()[0];
        assertAviOfJpegs(Files.readAllBytes(new File(folder, folder.getName() + ".avi").toPath()));
    }

    @Test
    public void turnDirectionMirrorsTheLiveView() throws Exception {
        SurfaceView surface = (SurfaceView) view(R.id.mSurfaceView);
        // A 64x48 frame laid out at 640x480 is scaled by 10 each way, so when not mirrored its
        // left edge lands at x=0.
        surface.SetBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        surface.layout(0, 0, 640, 480);

        assertEquals(0f, frameLeftEdgeDrawnAt(surface), 0.01f);
        // The view reads the switch on every draw, so writing the preference is enough. Mirroring
        // about x=320 then maps 0 to 640.
        new SwitchConfig(main).writeTurnLeftRight(true);
        assertEquals(640f, frameLeftEdgeDrawnAt(surface), 0.01f);
    }

    /** Where the view draws the frame's left edge. */
    private static float frameLeftEdgeDrawnAt(View view) {
        Matrix[] drawn = new Matrix[1];
        // This Canvas's drawBitmap only keeps a copy of the matrix, so draw() reports where the
        // frame would go. Mapping the point (0,0) through it gives the x of the left edge.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                drawn[0] = new Matrix(matrix);
            }
        });
        float[] point = { 0, 0 };
        drawn[0].mapPoints(point);
        return point[0];
    }
}
