package org.webrtc;

/**
 * Stand-in for WebRTC's session description: an offer or an answer and its SDP.
 */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
