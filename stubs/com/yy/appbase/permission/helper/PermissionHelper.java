// Replacement: runtime permission helper, small working version written for this module.
package com.yy.appbase.permission.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.yy.base.env.RuntimeContext;

/** Checks the permission and reports the result at once; no request UI is shown. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static void requestRecordAudioPermission(Activity activity, IPermissionListener listener) {
        Context c = activity != null ? activity : RuntimeContext.sApplicationContext;
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        boolean granted = c != null
                && c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (listener == null) {
            return;
        }
        if (granted) {
            listener.onPermissionGranted(perms);
        } else {
            listener.onPermissionDenied(perms);
        }
    }
}
