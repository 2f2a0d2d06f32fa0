/*
 * Holds one KSYMediaPlayer in a process-wide singleton, relays its events to LivePlayerListener
 * objects, and also keeps the current LiveInfo. requestLiveStatus fetches a JSON live status on
 * one worker thread and hands a single (streamName, status) pair to each LiveStatusListener on the
 * handler's thread; it falls back to a fixed default code when the fetch or parse fails.
 * reportView posts a view record on a second worker, so status and view requests never wait on
 * each other. reset re-arms firstStart so the next view report is marked as the first. release
 * also drops the player, the LiveInfo and any listener notifications still waiting in the handler.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.user.UserInfo;
import com.fanzhou.util.NetUtil;
import com.fanzhou.util.StringUtil;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.orhanobut.logger.Logger;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class LiveStreamManager implements IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
                                         IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
                                         IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener,
                                         IMediaPlayer.OnVideoSizeChangedListener {
    /** 实例持有者 */
    private static class InstanceHolder {
        /**
         * Holder idiom: the JVM builds the instance once, on the first getInstance call.
         */
        private static final LiveStreamManager instance = new LiveStreamManager();
    }

    /**
     * Separate single-thread executors: status requests run in order among themselves, and a slow
     * status fetch cannot delay a view report.
     */
    private final static ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
    private final static ExecutorService viewExecutor = Executors.newSingleThreadExecutor();

    private Context appContext;
    private KSYMediaPlayer player;
    private volatile boolean playing;
    private volatile boolean buffering;
    private volatile boolean reloading;
    /**
     * Set while a status request is running, so overlapping requestLiveStatus calls are dropped.
     */
    private volatile boolean requesting;
    private volatile boolean viewRequesting;
    /**
     * True until a view post returns without throwing. reset sets it back to true.
     */
    private volatile boolean firstStart = true;
    /**
     * Changed only through setLiveInfo; release sets it to null.
     */
    private LiveInfo liveInfo;
    private final Set<LivePlayerListener> playerListeners = new HashSet<>();
    private final Set<LiveStatusListener> statusListeners = new HashSet<>();
    private final Set<LiveViewListener> viewListeners = new HashSet<>();
    /**
     * Bound to the Looper of the thread that first calls getInstance; every status and view
     * notification runs there.
     */
    private final Handler handler = new Handler();

    private LiveStreamManager() {
    }

    public static LiveStreamManager getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        // Builds the player only once; later calls keep it and ignore their context argument.
        if (player == null) {
            // The application context keeps this long-lived object from holding a reference to a
            // short-lived context.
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

    public void release() {
        // Also re-arms firstStart, so after release and init the next view report again sends
        // isStart "0".
        reset();

        if (player != null) {
            player.release();
            player = null;
        }
        if (liveInfo != null) {
            liveInfo = null;
        }
        // A null token removes every pending callback, so listener notifications posted by
        // finished requests but not yet run are discarded. A request still running can post again
        // afterwards.
        handler.removeCallbacksAndMessages(null);
        appContext = null;
    }

    /**
     * Touches only the flags; the player and listeners stay as they are.
     */
    public void reset() {
        this.playing = false;
        this.buffering = false;
        this.reloading = false;
        this.firstStart = true;
    }

    public void addPlayerListener(LivePlayerListener l) {
        playerListeners.add(l);
    }

    public void removePlayerListener(LivePlayerListener l) {
        playerListeners.remove(l);
    }

    public void addStatusListener(LiveStatusListener l) {
        statusListeners.add(l);
    }

    public void removeStatusListener(LiveStatusListener l) {
        statusListeners.remove(l);
    }

    public void addViewListener(LiveViewListener l) {
        viewListeners.add(l);
    }

    public void removeViewListener(LiveViewListener l) {
        viewListeners.remove(l);
    }

    public KSYMediaPlayer getPlayer() {
        return player;
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    public void setLiveInfo(LiveInfo liveInfo) {
        this.liveInfo = liveInfo;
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

    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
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
        switch (what) {
            // Only the log text varies. Code -1004 is logged as a network timeout, and every code
            // reaches the listeners' onError.
            case -1004:
                Log.e("live_tag", "网络连接超时" + what + ",extra:" + extra);
                break;
            case KSYMediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e("live_tag", "OnErrorListener, Error Unknown:" + what + ",extra:" + extra);
                break;
            default:
                Log.e("live_tag", "OnErrorListener, Error:" + what + ",extra:" + extra);
        }

        for (LivePlayerListener l : playerListeners) {
            l.onError();
        }
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Other info codes are ignored. 40020 and 50001 map to onReloading and onReloadSucceed, as
        // their log text says.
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
        Log.d("live_tag", "onVideoSizeChanged()");
        for (LivePlayerListener l : playerListeners) {
            l.onVideoSizeChanged(iMediaPlayer, width, height, sarNum, sarDen);
        }
    }

    /**
     * 请求直播状态
     */
    public void requestLiveStatus(final String streamName, final String vdoId) {
        // Calls made while a status request is running are dropped.
        if (!requesting) {
            requesting = true;
            requestExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The URL is built on the worker thread from the arguments captured at call
                    // time.
                    String url = GroupFolderUrls.getLiveStatusUrl(streamName, vdoId);
                    Map<String, Integer> result = null;
                    try {
                        String jsonStr = NetUtil.getString(url);
                        Logger.d("Live Response Live Status : result = " + jsonStr);

                        // An empty response, or a missing or empty livestatus field, leaves result
                        // null so that the default in finally applies.
                        if (!StringUtil.isEmpty(jsonStr)) {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String status = jsonObject.optString("livestatus");

                            if (!StringUtil.isEmpty(status)) {
                                // parseInt throws on non-numeric text, and the catch below turns
                                // that into the default. Example: {"livestatus":"1"} gives
                                // {streamName: 1}, while "abc" gives {streamName: 3856}.
                                int liveStatus = Integer.parseInt(status);
                                result = new HashMap<>();
                                result.put(streamName, liveStatus);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // 请求失败时使用的默认状态
                        if (result == null) {
                            result = new HashMap<>();
                            result.put(streamName, 3856);
                        }

                        // At this point the map always holds exactly one entry, either parsed or
                        // default, so the next() call below cannot fail.
                        final Map<String, Integer> finalResult = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map.Entry<String, Integer> entry = finalResult.entrySet().iterator().next();

                                for (LiveStatusListener l : statusListeners) {
                                    l.onLiveStatus(entry.getKey(), entry.getValue());
                                }
                            }
                        });
                        // Cleared in finally so that a failed fetch does not block later status
                        // requests.
                        requesting = false;
                    }
                }
            });
        }
    }

    /**
     * Same flow as the status request, but on viewExecutor and guarded by viewRequesting, so a
     * report and a status fetch can run at the same time.
     */
    public void reportView(final UserInfo userInfo, final String streamName, final String vdoId) {
        if (!viewRequesting) {
            viewRequesting = true;
            viewExecutor.execute(new Runnable() {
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
                        // Sends "0" until a post succeeds and "1" after that, until reset or
                        // release sets firstStart back to true.
                        entity.addPart("isStart", new StringBody((firstStart ? 0 : 1) + "", Charset.forName("UTF-8")));
                        String result = NetUtil.postEntity(urlString, entity);
                        // Reached only if postEntity did not throw, so a failed first report is
                        // resent with isStart "0".
                        firstStart = false;

                        Log.d("live_tag", "Live Response View Status : result = " + result);
                    } catch (Exception e) {
                        Log.e("live_tag", Log.getStackTraceString(e));
                    } finally {
                        // Listeners are notified on the handler thread even after an exception.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (LiveViewListener l : viewListeners) {
                                    l.onViewReported();
                                }
                            }
                        });
                        // Cleared in finally so that later reports are not blocked after a
                        // failure.
                        viewRequesting = false;
                    }
                }
            });
        }
    }
}
