// Stand-in for the WebRTC media engine (plain stand-in, no real media): keeps the view and renderer rectangles.
package org.webrtc;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VideoRendererGui {
    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        public int x;
        public int y;
        public int width;
        public int height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;

        void set(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    private static GLSurfaceView view;
    private static final List<YuvImageRenderer> renderers = new ArrayList<>();

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        if (eglContextReadyCallback != null) {
            // Posts the callback with no GL setup; org.webrtc calls it once its EGL context
            // exists.
            surface.post(eglContextReadyCallback);
        }
    }

    public static synchronized YuvImageRenderer create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        // No range check; org.webrtc throws unless each value, x plus width and y plus height stay
        // within 0 to 100.
        YuvImageRenderer renderer = new YuvImageRenderer();
        renderer.set(x, y, width, height, scalingType, mirror);
        renderers.add(renderer);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        if (renderer instanceof YuvImageRenderer) {
            ((YuvImageRenderer) renderer).set(x, y, width, height, scalingType, mirror);
        }
    }

    public static synchronized void dispose() {
        view = null;
        renderers.clear();
    }
}
