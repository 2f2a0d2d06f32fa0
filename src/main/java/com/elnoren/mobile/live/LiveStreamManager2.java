/*
 * Keeps one process-wide KSYStreamer for pushing a live stream and tracks its state. initStreamer
 * creates and configures the streamer once with the application context and registers this object
 * for its info, error and log callbacks. release tears it down and resets the flags, so a later
 * initStreamer builds a fresh one. onInfo and onError log each code and pass the relevant events
 * to every registered StreamerListener. requestLiveStatus fetches a stream's status on a shared
 * background thread and delivers it to LiveStatusListeners through mainHandler.
 */
package com.elnoren.mobile.live;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.elnoren.mobile.GroupFolderUrls;
import com.fanzhou.util.HttpUtil;
import com.fanzhou.util.StringUtil;
import com.fanzhou.util.ToastUtil;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * <p> 直播流管理类 </p>
 */
public class LiveStreamManager2 implements KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener, StatsLogReport.OnLogEventListener {

	/**
	 * One worker is shared by every status request, so requests run one after another in call
	 * order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	private KSYStreamer streamer;
	private boolean initialized;
	private volatile boolean previewing;
	private volatile boolean recording;
	private volatile boolean muted;
	/**
	 * True while a status request is queued or running; it is written on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean fetching;
	private AtomicLong frameCount;
	private AtomicLong droppedCount;
	private volatile boolean stopped;
	private final Set<StreamerListener> listeners;
	private final Set<LiveStatusListener> statusListeners;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the singleton, which is
	 * the first caller of getInstance. Status results are delivered on that thread, and it must
	 * have a looper.
	 */
	private final Handler mainHandler;
	private Context context;

	private LiveStreamManager2() {
		listeners = new HashSet<>();
		statusListeners = new HashSet<>();
		mainHandler = new Handler();
		frameCount = new AtomicLong();
		droppedCount = new AtomicLong();
	}

	public static LiveStreamManager2 getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void initStreamer(Context context) {
		// Later calls are no-ops until release clears streamer, so these settings apply only on
		// creation.
		if (null == streamer) {

			// Only the application context is stored; onError also shows its toasts with it.
			this.context = context.getApplicationContext();
			streamer = new KSYStreamer(this.context);

			// 推流地址
			streamer.setUrl("rtmp://live-push.example/live/YOUR_STREAM_KEY?vdoid=YOUR_VDOID");
			// preview resolution
			streamer.setPreviewResolution(480, 0);
			// stream resolution
			streamer.setTargetResolution(480, 0);
			// frame rate. fps
			streamer.setPreviewFps(15);
			// frame rate. fps
			streamer.setTargetFps(15);
			// bitrate. kbps
			streamer.setVideoKBitrate(400, 600, 200);
			streamer.getImgTexFilterMgt().setFilter(streamer.getGLRender(), 0);

			// audio sample rate. samples/s
			streamer.setAudioSampleRate(44100);
			// audio bitrate. kbps
			streamer.setAudioKBitrate(48);
			// 设置是否开启镜像，分前置和后置，这里设置前置为镜像
			streamer.setFrontCameraMirror(true);
			streamer.setEncodeMethod(3);
			// 0 竖屏  90 横屏
			streamer.setRotateDegrees(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 90);
			// 是否发送码流数据状态信息
			streamer.setEnableStreamStatModule(true);
			//设置监听
			streamer.setOnInfoListener(this);
			streamer.setOnErrorListener(this);
			streamer.setOnLogEventListener(this);
		}
	}

	public void release() {
		frameCount.set(0);
		droppedCount.set(0);
		// Registered listeners and the fetching flag are not touched by release.
		initialized = false;
		previewing = false;
		recording = false;
		muted = false;
		stopped = false;
		if (null != streamer) {
			streamer.release();
			streamer = null;
		}
		context = null;
	}

	public KSYStreamer getStreamer() {
		return streamer;
	}

	public void addListener(StreamerListener streamerListener) {
		listeners.add(streamerListener);
	}

	public void removeListener(StreamerListener streamerListener) {
		listeners.remove(streamerListener);
	}

	public void addStatusListener(LiveStatusListener liveStatusListener) {
		statusListeners.add(liveStatusListener);
	}

	public void removeStatusListener(LiveStatusListener liveStatusListener) {
		statusListeners.remove(liveStatusListener);
	}

	public boolean isInitialized() {
		// Becomes true only through onInfo's init-done code, and false again on release.
		return initialized;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	public void setPreviewing(boolean previewing) {
		this.previewing = previewing;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public long getFrameCount() {
		return frameCount.get();
	}

	public void setFrameCount(long frameCount) {
		this.frameCount.set(frameCount);
	}

	public long getDroppedCount() {
		return droppedCount.get();
	}

	public void setDroppedCount(long droppedCount) {
		this.droppedCount.set(droppedCount);
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	@Override
	public void onInfo(int what, int msg1, int msg2) {
		// Only the stream-started and init-done codes reach listeners; every other code is just
		// logged.
		switch (what) {
			case 0:
				Log.i("live_tag", "推流成功");
				for (StreamerListener streamerListener : listeners) {
					streamerListener.onStreamStarted();
				}
				break;
			case 1000:
				Log.i("live_tag", "推流初始化完成");
				initialized = true;
				for (StreamerListener streamerListener : listeners) {
					streamerListener.onInitDone();
				}
				break;
			case 3001:
				Log.i("live_tag", "网络状态不佳，当前帧发送时长：" + msg1 + "ms");
				break;
			case 3002:
				// Uses integer division, so an msg1 of 650500 logs as 650.
				Log.i("live_tag", "码率上调：" + msg1 / 1000 + "kbps");
				break;
			case 3003:
				Log.i("live_tag", "码率下调：" + msg1 / 1000 + "kpbs");
				break;
			default:
				Log.i("live_tag", "OnInfo() what：" + what + " msg1：" + msg1 + " msg2：" + msg2);
				break;
		}
	}

	@Override
	public void onError(int what, int msg1, int msg2) {
		// Stays null except for the four permission codes, which pass it on to onPermissionError.
		String tips = null;
		// The first switch logs and shows toasts, and the second dispatches to listeners. Camera
		// service death returns early, so it fires only onCameraServerDied.
		switch (what) {
			case -1009:
				Log.i("live_tag", "URL域名解析失败");
				break;
			case -1010:
				Log.i("live_tag", "向服务器推流失败");
				break;
			case -1006:
				Log.i("live_tag", "网络连接失败");
				break;
			case -1007:
				Log.i("live_tag", "网络连接断开");
				break;
			case -2004:
				Log.i("live_tag", "音频采集PTS差值超过：" + msg1 + "ms");
				break;
			case -1004:
				Log.i("live_tag", "视频编码器初始化失败");
				break;
			case -1003:
				Log.i("live_tag", "视频编码失败");
				break;
			case -1008:
				Log.i("live_tag", "音频编码初始化失败");
				break;
			case -1011:
				Log.i("live_tag", "音频编码失败");
				break;
			case -2001:
				Log.i("live_tag", "摄像头未知错误");
				tips = "摄像头未知错误，请检查是否开启摄像头权限";
				ToastUtil.showToast(context, tips);
				break;
			case -2002:
				Log.i("live_tag", "打开摄像头失败");
				tips = "打开摄像头失败，请检查是否开启摄像头权限";
				ToastUtil.showToast(context, tips);
				break;
			case -2003:
				Log.i("live_tag", "录音开启失败");
				tips = "录音开启失败，请检查是否开启麦克风权限";
				ToastUtil.showToast(context, tips);
				break;
			case -2005:
				Log.i("live_tag", "录音开启未知错误");
				tips = "录音开启未知错误，请检查是否开启麦克风权限";
				ToastUtil.showToast(context, tips);
				break;
			case -2006:
				Log.i("live_tag", "系统Camera服务进程退出");
				// getInstance() is this same object, so this call stops the preview on
				// this.streamer.
				getInstance().getStreamer().stopCameraPreview();
				for (StreamerListener streamerListener : listeners) {
					streamerListener.onCameraServerDied();
				}
				return;
			default:
				Log.i("live_tag", "onError() what：" + what + " msg1：" + msg1 + " msg2：" + msg2);
				break;
		}
		// Every code other than the four permission codes, including unknown ones, reports
		// onStreamError.
		switch (what) {
			case -2001:
			case -2002:
			case -2003:
			case -2005:
				for (StreamerListener streamerListener : listeners) {
					streamerListener.onPermissionError(what, tips);
				}
				break;
			default:
				for (StreamerListener streamerListener : listeners) {
					streamerListener.onStreamError();
				}
				break;
		}
	}

	@Override
	public void onLogEvent(StringBuilder singleLogContent) {
		Log.i("live_tag", "onLogEvent() ：" + singleLogContent);
	}

	public void requestLiveStatus(final String streamName, final String token) {
		// While one request is pending, further calls return without fetching.
		if (!fetching) {
			fetching = true;
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					// Holds one entry keyed by streamName, or stays null on any failure.
					Map<String, Integer> result = null;
					String url = GroupFolderUrls.getLiveStatusUrl(streamName, token);
					try {
						String response = HttpUtil.get(url);
						Logger.d("Live Response Live Status : result = " + response);
						if (!StringUtil.isEmpty(response)) {
							JSONObject jObject = new JSONObject(response);
							String status = jObject.optString("livestatus");
							if (!StringUtil.isEmpty(status)) {
								// A non-numeric status throws here and lands in the catch, leaving
								// result null.
								int st = Integer.parseInt(status);
								result = new HashMap<>();
								result.put(streamName, st);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// An empty response, a missing field, a parse error or a network exception
						// all yield the fallback code 3856. As a result, each request that starts
						// ends with one result posted to the listeners.
						if (null == result) {
							result = new HashMap<>();
							result.put(streamName, 3856);
						}
						final Map<String, Integer> finalMap = result;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The map always holds exactly one entry, so next() cannot fail.
								Map.Entry<String, Integer> entry = finalMap.entrySet().iterator().next();
								for (LiveStatusListener statusListener : statusListeners) {
									statusListener.onLiveStatus(entry.getKey(), entry.getValue());
								}
							}
						});
						// Cleared right after posting, so a new request may start before listeners
						// have seen this result.
						fetching = false;
					}
				}
			});
		}
	}

	/**
	 * Creates the instance on the first getInstance call; class initialization runs once even
	 * under concurrent calls.
	 */
	private static class InstanceHolder {
		private static final LiveStreamManager2 INSTANCE = new LiveStreamManager2();
	}
}
