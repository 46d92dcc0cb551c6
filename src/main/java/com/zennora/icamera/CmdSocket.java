package com.zennora.icamera;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.tallator.config.HandlerParams;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera's command channel, for the settings screen. Commands run off the main thread, and
 * their answers come back to the handler as HandlerParams messages.
 */
public class CmdSocket {
    private Context context;
    private Handler handler;
    private ICameraOperation iCameraOperation;

    public CmdSocket(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        iCameraOperation = new ICameraOperation(context);
        new Thread(new Runnable() {
            public void run() {
                iCameraOperation.iCameraInitSocket();
                iCameraOperation.startCmdThread();
                byte[] res = iCameraOperation.getResolution();
                ArrayList<String> list = new ArrayList<String>();
                if (res != null && res.length > 0) {
                    list.addAll(Arrays.asList(new String(res).split(",")));
                }
                handler.obtainMessage(HandlerParams.UPDATE_RESOLUTION, list).sendToTarget();
            }
        }).start();
    }

    /** The name of the Wi-Fi the phone is on, which is the camera's, without its quotes. */
    public String getDefaultWifiName() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    /** cmd: 1 name, 2 password, 3 clear password, 4 reboot, 8 resolution (n is the time-out). */
    public void sendCMD(final int cmd, final String name, final String password, final int n, final int width,
            final int height) {
        new Thread(new Runnable() {
            public void run() {
                int ret = -1;
                switch (cmd) {
                case 1:
                    ret = iCameraOperation.sendChangeName(name);
                    break;
                case 2:
                    ret = iCameraOperation.sendChangePassword(password);
                    break;
                case 3:
                    ret = iCameraOperation.sendClearPassword();
                    break;
                case 4:
                    ret = iCameraOperation.sendReboot();
                    break;
                case 8:
                    ret = iCameraOperation.sendChangeResolution(width, height, n);
                    break;
                }
                handler.sendEmptyMessage(ret == 0 ? HandlerParams.SET_OK : HandlerParams.SET_FAIL);
            }
        }).start();
    }

    public void stopSocket() {
        iCameraOperation.stopCmdSocket();
    }
}
