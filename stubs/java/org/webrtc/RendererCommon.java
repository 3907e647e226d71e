// Stand-in for the WebRTC media engine (plain stand-in, no real media): renderer scaling types.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
