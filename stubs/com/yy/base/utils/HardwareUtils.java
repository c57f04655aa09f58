// Replacement: hardware info helper, small working version written for this module.
package com.yy.base.utils;

public final class HardwareUtils {
    private HardwareUtils() {
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
