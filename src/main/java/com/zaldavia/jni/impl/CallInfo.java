/*
 * Mutable state of the engine's single call, shared between the engine's callers and its event
 * executor; the fields that change while a call runs are volatile.
 */
package com.zaldavia.jni.impl;

import org.appspot.apprtc.PeerConnectionClient;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of the engine's one call.
 */
public class CallInfo {

    public enum CallState {
        CALL_IDLE_STATE, CALL_CONNECTED_STATE
    }

    public enum WebRtcState {
        STATE_IDLE, STATE_CONNECTING, STATE_CONNECTED, STATE_CLOSING, STATE_CLOSED
    }

    /**
     * Null until createOffer builds a client; every settings call checks it for null before
     * applying a change.
     */
    public volatile PeerConnectionClient peerConnectionClient;
    public final Set<String> sipMessage = new HashSet<>();
    /**
     * -1 means no call or no registration; dail and register overwrite these with the numbers the
     * library returns.
     */
    public volatile int veCallNo = -1;
    public volatile int regId = -1;
    public volatile boolean isReciveRegisterEvent;
    public volatile WebRtcState webrtcState = WebRtcState.STATE_IDLE;
    public volatile CallState callState = CallState.CALL_IDLE_STATE;
    public volatile PeerConnection.IceGatheringState iceGatheringState;
    public volatile String localSdp;
    public volatile String remoteSdp;
    public String called;
    public String callerUid;
    public String callerName;
    public String iceServer;
    public String iceUser;
    public String icePassword;
    public boolean mediaRtcp;
    /**
     * Zero until ConfigVideo runs; passed to every client that createOffer builds.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    public int camera;
    public SurfaceViewRenderer localRenderer;
    public SurfaceViewRenderer remoteRenderer;
}
