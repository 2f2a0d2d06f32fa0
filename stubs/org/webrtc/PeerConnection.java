package org.webrtc;

/**
 * Stand-in for WebRTC's peer connection: its ICE gathering states.
 */
public class PeerConnection {
    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }
}
