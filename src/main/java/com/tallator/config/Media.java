/*
 * Loads the shutter clip once into a one-stream SoundPool; playShutter plays it once at full
 * volume on both channels and at normal rate.
 */
package com.tallator.config;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.rc5809.fpv.R;

/** The shutter sound of the live view. */
public class Media {
    private SoundPool soundPool;
    private int shutterId;

    public Media(Context context) {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        shutterId = soundPool.load(context, R.raw.shutter, 1);
    }

    public void playShutter() {
        soundPool.play(shutterId, 1, 1, 0, 0, 1);
    }
}
