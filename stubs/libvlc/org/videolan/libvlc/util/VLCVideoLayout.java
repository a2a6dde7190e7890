/*
 * Stand-in for LibVLC's VLCVideoLayout, the frame the player draws video into. Here it is a plain
 * empty frame, since the stand-in player draws nothing.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
