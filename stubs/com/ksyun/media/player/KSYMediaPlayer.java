/*
 * prepareAsync opens the source on one worker thread and start reads it on another. Both send
 * their reports through post, which runs each one on the main looper only if the player is not
 * released by then, so release also drops reports already queued. Nothing is decoded or rendered,
 * unlike the real player.
 */
package com.ksyun.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the KSY media player (a device, not rebuilt): a plain player that opens its data
 * source over HTTP. It reports prepared once the source answers, buffering around the first read,
 * completion when the stream ends, and an error when the source can't be had (-1004 when it can't
 * be reached, MEDIA_ERROR_UNKNOWN with the HTTP code when it refuses). Listeners run on the main
 * thread. It decodes nothing: the position is the count of bytes read.
 */
public class KSYMediaPlayer implements IMediaPlayer {

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public static class Builder {
        public Builder(Context context) {
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer();
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private String dataSource;
    private int connectTimeout = 20;
    private int readTimeout = 30;
    private volatile InputStream stream;
    private volatile boolean playing;
    private volatile boolean released;
    private volatile int position;

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        videoSizeChangedListener = l;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void setBufferTimeMax(float seconds) {
    }

    /** Seconds to connect, and to wait for data. */
    public void setTimeout(int prepareTimeout, int readTimeout) {
        this.connectTimeout = prepareTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * The holder is ignored and no frame is ever drawn, unlike the real player, which renders
     * video into this surface.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public void prepareAsync() {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(dataSource).openConnection();
                connection.setConnectTimeout(connectTimeout * 1000);
                connection.setReadTimeout(readTimeout * 1000);
                int code = connection.getResponseCode();
                if (code != 200) {
                    post(() -> errorListener.onError(this, MEDIA_ERROR_UNKNOWN, code));
                    return;
                }
                stream = connection.getInputStream();
                post(() -> preparedListener.onPrepared(this));
            } catch (IOException e) {
                post(() -> errorListener.onError(this, -1004, 0));
            }
        }, "KSYMediaPlayer").start();
    }

    public void start() {
        if (stream == null || playing) {
            return;
        }
        playing = true;
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 0));
            try {
                int n = stream.read(buffer);
                post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_END, 0));
                while (n > 0 && playing && !released) {
                    position += n;
                    n = stream.read(buffer);
                }
                if (n < 0 && !released) {
                    post(() -> completionListener.onCompletion(this));
                }
            } catch (IOException e) {
                if (!released) {
                    post(() -> errorListener.onError(this, -1004, 0));
                }
            }
        }, "KSYMediaPlayer-play").start();
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Unlike the real player, whose position is in milliseconds of playback, this value only grows
     * by bytes read and wraps past the int range.
     */
    public int getCurrentPosition() {
        return position;
    }

    public void release() {
        released = true;
        playing = false;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // closing a released stream
        }
    }

    private void post(Runnable report) {
        main.post(() -> {
            if (!released) {
                report.run();
            }
        });
    }
}
