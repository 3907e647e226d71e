// Stand-in for the WebRTC media engine (plain stand-in, no real media): wraps a renderer callback.
package org.webrtc;

public class VideoRenderer {
    /**
     * Empty here; org.webrtc's Callbacks declares renderFrame.
     */
    public interface Callbacks {
    }

    public final Callbacks callbacks;
    private boolean disposed;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        disposed = true;
    }
}
