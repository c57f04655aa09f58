// Stand-in: the signed-in account; plain, drivable, not the real SDK.
package com.yy.appbase.account;

/** The host (or a test) sets the signed-in uid; 0 means nobody is signed in. */
public final class AccountUtil {
    private static volatile long sUid;

    private AccountUtil() {
    }

    public static void setUid(long uid) {
        sUid = uid;
    }

    public static long getUid() {
        return sUid;
    }
}
