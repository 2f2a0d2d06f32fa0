/*
 * Offer, answer and close events all run on one single-thread executor, so onPeerConnectionClosed
 * follows every report queued before it. Statistics instead come from a Timer thread, which reads
 * the capture, camera and video fields as last set.
 */
package org.appspot.apprtc;

import android.content.Context;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for AppRTC's peer connection client (WebRTC media is not part of this program). On its
 * own thread it reports an offer's local description, its ICE gathering with one host candidate a
 * media section, the ICE connection once an answer SDP ("v=...") is set, the close, and while
 * enabled a statistics report each interval. No media flows.
 */
public class PeerConnectionClient {

    private final PeerConnectionEvents events;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private Timer statsTimer;
    private boolean videoEnabled = true;
    private boolean videoSource = true;
    private int width;
    private int height;
    private int fps;
    private int camera;

    /**
     * The context and ICE arguments are ignored: candidates are fixed loopback host entries,
     * unlike WebRTC, which gathers them from the network and the given ICE servers.
     */
    public PeerConnectionClient(Context context, PeerConnectionEvents events, String iceServer, String iceUser,
            String icePassword) {
        this.events = events;
    }

    public void setVideoDisplay(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
    }

    public void createOffer(final boolean video) {
        thread.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n");
            if (video) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n");
            }
            events.onLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            events.onIceGatheringStateChange(PeerConnection.IceGatheringState.GATHERING);
            events.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
            if (video) {
                events.onIceCandidate(new IceCandidate("video", 1, "candidate:2 1 udp 2122260223 127.0.0.1 50002 typ host"));
            }
            events.onIceGatheringStateChange(PeerConnection.IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        thread.execute(() -> {
            if (sdp.description != null && sdp.description.startsWith("v=")) {
                events.onIceConnected();
            } else {
                events.onPeerConnectionError("bad remote description");
            }
        });
    }

    public synchronized void enableStatsEvents(boolean enable, long interval) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer("stats");
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    events.onPeerConnectionStatsReady(new StatsReport[] { new StatsReport("media", "ssrc",
                            System.currentTimeMillis(), new StatsReport.Value[] {
                                    new StatsReport.Value("videoEnabled", String.valueOf(videoEnabled && videoSource)),
                                    new StatsReport.Value("frameSize", width + "x" + height + "@" + fps),
                                    new StatsReport.Value("camera", String.valueOf(camera)) }) });
                }
            }, interval, interval);
        }
    }

    public void startVideoSource() {
        videoSource = true;
    }

    public void stopVideoSource() {
        videoSource = false;
    }

    public void setVideoEnabled(boolean enable) {
        videoEnabled = enable;
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void switchCamera(int camera) {
        this.camera = camera;
    }

    public void close() {
        enableStatsEvents(false, 0);
        thread.execute(events::onPeerConnectionClosed);
    }
}
