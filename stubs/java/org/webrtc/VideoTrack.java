// Stand-in for the WebRTC media engine (plain stand-in, no real media): a video track with its renderers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    private final List<VideoRenderer> renderers = new ArrayList<>();
    private boolean enabled = true;
    private boolean disposed;

    public VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    // Returns the previous state.
    public boolean setEnabled(boolean enable) {
        boolean previous = enabled;
        enabled = enable;
        return previous;
    }

    public boolean enabled() {
        return enabled;
    }

    public void dispose() {
        for (VideoRenderer renderer : renderers) {
            renderer.dispose();
        }
        renderers.clear();
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
