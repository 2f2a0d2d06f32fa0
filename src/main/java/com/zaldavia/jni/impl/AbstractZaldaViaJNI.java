/*
 * Settings calls store their values in one CallInfo and also push them to the current WebRTC
 * client when one exists, so createOffer applies settings made before a call to the client it
 * builds. register and dail run on the single event executor and block until the library answers,
 * recording the registration and call numbers there so that events queued after them see those
 * numbers. hangup, hold and SendText go straight to the native wrapper. unInitializeVe and the
 * notify methods let subclasses reset per-call state and report call-state changes to the listener
 * as event 1.
 */
package com.zaldavia.jni.impl;

import android.content.Context;

import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.zaldavia.jni.ZaldaViaJNI;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The engine's own part: it keeps the call's state, hands signalling to the native SIP/IAX
 * library and media to WebRTC, and tells its listener what happens. Events run in order on its
 * executor.
 */
public abstract class AbstractZaldaViaJNI implements ZaldaViaJNI {

    /**
     * Takes the runtime class name, so each subclass logs under its own tag.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final CallInfo callInfo = new CallInfo();
    /**
     * Single-threaded executor on which library calls and engine events run in order; the
     * constructor names it and starts it once.
     */
    protected final LooperExecutor looperExecutor = new LooperExecutor();
    protected final ZaldaViaSipJni zaldaViaSipJni = new ZaldaViaSipJni(this);
    /**
     * Assigned outside this class; createOffer passes it to each new client and unInitializeVe
     * calls cancelTimer on it, so it must be set before either runs.
     */
    protected ConnectionEvent peerConnectionEvent;
    /**
     * Volatile so that a listener swapped by changeListener is seen by other threads; readers copy
     * it once before using it.
     */
    protected volatile StatusListener listener;
    protected Context context;

    protected AbstractZaldaViaJNI() {
        looperExecutor.setName("zaldavia_engine_event");
        looperExecutor.requestStart();
    }

    @Override
    public int getCurrentCallno() {
        return callInfo.veCallNo;
    }

    @Override
    public void changeListener(StatusListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void initMediaServer(String iceServer, String userName, String password) {
        callInfo.iceServer = iceServer;
        callInfo.iceUser = userName;
        callInfo.icePassword = password;
    }

    @Override
    public void rkcall_media_rtcp(boolean enable) {
        callInfo.mediaRtcp = enable;
    }

    @Override
    public void setcallerid(String uid, String name) {
        callInfo.callerUid = uid;
        callInfo.callerName = name;
    }

    @Override
    public int register(final String callId, final String user, final String pwd, final String host) {
        return onExecutor(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Cleared before each attempt, so a flag left over from an earlier registration
                // does not count for this one.
                callInfo.isReciveRegisterEvent = false;
                callInfo.regId = zaldaViaSipJni.rk_register(callId, user, pwd, host);
                return callInfo.regId;
            }
        });
    }

    /**
     * Runs a call into the library on the executor and waits for it, so that the library's events
     * about it, queued on the same executor, find its id recorded.
     */
    private int onExecutor(Callable<Integer> call) {
        // Blocks the calling thread until the executor has run the call; an interruption or a
        // thrown exception is logged and returns -1, the same value CallInfo uses for no call.
        FutureTask<Integer> task = new FutureTask<>(call);
        looperExecutor.execute(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            RKCloudLog.w(TAG, "library call failed", e);
            return -1;
        }
    }

    @Override
    public void createOffer(boolean video) {
        // Built on the caller's thread from the ICE settings stored by initMediaServer; the stored
        // renderers, capture format and camera are applied, so choices made before the call take
        // effect.
        PeerConnectionClient client = new PeerConnectionClient(context, peerConnectionEvent, callInfo.iceServer,
                callInfo.iceUser, callInfo.icePassword);
        client.setVideoDisplay(callInfo.localRenderer, callInfo.remoteRenderer);
        client.changeCaptureFormat(callInfo.videoWidth, callInfo.videoHeight, callInfo.videoFps);
        client.switchCamera(callInfo.camera);
        // The client and the WebRTC state are stored together under the callInfo lock, and before
        // createOffer, so the client is already recorded when its offer comes back.
        synchronized (callInfo) {
            callInfo.peerConnectionClient = client;
            callInfo.webrtcState = CallInfo.WebRtcState.STATE_CONNECTING;
        }
        client.createOffer(video);
    }

    @Override
    public int dail(final String roomId, final String host, final String user, final String callId, final String cid,
            final String sdp) {
        return onExecutor(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Recorded on the executor, so getCurrentCallno and the events queued after the
                // dial see the new call number.
                callInfo.veCallNo = zaldaViaSipJni.rk_dial(roomId, host, user, callId, cid, sdp);
                return callInfo.veCallNo;
            }
        });
    }

    @Override
    public void hangup(int callNo) {
        zaldaViaSipJni.rk_hangup(callNo);
    }

    @Override
    public void hold(int callNo, int hold) {
        zaldaViaSipJni.rk_hold(callNo, hold);
    }

    @Override
    public void SendText(int callNo, String text) {
        zaldaViaSipJni.rk_send_text(callNo, text);
    }

    @Override
    public void muteVideo(boolean mute) {
        // Reads the volatile client once, so the null check and the call use the same instance;
        // with no client the mute is dropped, unlike the video format and camera, which are
        // stored.
        PeerConnectionClient client = callInfo.peerConnectionClient;
        if (client != null) {
            client.setVideoEnabled(!mute);
        }
    }

    @Override
    public void ConfigVideo(int callNo, int width, int height, int fps) {
        // Stored for the next client that createOffer builds and applied at once to any current
        // client; for example, 640, 480, 15 sets a capture of 640x480 at 15 fps.
        callInfo.videoWidth = width;
        callInfo.videoHeight = height;
        callInfo.videoFps = fps;
        PeerConnectionClient client = callInfo.peerConnectionClient;
        if (client != null) {
            client.changeCaptureFormat(width, height, fps);
        }
    }

    @Override
    public void SetCamera(int callNo, int camera, int orientation) {
        callInfo.camera = camera;
        PeerConnectionClient client = callInfo.peerConnectionClient;
        if (client != null) {
            client.switchCamera(camera);
        }
    }

    @Override
    public void setVideoDisplay(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        callInfo.localRenderer = local;
        callInfo.remoteRenderer = remote;
        PeerConnectionClient client = callInfo.peerConnectionClient;
        if (client != null) {
            client.setVideoDisplay(local, remote);
        }
    }

    /** Forgets the media of the call that ended. */
    protected void unInitializeVe() {
        // Resets only per-call media state; the ICE, caller, video and registration settings stay
        // for the next call.
        callInfo.callState = CallInfo.CallState.CALL_IDLE_STATE;
        callInfo.localSdp = null;
        callInfo.remoteSdp = null;
        callInfo.iceGatheringState = null;
        callInfo.sipMessage.clear();
        peerConnectionEvent.cancelTimer();
    }

    protected void notifyIceConnected() {
        RKCloudLog.i(TAG, "ice connected");
    }

    /** The call is answered: call state 4 (active). */
    protected void notifyInAnswer() {
        notifyCallState(4);
    }

    /** The call is over: call state 0 (idle). */
    protected void notifyCallFree() {
        notifyCallState(0);
    }

    /** The media could not connect: the call ends, call state 0. */
    protected void notifyIceConnectfailed() {
        notifyCallState(0);
    }

    /**
     * Sends event 1 with the JSON fields activity and callNo; with call number 7, notifyInAnswer
     * sends {"activity":4,"callNo":7}. If no listener is set, the change is dropped.
     */
    private void notifyCallState(int activity) {
        StatusListener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onEvent(1, new JSONObject().put("activity", activity).put("callNo", callInfo.veCallNo).toString());
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "notify", e);
        }
    }
}
