// Stand-in for the native video engine's renderer factory (org.webrtc.videoengine.ViERenderer),
// which is not available here: it hands out plain SurfaceViews for the remote and local video.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public final class ViERenderer {
    private ViERenderer() {
    }

    /** A view for the remote video; useOpenGl keeps it drawing on top of the local preview. */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGl) {
        SurfaceView view = new SurfaceView(context);
        view.setZOrderMediaOverlay(useOpenGl);
        return view;
    }

    public static SurfaceView CreateLocalRenderer(Context context) {
        return new SurfaceView(context);
    }
}
