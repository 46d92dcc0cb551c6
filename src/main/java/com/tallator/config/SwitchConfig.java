package com.tallator.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The two switches of the settings screen, kept in SharedPreferences: the storage choice (true
 * for the removable card) and the left-right turn of the live view.
 */
public class SwitchConfig {
    private SharedPreferences sp;

    public SwitchConfig(Context context) {
        sp = context.getSharedPreferences("SwitchConfig", Context.MODE_PRIVATE);
    }

    public boolean readSdcardChoose() {
        return sp.getBoolean("SdcardChoose", false);
    }

    public void writeSdcardChoose(boolean state) {
        sp.edit().putBoolean("SdcardChoose", state).commit();
    }

    public boolean readTurnLeftRight() {
        return sp.getBoolean("TurnLeftRight", false);
    }

    public void writeTurnLeftRight(boolean state) {
        sp.edit().putBoolean("TurnLeftRight", state).commit();
    }
}
