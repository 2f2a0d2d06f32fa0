/*
 * Wraps one KSYMediaPlayer in a process-wide singleton, registers itself as each of the player's
 * event listeners, and passes those events on to every registered LivePlayerListener. Callers must
 * call init before getPlayer returns a player; release destroys it, and a later init builds a new
 * one. The playing, buffering and reloading flags are set only through the setters and cleared by
 * release. reportView posts a view record on a single background thread, then notifies each
 * LiveViewListener on the handler's thread, whether the post succeeded or failed.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.user.UserInfo;
import com.fanzhou.util.NetUtil;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class LivePlayerManager implements IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
                                          IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
                                          IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener,
                                          IMediaPlayer.OnVideoSizeChangedListener {
    /** 实例持有者 */
    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
         * initialisation makes that creation happen once.
         */
        private static final LivePlayerManager instance = new LivePlayerManager();
    }

    /**
     * One worker thread, so view reports run one at a time in submission order.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context appContext;
    private KSYMediaPlayer player;
    /**
     * Volatile so that writes made on the executor thread or through the setters are seen by other
     * threads.
     */
    private volatile boolean playing;
    private volatile boolean buffering;
    private volatile boolean reloading;
    private volatile boolean viewRequesting;
    /**
     * True until the first view post returns without throwing; it decides the isStart value sent
     * by reportView.
     */
    private volatile boolean firstStart = true;
    /**
     * HashSet, so adding the same listener twice keeps one entry, and notification order is
     * unspecified. A listener that adds or removes listeners from inside a callback can make the
     * for-each loops throw ConcurrentModificationException.
     */
    private final Set<LivePlayerListener> playerListeners = new HashSet<>();
    private final Set<LiveViewListener> viewListeners = new HashSet<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton,
     * meaning the first caller of getInstance; listener callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    private LivePlayerManager() {
    }

    public static LivePlayerManager getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        // Runs only when no player exists, so repeated calls keep the first player and ignore the
        // new context.
        if (player == null) {
            // Keeps the application context so the long-lived singleton holds no reference to a
            // short-lived context such as an Activity.
            appContext = context.getApplicationContext();
            player = new KSYMediaPlayer.Builder(appContext).build();
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnInfoListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            player.setScreenOnWhilePlaying(true);
            // 缓冲区最大为3秒
            player.setBufferTimeMax(3.0f);
            player.setTimeout(20, 30);
        }
    }

    /**
     * Clears the state flags and frees the player. Registered listeners, viewRequesting and
     * firstStart are left as they are.
     */
    public void release() {
        this.playing = false;
        this.buffering = false;
        this.reloading = false;

        // The null check means calls after the first do nothing more.
        if (player != null) {
            player.release();
            player = null;
        }
        appContext = null;
    }

    /**
     * Null before init and after release.
     */
    public KSYMediaPlayer getPlayer() {
        return player;
    }

    public void addPlayerListener(LivePlayerListener l) {
        playerListeners.add(l);
    }

    public void removePlayerListener(LivePlayerListener l) {
        playerListeners.remove(l);
    }

    public void addViewListener(LiveViewListener l) {
        viewListeners.add(l);
    }

    public void removeViewListener(LiveViewListener l) {
        viewListeners.remove(l);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isReloading() {
        return reloading;
    }

    public void setReloading(boolean reloading) {
        this.reloading = reloading;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {

    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.i("live_tag", "onCompletion()");
        for (LivePlayerListener l : playerListeners) {
            l.onCompletion();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Only the log text depends on the code. Code -1004 is logged as a network timeout.
        switch (what) {
            case -1004:
                Log.e("live_tag", "网络连接超时" + what + ",extra:" + extra);
                break;
            case KSYMediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e("live_tag", "OnErrorListener, Error Unknown:" + what + ",extra:" + extra);
                break;
            default:
                Log.e("live_tag", "OnErrorListener, Error:" + what + ",extra:" + extra);
        }

        // Every listener gets the same onError call, whatever the code.
        for (LivePlayerListener l : playerListeners) {
            l.onError();
        }
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Any code not listed here is ignored. 40020 and 50001 are forwarded as reload start and
        // reload success, as their log text says.
        switch (what) {
            case KSYMediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d("live_tag", "Buffering Start.");
                for (LivePlayerListener l : playerListeners) {
                    l.onBufferingStart();
                }
                break;
            case KSYMediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d("live_tag", "Buffering End.");
                for (LivePlayerListener l : playerListeners) {
                    l.onBufferingEnd();
                }
                break;
            case 40020:
                Log.d("live_tag", "reload video");
                for (LivePlayerListener l : playerListeners) {
                    l.onReloading();
                }
                break;
            case 50001:
                Log.d("live_tag", "Succeed to reload video.");
                for (LivePlayerListener l : playerListeners) {
                    l.onReloadSucceed();
                }
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.d("live_tag", "onPrepared()");
        for (LivePlayerListener l : playerListeners) {
            l.onPrepared();
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        Log.e("live_tag", "onSeekComplete()");
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        for (LivePlayerListener l : playerListeners) {
            l.onVideoSizeChanged(iMediaPlayer, width, height, sarNum, sarDen);
        }
    }

    /**
     * Calls made while a report is still running are dropped, not queued.
     */
    public void reportView(final UserInfo userInfo, final String streamName, final String vdoId) {
        if (!viewRequesting) {
            viewRequesting = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String urlString = GroupFolderUrls.getLiveViewUrl();
                        MultipartEntity entity = new MultipartEntity();
                        entity.addPart("streamName", new StringBody(streamName, Charset.forName("UTF-8")));
                        entity.addPart("vdoid", new StringBody(vdoId, Charset.forName("UTF-8")));

                        entity.addPart("puid", new StringBody(userInfo.getPuid(), Charset.forName("UTF-8")));
                        entity.addPart("iconUrl", new StringBody(userInfo.getAvatarUrl(), Charset.forName("UTF-8")));
                        entity.addPart("userName", new StringBody(userInfo.getRealName(), Charset.forName("UTF-8")));
                        // Sends "0" on the first report and "1" after that. firstStart turns false
                        // only once postEntity returns, so if the first post throws, the next
                        // report still sends "0".
                        entity.addPart("isStart", new StringBody((firstStart ? 0 : 1) + "", Charset.forName("UTF-8")));
                        String result = NetUtil.postEntity(urlString, entity);
                        firstStart = false;

                        Log.d("live_tag", "Live Response View Status : result = " + result);
                    } catch (Exception e) {
                        Log.e("live_tag", Log.getStackTraceString(e));
                    } finally {
                        // Posted from finally, so view listeners hear back on the handler thread
                        // even when building or posting the request failed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (LiveViewListener l : viewListeners) {
                                    l.onViewReported();
                                }
                            }
                        });
                        // Cleared in finally so that one failed request does not block every later
                        // report.
                        viewRequesting = false;
                    }
                }
            });
        }
    }

}
