// Stand-in for the WebRTC media engine (plain stand-in, no real media): a video track with its renderers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    private final List<VideoRenderer> renderers = new ArrayList<>();
    private boolean enabled = true;

    public VideoTrack(String id) {
        this.id = id;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    // Returns the previous state.
    public boolean setEnabled(boolean enable) {
        // Gives the previous state here; org.webrtc's setEnabled returns whether the state
        // changed.
        boolean previous = enabled;
        enabled = enable;
        return previous;
    }

    public void dispose() {
        for (VideoRenderer renderer : renderers) {
            renderer.dispose();
        }
        renderers.clear();
    }
}
