package com.zaldavia.jni;

import android.content.Context;

import com.zaldavia.jni.impl.ZaldaViaJNIImpl;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import org.webrtc.SurfaceViewRenderer;

/**
 * The call engine: SIP/IAX signalling through the native library and media through WebRTC. Its
 * events reach the {@link StatusListener}: 0 register reply, 1 call state, 4 conference text, 100
 * the local offer SDP.
 */
public interface ZaldaViaJNI {

    interface StatusListener {
        void onEvent(int type, String jsonString);
    }

    static ZaldaViaJNI getInstance() {
        return ZaldaViaJNIImpl.getInstance();
    }

    /** Where the native library's events enter the engine. */
    void onEvent(int type, String jsonString);

    /** The number of the call in progress, -1 when there is none. */
    int getCurrentCallno();

    void changeListener(StatusListener listener, Context context);

    void initMediaServer(String iceServer, String userName, String password);

    void rkcall_media_rtcp(boolean enable);

    void setcallerid(String uid, String name);

    /** Registers with the conference server at host:port; the reply comes as event 0 with the id returned. */
    int register(String callId, String user, String pwd, String host);

    /** Creates the local offer, with video or not; its SDP comes as event 100. */
    void createOffer(boolean video);

    /** Dials the room with the offer SDP; gives the call number. */
    int dail(String roomId, String host, String user, String callId, String cid, String sdp);

    void hangup(int callNo);

    void hold(int callNo, int hold);

    void SendText(int callNo, String text);

    void muteVideo(boolean mute);

    void ConfigVideo(int callNo, int width, int height, int fps);

    void SetCamera(int callNo, int camera, int orientation);

    void setVideoDisplay(SurfaceViewRenderer local, SurfaceViewRenderer remote);

    void getStatisticalData(boolean enable, RKCallStatisticalCallBack callBack, long interval);
}
