// Stand-in for the WebRTC media engine (plain stand-in, no real media): a labelled set of video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    /**
     * Video tracks only: org.webrtc's MediaStream also keeps audio tracks.
     */
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    public MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public void dispose() {
        for (VideoTrack track : videoTracks) {
            track.dispose();
        }
        videoTracks.clear();
    }
}
