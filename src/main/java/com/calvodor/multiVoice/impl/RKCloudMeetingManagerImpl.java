/*
 * Runs one multi-party audio or video meeting on a native call engine. dial checks its input, asks
 * the API host for a room over HTTP and registers with the server that returns; engine events then
 * reach onEvent and run on one background executor, which drives register, offer creation, dialing
 * and call state. Call-state and member changes reach the app callback through a main-looper
 * Handler, and the member list lives in a MeetingDao that periodic meeting-info requests refresh.
 * mCurrCallState, with 0 as idle, gates most event handlers, and switchToIdle resets the shared
 * fields. init must run before dial or any event, since it creates the executor, audio manager and
 * DAO.
 */
package com.calvodor.multiVoice.impl;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.multiVoice.RKCloudMeetingInfo;
import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.RKCloudMeetingMuteType;
import com.calvodor.multiVoice.RKCloudMeetingType;
import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.RKCloudVMRslType;
import com.calvodor.multiVoice.RKMeetingCameraDevice;
import com.calvodor.multiVoice.RKVMVideoQuality;
import com.calvodor.multiVoice.dao.MeetingDao;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.multiVoice.util.AESUtils;
import com.calvodor.multiVoice.util.MeetingAudioUtils;
import com.calvodor.multiVoice.util.Util;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements the engine's StatusListener, so engine events arrive in onEvent, and the RKCloud
 * message callback, so pushed background messages arrive in onMessageReceive.
 */
public class RKCloudMeetingManagerImpl extends RKCloudMeetingManager implements ZaldaViaJNI.StatusListener, RKCloud.MessageCallBack {
	
	private static final String TAG = RKCloudMeetingManagerImpl.class.getSimpleName();
	/**
	 * One instance is shared by getInstance and getInnerInstance; both create it lazily under the
	 * class lock.
	 */
	private static RKCloudMeetingManagerImpl mInstance;
	
	private ZaldaViaJNI mEngine = null;
	private AudioManager mAudioManager;
	
	private Request getRoomRequest;
	
	private RKCloudMeetingStateCallBack mCallStateCallBack;
	private LooperExecutor looperExecutor;
	
	/**
	 * Call number from the engine, -1 when there is none; realDial and each state event set it,
	 * and hangup, mute and setCamera pass it to the engine.
	 */
	private int mIaxNo = -1;
	/**
	 * Id returned by register; processRegisterEvent drops register events whose id differs from
	 * it.
	 */
	private int mRegid = -1;
	/**
	 * 0 means idle; dial sets 2, an active state event sets 3, and an idle state event sets 4 just
	 * before switchToIdle brings it back to 0.
	 */
	private int mCurrCallState = 0;
	/**
	 * Set when the call becomes active; getMeetingProgressTime counts from it.
	 */
	private long mStartTime = 0;
	/**
	 * Follows mute events for the own user, and is used for the self entry when the server's
	 * member list lacks it.
	 */
	private boolean mCurrUserIsMute = false;

	private int mCameraId = -1;
	/**
	 * Compared with Configuration.ORIENTATION_PORTRAIT, which equals 1, so the default is
	 * portrait.
	 */
	private int mOrientation = 1;
	
	private String mEncryptlMeetingInfo;
	
	private MeetingDao mMeetingDao; // 参会人员数据库管理
	/**
	 * Reported as the reason when an idle state event ends the call: 0 after hangup or activation,
	 * 1 after a reset or register failure, 4003 after a dial timeout.
	 */
	private int mHangupReason = 0;
	private long mLastDialTime = 0;
	private long mLastJoinTime = 0;

	//定时获取会议信息时间间隔
	private static final long TASK_INTERVAL_TIME = 5 * 60 * 1000;
	// 拨号超时时间 超过15秒无reg事件，主动挂掉
	private static final int TASK_DIAL_TIME_OUT = 15;
	/**
	 * Started just before register and stopped on activation or reset; if it fires, it hangs up
	 * the call.
	 */
	private DialTimer mDialTimer;
	
	private SurfaceViewRenderer mRemoteSurfaceView;
	
	/**
	 * Static capture size that createVideoView swaps to match mOrientation.
	 */
	private static int mCaptureHeight;
	private static int mCaptureWidth;
	
	private static final int MSG_WHAT_EVENT_CALL_STATE = 1;
	private static final int MSG_WHAT_EVENT_USER_STATE = 2;
	private static final int MSG_WHAT_RK_GET_MEETING_INFO = 3;
	private static final int MSG_WHAT_RK_PARSE_MEETING_RESULT = 4;

	/**
	 * Every callback to the app goes through this main-looper handler, whichever thread (executor,
	 * HTTP or timer) posted the message.
	 */
	private Handler mHandler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.what == MSG_WHAT_EVENT_CALL_STATE) {
				if(mCallStateCallBack!=null)
					mCallStateCallBack.onCallStateCallback(msg.arg1, msg.arg2);
			}else if(msg.what == MSG_WHAT_EVENT_USER_STATE){
				// Map built in processConfEvent from the CNF text tokens.
				HashMap<String, String> map=(HashMap<String, String>)msg.obj;
				String userName=map.get("userName");
				// A state token that is not a number is dropped.
				int state;
				try {
					state=Integer.parseInt(map.get("state"));
				} catch (NumberFormatException e) {
					RKCloudLog.w(TAG,"user state is not a number: " + map.get("state"));
					return false;
				}
				processUserChanged(userName,state);
			} else if (msg.what == MSG_WHAT_RK_GET_MEETING_INFO) {
				// Periodic syncing stops once the call is idle; switchToIdle also removes any sync
				// still pending.
				if(mCurrCallState != 0){
					syncMeetingInfo();
				}
			} else if(msg.what == MSG_WHAT_RK_PARSE_MEETING_RESULT){
				// Parsing runs on the main thread, so the DAO writes and the sync callback happen
				// there too.
				parseMeetingInfos((String) msg.obj);
			}
			return false;
		}
	});
	
	/*
	 * 创建一个会议信息传递信息 
	 */
	private String iceServer;
	private String authnm;
	private String authpwd;
	private String uiRoomId;
	/**
	 * Both meetingType and mMeetingType hold the type code: getMeetingInfo reports meetingType,
	 * while mMeetingType picks the video steps in processRegisterEvent.
	 */
	private int meetingType;
	private String mExtension;
	private String mRs;
	private int mTlsPort;
	private int mMeetingType;
	private String mPreFix;
	private String mMeetingId;
	/**
	 * Server prefix joined to the room number; realDial dials it.
	 */
	private String mRoomId;
	private int mTcpPort;
	private String mCallId;
	
	/**
	 * Only the engine is fetched here; everything else waits for init.
	 */
	private RKCloudMeetingManagerImpl() {
		mEngine = ZaldaViaJNI.getInstance();
	}
	
	/**
	 * 获取 会议管理类单例
	 * @return
	 */
	public static synchronized RKCloudMeetingManager getInstance() {
		if (mInstance == null) {
			mInstance = new RKCloudMeetingManagerImpl();
		}
		return mInstance;
	}
	
	/**
	 * 获取 内部 会议管理类单例
	 * @return
	 */
	public static synchronized RKCloudMeetingManagerImpl getInnerInstance(){
		if (mInstance == null) {
			mInstance = new RKCloudMeetingManagerImpl();
		}
		return mInstance;
	}
	
	/**
	 * May be called again: the old executor is stopped before a new one starts, and the DAO is
	 * recreated each time.
	 */
	public void init(){
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		
		mMeetingDao = new MeetingDao(RKCloud.getContext());
		if (looperExecutor != null){
			looperExecutor.requestStop();
		}
		looperExecutor = new LooperExecutor();
		looperExecutor.setName("metting_call_event_dispatcher");
		looperExecutor.requestStart();

		mCameraId = getDefaultCameraId();

		// 注册后台消息监听
		RKCloud.setMessageCallBack(6, this);

	}
	
	/**
	 * Stops the event executor and resets all call state; onEvent and hangup need init again
	 * afterwards.
	 */
	public void unInit(){
		if (looperExecutor != null){
			looperExecutor.requestStop();
			looperExecutor = null;
		}
		switchToIdle();
	}

	@SuppressLint("NewApi")
	private int getDefaultCameraId() {
		int camId = -1;

		if (Util.checkCameraHardware()) {
			final int nCamCount = Camera.getNumberOfCameras();
			// With two or more cameras id 1 is chosen, with one id 0, and without camera hardware
			// the id stays -1.
			camId = (nCamCount > 1) ? 1 : 0;
		}
		return camId;
	}

	// 后台消息监听回调
	@Override
	public void onMessageReceive(final ArrayList<String> list) {
		// The list is copied only when the task runs on the executor, and a null or empty list is
		// ignored.
		looperExecutor.execute(new Runnable() {
			public void run() {
				if (list != null && list.size() > 0) {
					List<String> msgs = new ArrayList<String>();
					msgs.addAll(list);
					processRecievedMsgs(msgs);
				}
			}
		});
	}

	// 后台监听后台消息回调队列数据
	private void processRecievedMsgs(List<String> msgs) {
		RKCloudLog.d(TAG,"----------processRecievedMsgs--begin----------");
		int msgSize = msgs.size();
		List<RKCloudMeetingInvitedInfoBean> result = new ArrayList<RKCloudMeetingInvitedInfoBean>(msgSize);
		String pushMsgInfo = null;
		for (int i = 0; i < msgSize; i++) {
			pushMsgInfo = msgs.get(i);
			try {
				JSONObject obj = new JSONObject(pushMsgInfo);
				String msgType = obj.getString("type");
				if ("INV".equals(msgType)){//是邀请 
					RKCloudMeetingInvitedInfoBean invitedInfoBean = RKCloudMeetingInvitedInfoBean.parseJson(pushMsgInfo);
					if (null != invitedInfoBean){
						result.add(invitedInfoBean);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RKCloudLog.d(TAG,"----------processRecievedMsgs--end----------");
	}
	
	@Override
	public void dial(final String uiRoomId, final RKCloudMeetingType meetingType,
			final RKCloudVMRslType vmMeetingRsl, RKCloudMeetingStateCallBack callStateCallBack) {
		// Fails with state 4 and reason 3 for an empty id, an id over 50 characters or a null
		// callback; a null callback cannot be told.
		if (TextUtils.isEmpty(uiRoomId) || uiRoomId.length() > 50 || callStateCallBack == null) { // 当号码为空或超过50个字符时
			RKCloudLog.w(TAG,"dial--some params is error.");
			if (callStateCallBack != null)
				callStateCallBack.onCallStateCallback(4, 3);
			return;
		}
		
		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG,"dial--SDK has not been initialized.");
			callStateCallBack.onCallStateCallback(4, 4);
			return;
		}
		
		// A call number of 0 or more means the engine is busy: reason 9 if this manager still
		// holds a meeting, 8 otherwise.
		int iaxNo = mEngine.getCurrentCallno();
		if (iaxNo >= 0) { // 判断通过jni接口获取iax帐号,当帐号>=0则当前不是空闲通话
			int reason = 0;
			if (mCurrCallState != 0) { // 当通话非空闲
				RKCloudLog.w(TAG,String.format("dial--curr time has meeting, iaxNo=%d, so return.", iaxNo));
				reason = 9;
			} else {
				RKCloudLog.w(TAG,String.format("dial--curr time has av call, iaxNo=%d, so return.", iaxNo));
				reason = 8;
			}
			callStateCallBack.onCallStateCallback(4, reason);//原因
			return;
		}
		
		// The engine is free but the state is stale, so the old meeting data is cleared before the
		// new one starts.
		if(mCurrCallState != 0){ // 当通话非空闲，重置通话信息
			RKCloudLog.w(TAG,String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.",mCurrCallState));
			switchToIdle();
		}
		
		mMeetingType = meetingType.getMeetingType();
		mCallStateCallBack = callStateCallBack;
		// A fresh call id per dial, later passed to register and to the engine's dial.
		mCallId = Util.createNewCallId();
		mCurrCallState = 2;
		callStateCallBack.onCallStateCallback(mCurrCallState, 4000); // 呼出
		mLastDialTime = System.currentTimeMillis(); // 最后调用时时间
		mMeetingDao.clearAllDatas(); // 清除数据库所有内容
		// Points the engine's events at this object before the room request, so the register reply
		// reaches onEvent.
		mEngine.changeListener(this, RKCloud.getContext());
		
		this.getRoom(uiRoomId, meetingType, vmMeetingRsl);
	}
	
	
	/**
	 * 获得会议进行时间
	 * @return
	 */
	@Override
	public long getMeetingProgressTime() {
		// Whole seconds since activation; for example, a start 90500 ms ago gives 90.
		if (mCurrCallState == 0 || mStartTime == 0) {
			return 0;
		}else {
			return (System.currentTimeMillis() - mStartTime)/1000;
		}
	}

	/**
	 * 获得与会人员
	 */
	@Override
	public Map<String, RKCloudMeetingUserBean> getAttendeeInfos() {
		// While idle a new empty map is returned and the DAO is not read.
		if (mCurrCallState == 0) {
			return new HashMap<String, RKCloudMeetingUserBean>();
		}else {
			return mMeetingDao.queryAllUserBeans();
		}
	}

	/**
	 * 开启会议
	 * @param roomid
	 * @param meetingType
	 * @param vmRsl
	 */
	private void getRoom(String roomid, final RKCloudMeetingType meetingType,
			final RKCloudVMRslType vmRsl) {
		 
		RKCloudLog.d(TAG,"----------getRoom--begin----------");
		
		uiRoomId = roomid;
		this.meetingType=meetingType.getMeetingType();
		// The room request always sends room and uname; only video meetings add type and rsltype.
		getRoomRequest = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM, RKCloud.getAPIHost(),"/3.0/getRoom.do");
		getRoomRequest.params = new HashMap<String, String>();
		getRoomRequest.params.put("room", roomid); 
		getRoomRequest.params.put("uname", RKCloud.getUserName());

		if(meetingType == RKCloudMeetingType.MEETING_TYPE_VIDEO) { // 视频
			getRoomRequest.params.put("type", meetingType.getMeetingType()+"");
			getRoomRequest.params.put("rsltype", vmRsl.getRslType()+"");
		}
		getRoomRequest.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadProgress(Progress progress) {
			}
			
			@Override
			public void onThreadResponse(Result result) {
				// Result code 0 is success. Missing tcp and wss ports fall back to 3046 and 4443,
				// and the ICE fields to fixed defaults.
				if (result.getResultCode() == 0) {
					JSONObject roomInfo=new JSONObject();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result.getJsonResult());
						mTlsPort = jsonObject.optInt("tls"); // 端口
						mRs = jsonObject.getString("rs"); // ip 地址
						mPreFix = jsonObject.getString("prefix"); // 邀请头部信息
						mMeetingId = jsonObject.getString("room"); // 会议号
						
						// Prefix "p" and room "123", for example, give the dial target "p123".
						mRoomId = mPreFix + mMeetingId; // root会议号
						mTcpPort = jsonObject.optInt("tcp",3046); // 端口
						
						iceServer = jsonObject.optString("ice", "127.0.0.1:0000"); // 语音通话的ice 地址
						authnm = jsonObject.optString("authnm", "j"); // ICE 认证用户名
						authpwd = jsonObject.optString("authpwd", "j"); // ICE 认证密码
					
						
						roomInfo.put("rs", mRs);
						roomInfo.put("ice", iceServer);
						roomInfo.put("authnm",authnm);
						roomInfo.put("authpwd",authpwd);
						roomInfo.put("prefix",mPreFix);
						roomInfo.put("room",mMeetingId);
						roomInfo.put("tls",mTlsPort);
						roomInfo.put("tcp",mTcpPort);
						roomInfo.put("wss", jsonObject.optInt("wss",4443));
						
					} catch (JSONException e) {
						// a room answer without its fields fails like a refused one
						e.printStackTrace();
						sendCallStateMessage(4, 1);
						switchToIdle();
						return;
					}
					RKCloudLog.w(TAG,"roomInfo : rs=" + mRs + ", room=" + mMeetingId);
					// All room fields are kept encrypted as one JSON string until switchToIdle
					// clears them.
					mEncryptlMeetingInfo = AESUtils.aesEncrypt(roomInfo.toString()); 
					// The engine gets ICE, RTCP and caller id before register, since the register
					// reply leads at once to offer creation.
					mEngine.initMediaServer(iceServer, authnm, authpwd); // 配置ICE服务器
					mEngine.rkcall_media_rtcp(false);	// 配置视频通话Rtcp
					mEngine.setcallerid(RKCloud.getUserName(), RKCloud.getUserName()); // 配置设置呼叫者姓名与号码
					
					// The timer starts before register, so a missing register reply also counts
					// toward the 15 s timeout.
					mDialTimer = new DialTimer();
					mDialTimer.start();
					// Registers with the call id, user name and password, with a fixed fallback
					// when the password is null, at rs:tcp.
					mRegid = mEngine.register(mCallId,RKCloud.getUserName(),
							RKCloud.getPwd() == null ? "12345" : RKCloud.getPwd() , mRs + ":" + mTcpPort);
						
				}else{
					// 获取房间失败
					RKCloudLog.w(TAG,"dial--get room error, errorcode:" + result.getResultCode());
					// Posts state 4 with reason 1 through the handler, then resets.
					sendCallStateMessage(4, 1);
					switchToIdle();
				}
				
			}
		};
		RKCloud.multiVoiceRequest(getRoomRequest); // 提交request
		RKCloudLog.d(TAG,"----------getRoom--end----------");
	}
	
	@Override
	public RKCloudMeetingInfo getMeetingInfo() {
		RKCloudLog.d(TAG,"----------getMeetingInfo--begin----------");
		
		// Returns null while idle; otherwise a new snapshot of state, extension and type.
		if (mCurrCallState == 0) {
			RKCloudLog.d(TAG,"getMeetingInfo--- mCurrCallState has idle");
			return null;
		}else {
			RKCloudMeetingInfoImpl info = new RKCloudMeetingInfoImpl();
			info.callState = mCurrCallState;
			info.extension = mExtension;
			info.meetingType = meetingType;
			RKCloudLog.d(TAG,"----------getMeetingInfo--end----------");
			return info;
		}
	}

	/** 同步与会人员 */
	private void syncMeetingInfo() {
		RKCloudLog.d(TAG,"----------syncMeetingInfo--begin----------");
		
		// Nothing is requested before a room is known.
		if (TextUtils.isEmpty(mMeetingId)) {
			return;
		}
		Request request = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM_INFO, RKCloud.getAPIHost(), "/3.0/getMeetingInfo.do");
		
		request.params = new HashMap<String, String>();
		// The request sends uiRoomId, the id the caller dialed, not the server's room number.
		request.params.put("room", uiRoomId);
		request.mHttpCallback = new HttpCallback() {
			
			@Override
			public void onThreadResponse(Result result) {
				// A reply that arrives after the call went idle is ignored.
				if (result.getResultCode() == 0 && mCurrCallState != 0) {
					RKCloudLog.d(TAG,"syncMeetingInfo-->" + result.getJsonResult());
					try {
						// 需要转化为字符串
						JSONObject jsonObject = new JSONObject(result.getJsonResult());
						// The "result" string is parsed again as an object, and it is posted only
						// when that object has no "result" key or a null one; otherwise nothing is
						// posted and no further sync is scheduled from here.
						JSONObject jsonResult = new JSONObject(jsonObject.getString("result"));
						if (jsonResult.isNull("result")) {
							Message message = mHandler.obtainMessage();
							message.what = MSG_WHAT_RK_PARSE_MEETING_RESULT;
							message.obj = jsonObject.getString("result");
							message.sendToTarget();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		
		RKCloud.multiVoiceRequest(request);
		RKCloudLog.d(TAG,"----------syncMeetingInfo--end----------");
	}
	
	private void parseMeetingInfos(String json) {
		RKCloudLog.d(TAG,"----------parseMeetingInfos--begin----------");
		
		List<RKCloudMeetingUserBeanImpl> result = null;
		boolean isContainsSelf = false;
		boolean isParseSuccess = true;
		try {
			JSONObject jsonInfos = new JSONObject(json);
			// A missing "mbs" key gives "", which JSONArray rejects, so the parse counts as
			// failed.
			String strMbs = jsonInfos.has("mbs") ? jsonInfos.getString("mbs") : "";
			JSONArray mbs = new JSONArray(strMbs);
			
			int mbsSize = mbs.length();
			// The list is made only for a non-empty array; otherwise it is created empty below.
			if (mbsSize > 0) {
				result = new ArrayList<RKCloudMeetingUserBeanImpl>(mbsSize);
			}
			
			for (int i = 0; i < mbsSize; i++) {
				JSONObject iMbs = new JSONObject(mbs.getJSONObject(i).toString());
				RKCloudMeetingUserBeanImpl userBean = new RKCloudMeetingUserBeanImpl();
				userBean.uid = iMbs.has("uid") ? iMbs.getString("uid") : "";
				userBean.setAttendeeAccount(iMbs.has("un") ? iMbs.getString("un") : "");
				userBean.role = iMbs.has("role") ? iMbs.getInt("role") : 0;
				userBean.state = iMbs.has("ste") ? iMbs.getInt("ste") : 0;
				// Member state 4 marks a member as muted, the same test processUserChanged uses.
				userBean.setMute(4 == userBean.state);
				
				// The own account, matched without regard to case, goes to index 0, so the self
				// entry comes first.
				if (userBean.getAttendeeAccount().equalsIgnoreCase(RKCloud.getUserName())) {
					isContainsSelf = true;
					result.add(0, userBean);
				} else {
					result.add(userBean);
				}
			}
			
		} catch (Exception e) {
			isParseSuccess = false;
			RKCloudLog.w(TAG,"parseMeetingInfos--exception info=" + e.getMessage());
		}
		
		if (result == null) {
			result = new ArrayList<RKCloudMeetingUserBeanImpl>();
		}
		
		// If the server list lacks the own user, a self entry with role 0 and the locally tracked
		// mute flag is put first.
		if (!isContainsSelf) { // 添加自己
			RKCloudMeetingUserBeanImpl userBean = new RKCloudMeetingUserBeanImpl();
			userBean.uid = RKCloud.getUserName();
			userBean.setAttendeeAccount(RKCloud.getUserName());
			userBean.role = 0;
			userBean.setMute(mCurrUserIsMute);
			result.add(0, userBean);
		}
		
		// The DAO gets the full list, including the self entry, even when parsing failed.
		mMeetingDao.syncAllUserInfos(result); // 插入到userBean数据库
		
		if (mCallStateCallBack != null) {
			// 通知通话状态
			mCallStateCallBack.onConfStateSYNCallBack();
		}
		
		// 解析成功按正常间隔同步，解析失败1分钟后重试
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, isParseSuccess ? TASK_INTERVAL_TIME : 60 * 1000);
		
		RKCloudLog.d(TAG,"----------parseMeetingInfos--end----------");
	}
	
	/** 会议处理用户状态改变情况 */
	private void processUserChanged(String userName, int state) {
		// States 1 and 2 add or remove the member; 3 and 4 set is_mute to 0 or 1, and for the own
		// user they also update mCurrUserIsMute.
		if (1 == state) { // 用户加入
			RKCloudMeetingUserBeanImpl userBean = new RKCloudMeetingUserBeanImpl();
			userBean.setAttendeeAccount(userName);
			mMeetingDao.addUser(userBean);
		} else if (2 == state) { // 用户离开
			mMeetingDao.delUser(userName);
		}else if (4 == state || 3 == state) { // 静默状态，状态是否要更新
			ContentValues contentValues = new ContentValues();
			contentValues.put("is_mute", 4 == state ? 1 : 0);
			mMeetingDao.updateUser(userName, contentValues);
			if (userName.equalsIgnoreCase(RKCloud.getUserName())) {
				mCurrUserIsMute = 4 == state;
			}
		}
		// The callback hears every state, including ones that change nothing in the DAO.
		if (mCallStateCallBack != null) {
			// 通知通话状态
			mCallStateCallBack.onConfMemberStateChangeCallBack(userName, state);
		}
	}
	
	/**
	 * Queues the state and reason for the main-thread callback instead of calling it from the
	 * current thread.
	 */
	private void sendCallStateMessage(int state,int reason){
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_WHAT_EVENT_CALL_STATE;
		msg.arg1 = state;
		msg.arg2 = reason;
		msg.sendToTarget();
	}
	
	/** 重置会议状态 */
	private void switchToIdle() {
		
		// Resets the meeting fields and sets the hangup reason to 1; the callback, call id and
		// register id are kept.
		mExtension = null;
		mHangupReason = 1;
		mCurrCallState = 0;
		mStartTime = 0;
		mIaxNo = -1;
		mRs = null;
		mRoomId = null;
		mMeetingId = null;
		mPreFix = null;
		mCurrUserIsMute = false;
		mEncryptlMeetingInfo = null;
		
		mMeetingDao.clearAllDatas();
		mLastDialTime = 0;
		mLastJoinTime = 0;
		if(mDialTimer != null){
			mDialTimer.stop();
			mDialTimer = null;
		}
		// Puts the audio back in normal mode and then removes any pending member sync.
		setAudioMode(false); // 关闭通话模式
		mHandler.removeMessages(MSG_WHAT_RK_GET_MEETING_INFO);
	}
	
	/**
	 * @param roomid
	 * @param rsHost
	 * @param user
	 * @param sdp
	 */
	private void realDial(final String roomid, final String rsHost, final String user, final String sdp) {
		RKCloudLog.d(TAG,"----------realDial--begin----------");
		
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mIaxNo = mEngine.dail(roomid, rsHost, user, mCallId, "/nortp", sdp); // 打开通话
				RKCloudLog.d(TAG,String.format("dial--roomid=%s,rsHost=%s,user=%s,cid=%s, iaxno=%s", roomid, rsHost, RKCloud.getUserName(), "/nortp", mIaxNo));
			}
		});
		
		RKCloudLog.d(TAG,"----------realDial--end----------");
	}
	
	/** 取消上次http请求 */
	private void cancelHttpRequest() {
		// Cancels the room request only; a meeting-info request already sent still delivers its
		// reply.
		if(getRoomRequest != null){
			getRoomRequest.cancelRequest();
			getRoomRequest = null;
		}
	}
	
	@Override
	public void hangup() {
		RKCloudLog.d(TAG,"----------hangup--begin----------");
		
		cancelHttpRequest();
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				RKCloudLog.d(TAG,String.format("hangup--iaxno=%s", mIaxNo));
				
				mHangupReason = 0;
				
				mEngine.hangup(mIaxNo);//挂断
			}
		});
		
		RKCloudLog.d(TAG,"----------hangup--end----------");
	}
	
	
	// -=========================================================================
	// 设置当前视频界面信息
		
	public void createVideoView() { 
		
		// Only the remote renderer is kept for getRemoteRenderer; the local one is handed to the
		// engine alone.
		SurfaceViewRenderer svLocal = new SurfaceViewRenderer(RKCloud.getContext());
		mRemoteSurfaceView= new SurfaceViewRenderer(RKCloud.getContext());
		
		mEngine.setVideoDisplay(svLocal, mRemoteSurfaceView); // 设置本地与远端
		
		// With a stored 640x480, for example, portrait gives width 480 and height 640, and
		// landscape gives 640 and 480.
		int w = Math.min(mCaptureWidth, mCaptureHeight);
		int h = Math.max(mCaptureWidth, mCaptureHeight);
		
		if( Configuration.ORIENTATION_PORTRAIT == mOrientation){ // 垂直
			mCaptureWidth = w;
			mCaptureHeight = h;
		}else { // 水平
			mCaptureWidth = h;
			mCaptureHeight = w;
		}
	}
	
	/**
	 * 暂时废弃该方法
	 */
	@SuppressWarnings("unused")
	private void hold(final boolean holdstatus) {
		if (-1 != mIaxNo) {
			looperExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (-1 != mIaxNo) {
						RKCloudLog.d(TAG,String.format("hold--iaxno=%s, holdstatus=%s", mIaxNo, holdstatus));
						mEngine.hold(mIaxNo, holdstatus ? 1 : 0);
					}
				}
			});
		}
	}
	
	/**
	 * 设置静默
	 */
	@Override
	public void mute(final boolean status,RKCloudMeetingMuteType type) {
		RKCloudLog.d(TAG,"----------mute--begin----------");
		
		String information = null;
		switch (type) {
		case MEETING_MUTE_TYPE_AUDIO:
			if (-1 != mIaxNo){
				if (status) { // 发 text 告诉服务器静默
					information = String.format("CNF AMUTE %s", RKCloud.getUserName());
				} else {
					information = String.format("CNF UNAMUTE %s", RKCloud.getUserName());
				}
				mEngine.SendText(mIaxNo, information);
				RKCloudLog.d(TAG,String.format("mute--mutestatus:%s, cid:%s", status, information));
			} else {
				return;
			}		
			break;
		case MEETING_MUTE_TYPE_VIDEO:
			if ( -1 !=mIaxNo ) {
				if (status) {
					information = String.format("CNF VMUTE %s", RKCloud.getUserName());
				} else {
					information = String.format("CNF UNVMUTE %s", RKCloud.getUserName());
				}
				mEngine.SendText(mIaxNo, information);
				RKCloudLog.d(TAG,String.format("vmute--mutestatus:%s, cid:%s", status, information));	
			} else {
				return;
			}		
			break;
		// Sends the audio mute text and also mutes the local video through the engine.
		case MEETING_MUTE_TYPE_ALL:
			if ( -1 !=mIaxNo ) {
				if (status) {
					information = String.format("CNF AMUTE %s", RKCloud.getUserName());
				} else {
					information = String.format("CNF UNAMUTE %s", RKCloud.getUserName());
				}
				mEngine.SendText(mIaxNo, information);
				RKCloudLog.d(TAG,String.format("mute--mutestatus:%s, cid:%s", status, information));	
				mEngine.muteVideo(status); // 设置静默
			} else {
				return;
			}		
			break;

		default:
			break;
		}
		
		RKCloudLog.d(TAG,"----------mute--end----------");
	}
	
	
	@Override
	public void onEvent(final int type, final String jsonString) {
		looperExecutor.execute(new Runnable() {
			public void run() {
				
				RKCloudLog.i(TAG,String.format("onEvent--type=%s, json=%s", type, jsonString));
				switch (type) {
				case 0:
					processRegisterEvent(jsonString);
					break;
				case 1:
					procesStateEvent(jsonString);
					break;
				case 4:
					processConfEvent(jsonString);
					break;
				case 100:
					// Dials the room at rs:tcp with user:password credentials and the SDP from the
					// event.
					realDial(mRoomId, mRs + ":" + mTcpPort, RKCloud.getUserName() + ":" + RKCloud.getPwd(),jsonString);
					break;
				default:
					break;
				}
			}
		});
	}
	
	
	/**
	 * 注册处理事件
	 */
	
	private void processRegisterEvent(String jsonString) {
		RKCloudLog.d(TAG,"----------processRegisterEvent--begin----------");
		
		if (mCurrCallState == 0) {
			RKCloudLog.d(TAG,"procesStateEvent--current call status has idle.");
			return;
		}
		
		RKCloudLog.d(TAG,"processRegisterEvent--eventstring="+jsonString); // 注册结果
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// optInt gives 0 when "id" is missing, so such an event matches only a register id of
			// 0.
			int recId = jsonObject.optInt("id");
			if (recId != mRegid){
				RKCloudLog.w(TAG,"recive register event, but register id not equals, recId : "+recId+", regId : "+mRegid);
				return;
			}
			
			int register_reply = jsonObject.getInt("reply");
			if (register_reply == 0) {	// 注册成功 // 进行 创建 Offer
				// Only video meetings build views, report state 1 and set the low quality before
				// the offer.
				if(mMeetingType == RKCloudMeetingType.MEETING_TYPE_VIDEO.getMeetingType()){
						
					// The views are made and the app told on the main thread, in that order.
					mHandler.post(new Runnable() {
						public void run() {
							createVideoView(); //创建视频界面
						}
					});
					sendCallStateMessage(1, 4000); // 回调给会议界面
					setVideoQuality(RKVMVideoQuality.VIDEO_QUALITY_LOW); // 默认视频清晰度 
				}
				// The engine creates an offer, with video only for a video meeting. Its SDP
				// comes back as event 100 and is dialed in realDial.
				mEngine.createOffer(mMeetingType==RKCloudMeetingType.MEETING_TYPE_VIDEO.getMeetingType());//注册后建立视频offer
				
			}else { // 挂断会议
				RKCloudLog.w(TAG,"register failed.");
				// A failed register ends the call with reason 1 through the engine hangup.
				mHangupReason = 1;
				mEngine.hangup(mIaxNo); // 挂断当前会议
			}
				
		} catch (Exception e) {
			RKCloudLog.e(TAG,"register json error." + e.getMessage(),e);
		}
		
		RKCloudLog.d(TAG,"----------processRegisterEvent--end----------");
		
	}
	
	/** 处理状态 */
	private void procesStateEvent(String jsonString) {
		RKCloudLog.d(TAG,"----------procesStateEvent--begin----------");
		
		if (mCurrCallState == 0) {
			RKCloudLog.d(TAG,"procesStateEvent--current call status has idle.");
			return;
		}
		
		RKCloudLog.d(TAG,"procesStateEvent--eventcontent="+jsonString);
		// Each '[' becomes '^' and each ']' becomes '*' before parsing, so bracketed text in the
		// event is not read as JSON arrays.
		String content = jsonString.replace("[", "^").replace("]", "*");
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Activity 0 ends the call and 4 makes it active; other values only update the call
			// number.
			int state = jsonObject.getInt("activity"); // 激活 
			mIaxNo = jsonObject.getInt("callNo"); // 通话卡号
		
			switch (state) {
			case 0: // 逻辑Idle
				cancelHttpRequest();
				// State 4 is reported with the stored hangup reason before the reset clears
				// everything.
				mCurrCallState = 4;
				sendCallStateMessage(mCurrCallState,mHangupReason);
				switchToIdle(); // 设置状态
				break;
			case 4: // 激活
				// 销毁定时计时器
				if(mDialTimer!=null){
					mDialTimer.stop();
					mDialTimer = null;
				}
				// 成功
				setAudioMode(true);
				mHangupReason = 0;
				mStartTime = System.currentTimeMillis();
				mCurrCallState = 3;
				sendCallStateMessage(mCurrCallState, 4000);
				// The first member sync follows 500 ms after activation; later ones come from
				// parseMeetingInfos.
				mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, 1000/2);
				break;
			default:
				break;
			}
			
			if(mCurrCallState == 4)
				switchToIdle();
		} catch (Exception e) {
			RKCloudLog.i(TAG,"procesStateEvent--exception info="+e.getMessage());
			// A state event that cannot be parsed ends the meeting with state 4 and reason 1.
			sendCallStateMessage(4, 1);
			switchToIdle();
		}
		
		RKCloudLog.d(TAG,"----------procesStateEvent--end----------");
	}
	
	/** 处理日志事件 */
	private void processLogEvent(String jsonString) {
		RKCloudLog.i(TAG,"IAX LOG: "+jsonString);
	}
	
	/** 处理会议事件 */
	private void processConfEvent(String jsonString) {
		RKCloudLog.d(TAG,"----------processConfEvent--begin----------");
		
		if (mCurrCallState == 0) {
			RKCloudLog.d(TAG,"processConfEvent--current call status has idle.");
			return;
		}
		
		RKCloudLog.d(TAG,"processConfEvent--content:"+jsonString);
		try {
			JSONObject jsonObject=new JSONObject(jsonString);
			String content = jsonObject.getString("info"); // 获取内容
			// CNF text is split on single spaces. It needs at least six tokens, since token 4 is
			// the user name and token 5 the numeric state; a shorter one is dropped.
			if (content.startsWith("CNF")) {
				String arr[] = content.split(" ");
				if (mCallStateCallBack != null && arr.length > 5) {
					HashMap<String, String> map=new HashMap<String, String>();
					// For "CNF a b c alice 4", for example, the user is "alice" and the state "4".
					map.put("userName", arr[4]);
					map.put("state", arr[5]);
					Message message=mHandler.obtainMessage();
					message.what=MSG_WHAT_EVENT_USER_STATE;
					message.obj=map;
					mHandler.sendMessage(message);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		RKCloudLog.d(TAG,"----------processConfEvent--end----------");
	}
	
	
	/**
	 * On: speakerphone off and the mode from MeetingAudioUtils, set only if it differs. Off:
	 * normal mode and speakerphone off.
	 */
	private void setAudioMode(boolean status) {
		if(status){
			mAudioManager.setSpeakerphoneOn(false);
			int newAudioMode = MeetingAudioUtils.getAudioMode();

			if (mAudioManager.getMode() != newAudioMode)
				mAudioManager.setMode(newAudioMode);
		}else{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setSpeakerphoneOn(false);
		}
	}
	
	@Override
	public void setVideoQuality(RKVMVideoQuality videoQuality) {

		// Each quality passes width, height and a last rate value to the engine, with first
		// argument 0: low 352x288 and 8, medium 640x480 and 15, high 1280x720 and 25.
		switch (videoQuality) {
		case VIDEO_QUALITY_LOW:
			mEngine.ConfigVideo(0, 352, 288, 8);
			break;

		case VIDEO_QUALITY_MEDIUM:
			mEngine.ConfigVideo(0, 640, 480, 15);
			break;

		case VIDEO_QUALITY_HIGH:
			mEngine.ConfigVideo(0, 1280, 720, 25);
			break;
		}
		
	}
	
	@Override
	public int setCamera(RKMeetingCameraDevice device) {
		RKCloudLog.d(TAG,"----------setCamera--begin----------");
		
		// Without camera hardware the stored id comes back unchanged and the engine is not called.
		if (!Util.checkCameraHardware()) {
			RKCloudLog.w(TAG,"setCamera--has not camera hardware.");
			return mCameraId;
		}
		
		RKCloudLog.d(TAG,String.format("setCamera--iaxno=%s,cameraId=%s", mIaxNo, mCameraId));
		
		// The engine gets the current call number, the requested camera and the orientation, and
		// then the id is stored.
		mEngine.SetCamera(mIaxNo, device.getCamera(), mOrientation);
		
		RKCloudLog.d(TAG,"----------setCamera--end----------");
		
		mCameraId = device.getCamera();
		
		return mCameraId;
	}
	
	@Override
	public SurfaceViewRenderer getRemoteRenderer() {
		return mRemoteSurfaceView;
	}

	/**
	 * 
	 *拨号超时定时器
	 */
	private class DialTimer {
		private Timer timer = null;

		public DialTimer(){
		}

		public void start(){
			RKCloudLog.d(TAG,"start---dialtimer schedule begin");
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					RKCloudLog.i(TAG,"start---dialtimer schedule run");
					// Reason 4003 is set before the hangup, so the idle state event that follows
					// reports it.
					mHangupReason = 4003;
					mEngine.hangup(mIaxNo);
				}
			}, TASK_DIAL_TIME_OUT * 1000); // 15秒超时
			RKCloudLog.d(TAG,"start---dialtimer schedule end");
		}

		public void stop(){
			// Cancels the Timer, which also drops the task if it has not yet run.
			timer.cancel();
			RKCloudLog.d(TAG,"stop---dialtimer cancle");
		}
	}
}
