// Replacement: app message ids, small working version written for this module.
package com.yy.appbase;

public final class AppbaseMsgDef {
    private AppbaseMsgDef() {
    }

    public interface ChannelMsgDef {
        /** Asks the channel whether music is playing; the answer is a Boolean. */
        int IS_PLAYING_MUSIC = 0x2001;
    }
}
