/*
 * Receives PeerConnection callbacks and turns them into state changes on the owning
 * ZaldaViaJNIImpl's callInfo, posting most of the work onto its looperExecutor. Local ICE
 * candidates are spliced into callInfo.localSdp as they arrive. The gathered SDP goes to the
 * listener as event 100 when gathering completes, or three seconds after gathering starts.
 * isReportSDP keeps that to one report per gathering round. close() and onPeerConnectionClosed
 * share isReport as a monitor, so a close started here blocks its caller until the closed callback
 * wakes it, and that callback then skips the hangup path.
 */
package com.zaldavia.jni.impl;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appspot.apprtc.PeerConnectionEvents;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * PeerConnection 事件回调处理类
 */
public class ConnectionEvent implements PeerConnectionEvents {
	protected String TAG = getClass().getSimpleName();
	
	protected final ZaldaViaJNIImpl zaldaViaJNIImpl;
	
	public ConnectionEvent(ZaldaViaJNIImpl zaldaViaJNIImpl) {
		this.zaldaViaJNIImpl = zaldaViaJNIImpl;
	}
	

	/**
	 * Set once the SDP has been reported for the current gathering round; the COMPLETE handler and
	 * the timeout task both claim it with compareAndSet, so only one of them calls the listener.
	 */
	private AtomicBoolean isReportSDP = new AtomicBoolean(false);
	/**
	 * Also the lock for close(); it starts true so a closed callback with no waiter takes the
	 * hangup path.
	 */
	private AtomicBoolean isReport = new AtomicBoolean(true); 
	/**
	 * Pending gathering timeout; replaced on each GATHERING state and cancelled on COMPLETE or by
	 * cancelTimer().
	 */
	private Timer timer = null;
	/**
	 * Milliseconds from entering GATHERING until the partly gathered SDP is reported anyway.
	 */
	private final static long GATHERING_TIMEOUT = 3000;
	/**
	 * Closes the client, then blocks until onPeerConnectionClosed has run. isReport false means a
	 * thread is waiting here; it is set before the close, so a callback that comes at once still
	 * finds the waiter. If interrupted, it returns without that wakeup.
	 */
	public void close() {
		if(zaldaViaJNIImpl.callInfo.peerConnectionClient != null){
			isReport.set(false);
			zaldaViaJNIImpl.callInfo.peerConnectionClient.close();
			RKCloudLog.i(TAG, "--wait peerconnection closeed end.");
			
			// 等待 onPeerConnectionClosed 唤醒
			synchronized (isReport) {
				try {
					while (!isReport.get()) {
						isReport.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			RKCloudLog.i(TAG, "--wait peerconnection closeed end.");
		}
	}
	
	@Override
	public void onIceConnected() {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onIceConnected-");
				zaldaViaJNIImpl.notifyIceConnected();
				
				// A veCallNo of -1 means no SIP call exists, so ICE connecting without a call or
				// client changes no call state.
				if (zaldaViaJNIImpl.callInfo.peerConnectionClient != null && zaldaViaJNIImpl.callInfo.veCallNo > -1) {
					zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CONNECTED;
					
					// 若状态不是connected状态就首次通知， 防止进入多次
					if (zaldaViaJNIImpl.callInfo.callState != CallInfo.CallState.CALL_CONNECTED_STATE) {
						zaldaViaJNIImpl.callInfo.callState = CallInfo.CallState.CALL_CONNECTED_STATE;
						zaldaViaJNIImpl.notifyInAnswer();
					}
				}
			}
		});
	}
	
	@Override
	public void onIceDisconnected() {
	}
	
	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// 将ice与sdp进行合并
				RKCloudLog.i(TAG, "--onIceCandidate--mid = "+candidate.sdpMid+",  sdp = "+ candidate.sdp);
				
				String localSdp = zaldaViaJNIImpl.callInfo.localSdp;
				if (TextUtils.isEmpty(localSdp)) {
					 RKCloudLog.w(TAG, "--Local SDP was null--");
				} 
				else {
					// The position of the m=audio or m=video line. Any other sdpMid leaves the SDP
					// unchanged.
					int mediaLineIndex = -1;
					if (candidate.sdpMid.compareTo("audio") == 0) {
						mediaLineIndex = localSdp.indexOf("m=audio");// 查找音频头的位置
					}
					
					if (candidate.sdpMid.compareTo("video") == 0) {
						mediaLineIndex = localSdp.indexOf("m=video");// 查找视频头的位置
					}
					
					// Only a media line found after the start of the SDP is spliced; -1 for an
					// absent line or an unmatched sdpMid leaves the text as is.
					if (mediaLineIndex > 0) {
						String lineBreak = "\r\n";
						int offset = localSdp.indexOf(lineBreak, mediaLineIndex);// 媒体头的第1个换行位置
						offset = localSdp.indexOf(lineBreak, offset + 2);// 媒体头的第2个换行位置
						offset = localSdp.indexOf(lineBreak, offset + 2);// 媒体头的第3个换行位置
							
						// 查找是否存在ICE
						int mediaStart = offset + 2;
						int mediaEnd = mediaStart + "a=candidate".length();
						
						while ("a=candidate".compareTo(localSdp.substring(mediaStart, mediaEnd)) == 0) { // 找到最后一个ICE的位置
							mediaStart = localSdp.indexOf(lineBreak, mediaStart)+2;
							mediaEnd = mediaStart + "a=candidate".length();
						}

						// candidate.sdp holds the attribute without its prefix, so "candidate:1 1
						// udp ..." becomes the line "a=candidate:1 1 udp ...\r\n".
						String candidateLine = "a=" + candidate.sdp + "\r\n";
						localSdp = localSdp.substring(0, mediaStart) + candidateLine + localSdp.substring(mediaStart, localSdp.length());
					}
					// Event 100 reads this field later, so a candidate merged after the report is
					// kept here but not sent.
					zaldaViaJNIImpl.callInfo.localSdp = localSdp;
				}//end else
			}//end run()
		});//end runnable

	}
	
	@Override
	public void onPeerConnectionClosed() {

		// close() 正在等待时只唤醒等待线程
		synchronized (isReport) {
			// isReport false means close() is waiting: only that waiter is woken, with no hangup
			// and no notifyCallFree.
			if (!isReport.get()) {
				isReport.set(true); 
				zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSED; 
				RKCloudLog.i(TAG, "onPeerConnectionClosed was called notifyAll.");
				isReport.notifyAll();

				return;
			}
		}
		
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				
				RKCloudLog.i(TAG, "--onPeerConnectionClosed--");
				
				zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSED;
				
				// Hangs up a SIP call that is still open and marks it gone, so later events see no
				// call.
				if (zaldaViaJNIImpl.callInfo.veCallNo > -1) {
					RKCloudLog.i(TAG, "--rk_hangup--"+zaldaViaJNIImpl.callInfo.veCallNo);
					zaldaViaJNIImpl.zaldaViaSipJni.rk_hangup(zaldaViaJNIImpl.callInfo.veCallNo);
					zaldaViaJNIImpl.callInfo.veCallNo = -1;
				}
				
				zaldaViaJNIImpl.notifyCallFree();
			}
		});
		
	}
	
	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// 数据回传应用层
				if (zaldaViaJNIImpl.rkCallStatisticalCallBack != null) {
					zaldaViaJNIImpl.rkCallStatisticalCallBack.onStatisticalDataReciver(reports);
				}
			}
		}); 
	}

	@Override
	public void onPeerConnectionError(final String description) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onPeerConnectionError--"+description);
				int callNo = 0;
				// Read under the callInfo lock, the same lock processCallState holds while
				// detaching peerConnectionClient.
				synchronized(zaldaViaJNIImpl.callInfo) {
					callNo = zaldaViaJNIImpl.callInfo.veCallNo;
				}
				
				// 存在通话时挂断, 否则通知应用层
				if (callNo > -1) {
					zaldaViaJNIImpl.hangup(zaldaViaJNIImpl.callInfo.veCallNo);
				}
				else {
					RKCloudLog.i(TAG, "--recive ice error, report app level");					
					zaldaViaJNIImpl.notifyIceConnectfailed();
				}				
			}
		});
	}

	@Override
	public void onLocalDescription(final SessionDescription sdp) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// onIceCandidate inserts into this text and drops a candidate while it is empty,
				// so candidates arriving before this runs are lost.
				zaldaViaJNIImpl.callInfo.localSdp = sdp.description;
				
				RKCloudLog.i(TAG, "--onLocalDescription sdp : "+zaldaViaJNIImpl.callInfo.localSdp);
			}
		});
	}

	/**
	 * Stops a pending gathering timeout without reporting the SDP.
	 */
	public void cancelTimer() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public void onIceGatheringStateChange(final PeerConnection.IceGatheringState state) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onIceGatheringStateChange--state--"+ state);
				
				zaldaViaJNIImpl.callInfo.iceGatheringState = state;
				
				if (state == PeerConnection.IceGatheringState.COMPLETE) {
					// Reports only if the timeout task has not already done so for this round.
					if (isReportSDP.compareAndSet(false, true)) {
						
						if(timer != null){
							timer.cancel();
							timer = null;
						}
						
						String localSdp = zaldaViaJNIImpl.callInfo.localSdp;
						if (zaldaViaJNIImpl.listener != null && zaldaViaJNIImpl.callInfo.peerConnectionClient != null) {
							zaldaViaJNIImpl.listener.onEvent(100, localSdp);
						}
					} 
				} else if (PeerConnection.IceGatheringState.GATHERING == state) {
					// A new gathering round re-arms reporting and restarts the timeout.
					isReportSDP.set(false);
					
					if(timer != null){
						timer.cancel();
					}
					
					// 收集超时后将已有的SDP上报
					timer = new Timer();
					// Runs on the Timer thread, not the looper executor; the compareAndSet keeps
					// it from reporting a second time alongside the COMPLETE path.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (isReportSDP.compareAndSet(false, true)) {
								
								String localSdp = zaldaViaJNIImpl.callInfo.localSdp;
								// 将积累的ICE与SDP一起回调给应用层
								if (zaldaViaJNIImpl.listener != null && zaldaViaJNIImpl.callInfo.peerConnectionClient != null) {
									zaldaViaJNIImpl.listener.onEvent(100, localSdp);
								}
							}
						}
					}, GATHERING_TIMEOUT);
				}
			}
		});
	}
}
