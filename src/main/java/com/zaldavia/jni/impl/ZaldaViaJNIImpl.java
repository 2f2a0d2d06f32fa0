/*
 * Shared instance that receives native SIP events through onEvent, decodes their JSON, keeps
 * callInfo and the WebRTC peer connection in step, and forwards results to the listener. Every
 * event but type 3 is handed to looperExecutor with asyExecute; ConnectionEvent posts its
 * callbacks to the same executor. A register event is accepted once, for the current regId.
 * Call-state events drive the call: ringing stores the remote SDP, answer applies it to the peer
 * connection, and free tears down registration, engine and connection. Call messages start or stop
 * the local video source.
 */
package com.zaldavia.jni.impl;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;
import com.calvodor.foundation.common.util.RKCloudLog;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class ZaldaViaJNIImpl extends AbstractZaldaViaJNI  {
	/**
	 * Created eagerly at class load; getInstance and getInnerInstance return this same object,
	 * typed as the public interface or as this class.
	 */
	private static final ZaldaViaJNIImpl INSTANCE = new ZaldaViaJNIImpl();

	private ZaldaViaJNIImpl() {
		// ConnectionEvent gets this instance, so its callbacks act on this object's callInfo and
		// executor.
		peerConnectionEvent = new ConnectionEvent(this);
	}

	public static ZaldaViaJNI getInstance() {
		return INSTANCE;
	}

	public static ZaldaViaJNIImpl getInnerInstance() {
		return INSTANCE;
	}
	
	/**
	 * Receiver of stats reports from ConnectionEvent; null turns forwarding off.
	 */
	protected RKCallStatisticalCallBack rkCallStatisticalCallBack;
	/**
	 * 获取统计数据
	 * @param enable true, false
	 * @param rkCallStatisticalCallBack
	 * @param interval
	 */
	@Override
	public void getStatisticalData(boolean enable, RKCallStatisticalCallBack rkCallStatisticalCallBack, long interval) {
		// Disabling drops the callback at once. The client setting is applied only when a peer
		// connection exists, so enabling earlier only stores the callback.
		if(enable){
			this.rkCallStatisticalCallBack = rkCallStatisticalCallBack;
		}else{
			this.rkCallStatisticalCallBack = null;
		}
		
		if(callInfo.peerConnectionClient != null){
			callInfo.peerConnectionClient.enableStatsEvents(enable, interval);
		}
	}
	
	@Override
	public void onEvent(final int type, final String jsonString) {
		RKCloudLog.d(TAG, "--onEvent "+" type : "+type+", jsonEvent : "+jsonString);
		
		/*
		 * 统计事件不加进队列顺序执行
		 */
		if(type == 3){// sip统计信息
			return;
		}else{
			// All other types are handled off the caller's thread; type and jsonString are final
			// so the Runnable can capture them.
			looperExecutor.asyExecute(new Runnable() {
				@Override
				public void run() {
					switch (type) {
					case 0:// 注册回调
						processRegisterEvent(jsonString);
						break;
					case 1:// 呼叫回调
				    	processCallState(jsonString);
						break;
					case 2:// 接收到呼叫透传消息
						processCallMessage(jsonString);
						break;
					case 3:// sip统计信息
						break;
					case 4:// 控制信息回调
						processControlEvent(jsonString);
						break;
					// Unknown types pass straight to the listener under the same type number.
					default:// 其他回调
						if(listener != null){
							listener.onEvent(type, jsonString);
						}
						break;
					}
					
				}
			});
		}
		
	}

	private void processControlEvent(String jsonString) {
		RKCloudLog.i(TAG, "--onRecive Control Event-"+jsonString);
		
		if(listener!=null)
			listener.onEvent(4, jsonString);
	}

	private void processCallMessage(String jsonString) {
		RKCloudLog.i(TAG, "--receive call message : " + jsonString);

		try {
			JSONObject json = new JSONObject(jsonString);
			int callNo = json.getInt("callNo");
			String info = json.getString("info");

			// sipMessage keeps every info string seen, so a repeated message is ignored entirely,
			// including its listener event.
			if (callInfo.sipMessage.contains(info)) {
				RKCloudLog.w(TAG, "--reciver call message, but message was recived.");
				return;
			}
			
			callInfo.sipMessage.add(info);

			// info is itself JSON: for example {"type":1,"value":2} starts the local video source
			// and value 4 stops it; other values are only echoed back.
			json = new JSONObject(info);
			final int type = json.getInt("type");
			switch (type) {
				case 1:
					final int value = json.getInt("value");
					if (2 == value) {
						RKCloudLog.i(TAG, "receive call message video start.");
						if(callInfo.peerConnectionClient != null){
							callInfo.peerConnectionClient.startVideoSource();
						}
					}else if (4 == value) {
						RKCloudLog.i(TAG, "receive call message video stop.");
						if(callInfo.peerConnectionClient != null){
							callInfo.peerConnectionClient.stopVideoSource();
						}
					}
					
					// The reply carries the current veCallNo rather than the message's callNo, and
					// only type 1 gets a reply.
					JSONObject rspJson = new JSONObject();
					rspJson.put("type", type);
					rspJson.put("value", value);
					rspJson.put("callNo", callInfo.veCallNo);
					if(listener != null){
						listener.onEvent(4, rspJson.toString());
					}
					break;
			} // end switch
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processCallState(String jsonString) {
		try {
			// Cleared when the event must not reach the listener: a call free that closed a peer
			// connection, or a repeated answer.
			boolean isCallState = true;
			JSONObject json = new JSONObject(jsonString);
			final int callNo = json.getInt("callNo");
			final int state = json.getInt("state");
			
			RKCloudLog.i(TAG, "--callNo : " + callNo + ", state : " + state+"-");
			
			JSONObject eventJson = new JSONObject();
			switch (state) {
				case 0:
					RKCloudLog.i(TAG, "--call_free-"+jsonString);

					// A free for a call other than the current one is dropped with no listener
					// event.
					if (callInfo.veCallNo != callNo) {
						RKCloudLog.w(TAG, "--reciver call free, but callNo not equals.");
						return;
					}
					
					callInfo.veCallNo = -1;
					
					if (callInfo.regId > -1) {
						zaldaViaSipJni.rk_unregister(callInfo.regId);
						callInfo.regId = -1;
					}
					unInitializeVe();

					// The client is detached under the callInfo lock before close(), so other
					// paths see null from then on. Unless close() is waiting, the later
					// onPeerConnectionClosed finds veCallNo -1, skips the hangup and calls
					// notifyCallFree. That is why this event is not also reported here.
					synchronized (callInfo) {
						PeerConnectionClient peerConnectionClient = callInfo.peerConnectionClient;
						RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()-step 1-");
						
						callInfo.peerConnectionClient = null;
						if(peerConnectionClient != null){
							callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSING;
							
							RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()--step 2-");
							peerConnectionClient.close();
							isCallState = false;
						}
					}
				break;
				case 1:
					RKCloudLog.i(TAG, "--call_out_going-"+jsonString);
				break;
				case 2:
					RKCloudLog.i(TAG, "--call_ring-");

					String remoteInfoJson = json.getString("info");
					if (TextUtils.isEmpty(remoteInfoJson)) {
						// 对方无SDP时不通知应用层
						return;
					}

					// The caller id travels as the last SDP line: for example
					// i={"cid":"c1","uid":"u1"} gives cid c1 and sets called to u1. A last line
					// that doesn't split into exactly two parts on = is ignored.
					String[] parseResult = remoteInfoJson.split("\r\n");

					String callIdPair = parseResult[parseResult.length-1];
					String[] splitResult = callIdPair.split("=");// should start with i=

					if (null != splitResult && 2 == splitResult.length && "i".equals(splitResult[0])) {
						String callIdJson = splitResult[1];

						RKCloudLog.i(TAG, "--callIdJson-Json-"+ callIdJson);
						JSONObject callIdObject = new JSONObject(callIdJson);
						callIdJson = callIdObject.optString("cid", ""); // allow empty
						callInfo.called = callIdObject.optString("uid", "");

						RKCloudLog.i(TAG, "--callId-"+ callIdJson);
						eventJson.put("cid", callIdJson);
					}

					// Ringing adopts the incoming callNo and keeps the full remote text, call-id
					// line included.
					callInfo.veCallNo = callNo;
					callInfo.remoteSdp = remoteInfoJson;
					RKCloudLog.i(TAG, "--call_ring-veCallNo-"+callInfo.veCallNo);
				break;
				case 3:
					RKCloudLog.i(TAG, "--call_ring_back-"+jsonString);
				break;
				case 4:
					RKCloudLog.i(TAG, "--in_answer--");

					if (callInfo.veCallNo != callNo) {
						RKCloudLog.w(TAG,"--reciver in answer, but callNo not equals.");
						return;
					}

					String remoteSdp = json.optString("info", "");
					// Only text that starts like SDP (v=) is applied, as an ANSWER, and only while
					// a peer connection exists.
					if (!TextUtils.isEmpty(remoteSdp) && remoteSdp.startsWith("v=")){
						PeerConnectionClient peerConnectionClient;
						synchronized (callInfo) {
							peerConnectionClient = callInfo.peerConnectionClient;
							if (peerConnectionClient != null) {
								callInfo.remoteSdp = remoteSdp;
								final SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
								peerConnectionClient.setRemoteDescription(sdp);
							}
						}
					} 
						
					// 仅在首次进入连接状态时通知
					if (callInfo.callState != CallInfo.CallState.CALL_CONNECTED_STATE) {
						callInfo.callState = CallInfo.CallState.CALL_CONNECTED_STATE;
					} 
					else {
						isCallState = false;
					}
				break;
				default:// 其他状态
					RKCloudLog.w(TAG, "--call_other_event--" + jsonString);
				break;
			}

			// Sends the state as activity along with the current veCallNo, which for a free is
			// already -1.
			if (isCallState) {
				eventJson.put("activity", state);
				eventJson.put("callNo", callInfo.veCallNo);
				if (listener != null) {
					listener.onEvent(1, eventJson.toString());
				}
			}
		} catch (JSONException e) {
			RKCloudLog.i(TAG, "--parse error event = " + jsonString);
			e.printStackTrace();
		}
	}
	
	   private void processRegisterEvent(String jsonString) {
	    	RKCloudLog.i(TAG, "--register eventJson = " + jsonString);
	    	
	    	// Only the first matching register event is handled; any later one returns here.
	    	if(callInfo.isReciveRegisterEvent){
	    		RKCloudLog.i(TAG, "--recive register event, but processed....");
	    		return;
	    	}
	    	
	        try {
				JSONObject json = new JSONObject(jsonString);
				int regId = json.getInt("regid");
				// An event for another regId is ignored and leaves the flag unset. For the current
				// one, the caller id is set first when both uid and name are present, then the
				// state is sent as reply.
				if(regId == callInfo.regId){
					if(!TextUtils.isEmpty(callInfo.callerUid) && !TextUtils.isEmpty(callInfo.callerName)){
						zaldaViaSipJni.rk_set_callerid(callInfo.callerUid,callInfo.callerName);
					}
					
			    	callInfo.isReciveRegisterEvent = true;
			    	
					int state = json.getInt("state");
		    		JSONObject eventJson = new JSONObject();
		    		eventJson.put("reply", state);
		    		eventJson.put("id", regId);
		    		if(listener != null){
			    		listener.onEvent(0, eventJson.toString());
		    		}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
}
