/*
 * Declares integer code constants in two bands, 0x10 to 0x14 and 0x21 to 0x24, with every value
 * distinct so each code can be told apart.
 */
package com.tallator.config;

public class HandlerParams {
    public static final int RECORD_START = 0x10;
    public static final int RECORD_STOP = 0x11;
    public static final int SDCARD_FULL = 0x12;
    public static final int UPDATE_RECORDTIME = 0x13;
    public static final int HAS_GET_STREAM = 0x14;

    public static final int SET_OK = 0x21;
    public static final int SET_FAIL = 0x22;
    public static final int UPDATE_RESOLUTION = 0x23;
    public static final int RECOEDTIP = 0x24;
}
