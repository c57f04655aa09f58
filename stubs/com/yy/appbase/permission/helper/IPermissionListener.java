// Replacement: permission result listener, small working version written for this module.
package com.yy.appbase.permission.helper;

import androidx.annotation.NonNull;

public interface IPermissionListener {
    void onPermissionGranted(@NonNull String[] permission);

    void onPermissionDenied(@NonNull String[] permission);
}
