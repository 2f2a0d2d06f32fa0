/*
 * The setters only store the values that startStream writes into a single POST body. startStream
 * works on a worker thread and, like startCameraPreview, reports through post, which drops reports
 * after release.
 */
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ksyun.media.streamer.logstats.StatsLogReport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the KSY streamer (a camera and an encoder, not rebuilt): a plain device that reports
 * the camera ready (info 1000) when the preview starts, and pushes to its URL over HTTP when the
 * stream starts: info 0 once the server takes it, -1010 when the server refuses it, -1006 when it
 * can't be reached. With the stats module on, each push is followed by one log line. Listeners run
 * on the main thread.
 */
public class KSYStreamer {

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    public static class GLRender {
    }

    public static class ImgTexFilterMgt {
        private int filter;

        public void setFilter(GLRender render, int filter) {
            this.filter = filter;
        }

        /** The filter that the pushed frames take. */
        public int getFilter() {
            return filter;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final GLRender glRender = new GLRender();
    private final ImgTexFilterMgt filterMgt = new ImgTexFilterMgt();
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private StatsLogReport.OnLogEventListener logEventListener;
    private String url;
    private int width;
    private int fps;
    private int videoKBitrate;
    private int audioKBitrate;
    private boolean statModule;
    private volatile boolean released;

    public KSYStreamer(Context context) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPreviewResolution(int width, int height) {
    }

    /**
     * Height is ignored here, unlike the real streamer, which encodes at the full target size.
     */
    public void setTargetResolution(int width, int height) {
        this.width = width;
    }

    public void setPreviewFps(int fps) {
    }

    public void setTargetFps(int fps) {
        this.fps = fps;
    }

    /**
     * Only the initial rate is kept; max and min are ignored, unlike the real streamer, which
     * adapts its bitrate between them.
     */
    public void setVideoKBitrate(int initial, int max, int min) {
        videoKBitrate = initial;
    }

    public GLRender getGLRender() {
        return glRender;
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return filterMgt;
    }

    public void setAudioSampleRate(int rate) {
    }

    public void setAudioKBitrate(int kbps) {
        audioKBitrate = kbps;
    }

    public void setFrontCameraMirror(boolean mirror) {
    }

    public void setEncodeMethod(int method) {
    }

    public void setRotateDegrees(int degrees) {
    }

    public void setEnableStreamStatModule(boolean enable) {
        statModule = enable;
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnLogEventListener(StatsLogReport.OnLogEventListener l) {
        logEventListener = l;
    }

    public void setDisplayPreview(View view) {
    }

    public void startCameraPreview() {
        post(() -> infoListener.onInfo(1000, 0, 0));
    }

    public void stopCameraPreview() {
    }

    public void startStream() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("width=" + width + "&fps=" + fps + "&kbps=" + (videoKBitrate + audioKBitrate)).getBytes());
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    post(() -> errorListener.onError(-1010, code, 0));
                    return;
                }
                post(() -> infoListener.onInfo(0, 0, 0));
                if (statModule && logEventListener != null) {
                    post(() -> logEventListener.onLogEvent(new StringBuilder("kbps=" + (videoKBitrate + audioKBitrate))));
                }
            } catch (IOException e) {
                post(() -> errorListener.onError(-1006, 0, 0));
            }
        }, "KSYStreamer").start();
    }

    /**
     * Does nothing here, so a push already under way still reports; the real streamer stops
     * pushing.
     */
    public void stopStream() {
    }

    public void release() {
        released = true;
    }

    private void post(Runnable report) {
        main.post(() -> {
            if (!released) {
                report.run();
            }
        });
    }
}
