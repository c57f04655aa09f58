// Stand-in: the real-time engine's video render view; plain, drivable, not the real SDK.
package com.thunder.livesdk.video;

import android.content.Context;
import android.widget.FrameLayout;

/** A view the engine renders a video into (see ThunderEngine.setRemoteVideoView / setLocalVideoView). */
public class ThunderPlayerView extends FrameLayout {
    public ThunderPlayerView(Context context) { super(context); }
}
