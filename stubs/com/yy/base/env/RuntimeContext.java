// Replacement: process-wide runtime context, small working version written for this module.
package com.yy.base.env;

import android.app.ActivityManager;
import android.content.Context;

/** The host sets these at start-up (e.g. sApplicationContext = app). */
public final class RuntimeContext {
    public static Context sApplicationContext;
    public static boolean sIsDebuggable;
    /** True in a developer's local build: some logged errors are rethrown there. */
    public static boolean sIsLocalBuild;

    private RuntimeContext() {
    }

    public static boolean isLocalBuild() {
        return sIsLocalBuild;
    }

    /** A low-RAM device, as the system reports it. */
    public static boolean isPhoneSuperLow() {
        Context c = sApplicationContext;
        if (c == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
