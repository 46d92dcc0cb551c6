/*
 * Tests SetActivity under Robolectric against a device.conf file in the ICAMERA_DIR directory.
 * Before each test, setUp writes a conf with a fixed ssid, password and two-entry resolution list,
 * reports a Wi-Fi connection with the same SSID, and builds the activity. Most tests press a
 * button and read the message of the dialog it ends in. They then check device.conf for the new
 * value, or check that it is unchanged when the input was refused. tearDown destroys the current
 * controller, so any test that destroys the activity must call start() again before it returns.
 */
package com.tallator.activity;

import static com.tallator.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rc5809.fpv.R;
import com.tallator.TestSupport;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    /**
     * With ICAMERA_DIR unset, the parent is null and the path becomes the relative "device.conf".
     */
    private static final File CONF = new File(System.getenv("ICAMERA_DIR"), "device.conf");
    private ActivityController<SetActivity> controller;
    private SetActivity set;

    @Before
    public void setUp() throws Exception {
        writeConf("640*480,1280*720");
        // The SSID is set before start() builds the activity, so the name field can show
        // "FPV-CAMERA" as soon as setup returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("FPV-CAMERA");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        start();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestSupport.stopSockets();
    }

    private void start() throws Exception {
        // setup() runs create, start, resume and makes the activity visible, in that order.
        controller = Robolectric.buildActivity(SetActivity.class).setup();
        set = controller.get();
        Spinner spinner = set.findViewById(R.id.spin_resolution);
        // The resolution tests read the spinner's adapter, so start() waits up to 3000 ms for it
        // to exist before handing the activity to a test.
        waitUntil(() -> spinner.getAdapter() != null, 3000);
    }

    private static void writeConf(String resolutions) throws Exception {
        // The resolutions value is comma-separated; "640*480,1280*720" gives the two spinner items
        // that the resolution tests expect.
        Files.writeString(CONF.toPath(),
                "ssid=FPV-CAMERA\npassword=12345678\nresolution=640*480\nresolutions=" + resolutions + "\n");
    }

    private static String conf() throws Exception {
        return Files.readString(CONF.toPath());
    }

    /** Clicks the button and returns the message of the dialog that it ends in. */
    private String click(int id) throws Exception {
        // Without this reset, a dialog from an earlier click would still be the latest one, and
        // the wait below would return it at once.
        ShadowAlertDialog.reset();
        set.findViewById(id).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private void type(int id, String text) {
        ((EditText) set.findViewById(id)).setText(text);
    }

    @Test
    public void renameShowsTheWifiNameAndChangesIt() throws Exception {
        assertEquals("FPV-CAMERA", ((EditText) set.findViewById(R.id.edt_Change_Name)).getText().toString());
        type(R.id.edt_Change_Name, "SKY-EYE");
        assertEquals(set.getString(R.string.str_set_setok), click(R.id.btn_Change_Name));
        assertTrue(conf().contains("ssid=SKY-EYE\n"));
    }

    @Test
    public void passwordClearAndRebootEndInOk() throws Exception {
        type(R.id.edt_Change_Password, "flyhigh2026");
        assertEquals(set.getString(R.string.str_set_setok), click(R.id.btn_Change_Password));
        assertTrue(conf().contains("password=flyhigh2026\n"));
        // The clear button sets an empty password, so the line becomes "password=" with nothing
        // after it.
        assertEquals(set.getString(R.string.str_set_setok), click(R.id.btn_Clear_Password));
        assertTrue(conf().contains("password=\n"));
        assertEquals(set.getString(R.string.str_set_setok), click(R.id.btn_Reboot));
    }

    @Test
    public void emptyNameAndShortPasswordAreRefusedBeforeSending() throws Exception {
        String before = conf();
        type(R.id.edt_Change_Name, "");
        assertEquals(set.getString(R.string.str_set_namenull), click(R.id.btn_Change_Name));
        // Seven characters is one short of the eight that the check asks for.
        type(R.id.edt_Change_Password, "1234567");
        assertEquals(set.getString(R.string.str_set_lessthaneight), click(R.id.btn_Change_Password));
        // Neither refusal changed the file, so neither input reached the side that rewrites it.
        assertEquals(before, conf());
    }

    @Test
    public void resolutionIsSetAndItsChoiceSelectedAgain() throws Exception {
        Spinner spinner = set.findViewById(R.id.spin_resolution);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("1280*720", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        assertEquals(set.getString(R.string.str_set_setok), click(R.id.btn_Change_Resolution));
        assertTrue(conf().contains("resolution=1280*720\n"));

        // The activity is rebuilt so that the spinner position comes from saved state rather than
        // from the earlier setSelection.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, ((Spinner) set.findViewById(R.id.spin_resolution)).getSelectedItemPosition());
    }

    @Test
    public void resolutionTheCameraRefusesEndsInFail() throws Exception {
        // The conf now lists only 640*480, while the running activity's spinner still holds both
        // items. Choosing index 1 therefore asks for a size that the conf no longer allows, and
        // the resolution line keeps 640*480.
        writeConf("640*480");
        ((Spinner) set.findViewById(R.id.spin_resolution)).setSelection(1);
        assertEquals(set.getString(R.string.str_set_setfail), click(R.id.btn_Change_Resolution));
        assertTrue(conf().contains("resolution=640*480\n"));
    }

    @Test
    public void resolutionWithoutAListIsRefused() throws Exception {
        // An empty list is written, then the activity is restarted so that it reads the list
        // again. start() still gets past its adapter wait, so even an empty list leaves an adapter
        // on the spinner.
        writeConf("");
        controller.pause().stop().destroy();
        start();
        assertEquals(set.getString(R.string.str_set_wrongres), click(R.id.btn_Change_Resolution));
    }

    @Test
    public void storageSwitchGoesBackOffWithoutACard() {
        TextView storage = set.findViewById(R.id.switchBtn_SdcardChoose);
        // The expected outcome is a toast, the switch back at "OFF", false saved in SwitchConfig
        // and the built-in selector in PathConfig.
        storage.performClick();
        assertEquals(set.getString(R.string.str_playback_notfindexcard), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", storage.getText().toString());
        assertFalse(new SwitchConfig(set).readSdcardChoose());
        assertEquals(PathConfig.SdcardSelector.BUILT_IN, PathConfig.sdcardItem);
    }

    @Test
    public void serialPortEchoesWhatTheCommandThreadSends() throws Exception {
        // The command thread's echo is seen only through the log, so the test polls the
        // ICameraOperation tag for up to 3000 ms.
        waitUntil(() -> ShadowLog.getLogsForTag("ICameraOperation").stream()
                .anyMatch(log -> log.msg.equals("data len:7 data:abcdefg")), 3000);
    }

    @Test
    public void destroyEndsTheCommandThread() throws Exception {
        controller.pause().stop().destroy();
        // The 600 ms lets any send already in progress log before the clear. A further 1100 ms
        // with no new log line shows that the thread has stopped.
        Thread.sleep(600);
        ShadowLog.clear();
        Thread.sleep(1100);
        assertTrue(ShadowLog.getLogsForTag("ICameraOperation").isEmpty());
        // This gives tearDown a live controller to destroy.
        start();
    }

    @Test
    public void turnDirectionSwitchIsSaved() {
        // One click from the default state turns the switch on, and that state is saved at once.
        set.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertTrue(new SwitchConfig(set).readTurnLeftRight());
    }

    @Test
    public void returnOpensTheLiveView() {
        set.findViewById(R.id.iv_Return).performClick();
        assertTrue(set.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }
}
