/*
 * Shared constants: a log tag, time spans in milliseconds, preference keys, and flags, of which
 * only PRO is not final and can be reassigned.
 */
package com.zalnovik.taskscore.util;

public class Constants {
	public static final String TAG = "Tasks";
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    public static final long DAY = 86400000L;
    public static final long SYNC_INTERVAL = 15*60*1000L;

    public static final String SETTINGS_PORTED = "settings_ported";
    public static final String SETTINGS_IMPORTED = "settings_imported";
    public static final String SETTINGS_VIBRATE = "settings_vibrate";
    public static final String SETTINGS_LIGHTS = "settings_lights";

    public static final boolean DEVELOPMENT = false;
	public static boolean PRO = false;
}
