// Replacement: live video callback, small working version written for this module.
package com.yy.appbase.live;

public interface LiveCallback {
    void onVideoPlay(long uid);

    void onVideoStop(long uid);
}
