/*
 * Keeps the SDK's whole login and connection state in static fields and drives it through a login
 * flow. init checks its arguments and the process, marks the state Progress, registers the push
 * listener and requests a profile. The HTTP callback then applies the profile, restores a session
 * cached in config, or maps the error code, and reports the outcome through the InitCallBack. On
 * success the profile is stored in config, LPS is started from the returned "host:port" address
 * and pending messages are fetched. unInit and account errors reset this state, and the getters
 * read the fields first, then config, then fixed defaults.
 */
package com.calvodor.sdkbase.impl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.RKPushMessageListener;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.BaseHttpManager;
import com.calvodor.sdkbase.http.RKCloudHttpKit;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.calvodor.sdkbase.thirdpush.ThirdPartPushManager;
import com.calvodor.sdkbase.util.BaseConfig;
import com.calvodor.sdkbase.util.SystemInfo;
import com.calvodor.sdkbase.util.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * zaldavia cloud base module: sdk initialization, profile handling, LPS connection and message dispatching.
 */

@SuppressWarnings("unused")
public class RKCloudImpl  {

    private static final String TAG = RKCloudImpl.class.getSimpleName();
    /** RKCloud SDK V3.2.5.44 */
    private static final String SDK_VERSION = "3.2.5.44";

    /**
     * Message type used both to build the LPS instance and to register the listener; the two must
     * match so that pushed messages reach this class.
     */
    private static final String TYPE = "vnd.android.calvodor.lps/rongkebasecloud" ; //lps信令类型
    private static final LPS lps=new LPS(TYPE);

    // init状态
    private static volatile InitStatus initStatus=InitStatus.Idle;

    /** 辅助标识:是否是调试模式  */
    private static boolean debugEnabled=false;
    /** 是否注册log广播 */
    private static boolean isRegistedLog = false;

    /**
     * Application context stored by init; registerLogReciver, unInit and the LPS calls use this
     * field, so they rely on an earlier init call that passed a non-null context.
     */
    public static Context context;
    /**
     * Set only once init passes all its early checks; a call that returns early (wrong process, or
     * init already in Progress) never has its callback invoked.
     */
    private static InitCallBack mInitCallBack;


    /**
     * Notified at most once through httpResponseOnAccountAbnormal; mIsDoFatalCallBack blocks
     * repeats and is reset to false when a profile or profile-update request returns 0.
     */
    private static RKCloudFatalExceptionCallBack mAccountFatalCallBack;      // 账号异常回调

    /**
     * Only "what" value that sendMessage acts on; any other value is ignored.
     */
    private static final int MSG_WHAT_RKCLOUD_INIT=1;
    public static BaseConfig config; //存储配置信息
    public static RKCloudHttpKit rkCloudHttpKit; //http协议处理类

    /**
     * session 通过getprofile接口获得，与返回的ss字段一致
     */
    private static String session;
    /**
     * uid and session from the profile are passed to lps.init and lps.startLPS, with uid given as
     * both the first and the last argument.
     */
    private static String uid;
    private static String enterprisekey;
    private static String userName;
    private static String pwd;

    /**
     * Limits from the profile; 0 means not yet known, and each matching getter then falls back to
     * config and a fixed default.
     */
    private static int createGroupMaxNum = 0;
    private static int groupUsersMaxNum = 0;
    private static long mediaMmsMaxSize = 0;
    private static int audioMmsDurationMaxNum = 0;
    private static int videoMmsDurationMaxNum = 0;
    /**
     * Starts at 120, but each successful profile overwrites it with "revinter", which becomes 0
     * when that field is absent and sends getRevokeMessageTimeout to its fallback.
     */
    private static long revokeMessageTimeout = 120;
    private static boolean isSupportHistoryMessage = false;
    private static boolean mIsDoFatalCallBack = false;

    /**
     * Callbacks keyed by event number; getMessageCallBacks returns this same map, so callers see
     * the entries that setMessageCallBack adds and removes.
     */
    private static HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = new HashMap<>();
    /**
     * Used as a one-time latch so the LPS listener is registered once per process; it is never
     * reset, so later inits after unInit keep the first listener.
     */
    private static final AtomicBoolean registerMessageListener = new AtomicBoolean(false);

    /**
     * Written only by setRootHost, and only when the host is non-empty and the port is positive.
     */
    public static String rootHost;
    public static int rootPort;

    /**
     * Intent action and extras of log lines sent by broadcast; internalBroadReceiver turns each
     * one into a RKCloudLog call.
     */
    static final String BROADRECEIVER_ACTION_LOG = "action_remote_log";
    static final String BROADRECEIVER_ACTION_LOG_KEY_LEVEL = "remote_log_key_level";
    static final String BROADRECEIVER_ACTION_LOG_KEY_TAG = "remote_log_key_tag";
    static final String BROADRECEIVER_ACTION_LOG_KEY_CONTENT = "remote_log_key_content";
    /**
     * Module codes that getRKCloudTypeString joins with "," into the sdkType sent with profile
     * requests; a TreeSet keeps them in ascending order.
     */
    private static final TreeSet<Integer> rkCloudModelTypes = new TreeSet<>();

    static {
        // 录制sdk类型: 0 音视频；1 即时消息；2 广播，但不用于录制；3 云相册；
        rkCloudModelTypes.add(0);
        rkCloudModelTypes.add(1);
        rkCloudModelTypes.add(2);
        rkCloudModelTypes.add(3);
    }

    /**
     * isRegistedLog makes each direction act once. The method is synchronized because mCallBack
     * asks to register on every HTTP result, while unInit asks to unregister.
     */
    private static synchronized void registerLogReciver(boolean isRegister) {
        if (isRegister) {
            if (!isRegistedLog) {
                isRegistedLog = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BROADRECEIVER_ACTION_LOG);
                context.registerReceiver(internalBroadReceiver, intentFilter);
            }
        } else {
            if (isRegistedLog) {
                isRegistedLog = false;
                context.unregisterReceiver(internalBroadReceiver);
            }
        }
    }

    /**
     * Handles only the log action; the level defaults to Log.DEBUG when the extra is missing.
     */
    private static BroadcastReceiver internalBroadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADRECEIVER_ACTION_LOG.equals(intent.getAction())) {
                RKCloudLog.log(intent.getIntExtra(BROADRECEIVER_ACTION_LOG_KEY_LEVEL, Log.DEBUG), intent.getStringExtra(BROADRECEIVER_ACTION_LOG_KEY_TAG),
                        intent.getStringExtra(BROADRECEIVER_ACTION_LOG_KEY_CONTENT));
            }
        }
    };

    // 根据get profile返回的信息初始化
    private static void getProfileSuccessDo(Result result) {
        // api, ss, uid and lps are read with getString, so a missing field throws JSONException
        // and skips the rest of the block, including marking success and calling back. The limits
        // use opt* with 0 defaults.
        try {
            JSONObject jsonObj = new JSONObject(result.getJsonResult());

            // 设置api
            String api = jsonObj.getString("api");
            rkCloudHttpKit.setApiHost(api);

            // 设置返回的session
            session = jsonObj.getString("ss");
            uid = jsonObj.getString("uid");
            createGroupMaxNum = jsonObj.optInt("groupmax", 0);
            groupUsersMaxNum = jsonObj.optInt("attendeemax", 0);
            // mmsmax is read as an int and widened to the long field.
            mediaMmsMaxSize = jsonObj.optInt("mmsmax", 0);
            revokeMessageTimeout = jsonObj.optLong("revinter", 0);
            isSupportHistoryMessage = jsonObj.optInt("suphis") != 0;
            // Durations are fixed values here, not read from the response.
            audioMmsDurationMaxNum = 60;
            videoMmsDurationMaxNum = 10;

            // The cast assumes result.obj is the String map of "userName" and "pwd" attached to
            // the request.
            HashMap<String, String> userInfo = (HashMap<String, String>) (result.obj);
            userName = userInfo.get("userName");
            pwd = userInfo.get("pwd");

            // 保存信息到本地
            String lpsAddress = jsonObj.getString("lps");
            config.put("key_is_support_history", jsonObj.optInt("suphis", 0));
            config.put("key_user_session", session);
            config.put("key_api_host", jsonObj.getString("api"));
            config.put("key_user_name", userName);
            config.put("key_user_pwd", pwd);
            config.put("key_user_uid", uid);
            config.put("key_user_lps", lpsAddress);
            config.put("key_user_group_max", createGroupMaxNum);
            config.put("key_user_attend_max", groupUsersMaxNum);
            config.put("key_mediafile_size_max", mediaMmsMaxSize);
            config.put("key_duration_audiomms_max", audioMmsDurationMaxNum);
            config.put("key_duration_videomms_max", videoMmsDurationMaxNum);

            // Status is set and the caller is told of success before LPS starts, so the success
            // callback runs while the connection is still being set up.
            initStatus = InitStatus.Sucess;
            sendMessage(MSG_WHAT_RKCLOUD_INIT, 0);
            // 开始登陆LPS
            String[] v = lpsAddress.split(":");
            lps.init(context, uid, v[0], v[1], session, uid);
            lps.startLPS(uid, v[0], v[1], session, uid);
            RKCloudLog.d(TAG, "init Result success. isSupportHistoryMessage = " + isSupportHistoryMessage);

            // Fetches messages queued on the server, then asks the third-party push manager for a
            // token.
            rkCloudHttpKit.getMessage();
            // request to third party token.
            ThirdPartPushManager.getPush().requestToken();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setRootHost(String host, int port) {
        if (!TextUtils.isEmpty(host) && port > 0) {
            rootHost = host;
            rootPort = port;
            // If the kit has not been created yet, the values are kept only in rootHost and
            // rootPort.
            if (rkCloudHttpKit != null) {
                rkCloudHttpKit.setRootHost(host, port);
            }
        }
    }

    /**
     * 设置日志模式
     * @param enable true 表示开启调试模式,false 表示日志模式
     */
    public static void setDebugMode(boolean enable) {
        // The flag is forwarded to LPS and to the foundation logger, so all three switch debug
        // logging together.
        debugEnabled = enable;
        LPS.setDebug(enable);
        com.calvodor.foundation.common.util.RKCloudLog.setDebug(enable);
    }

    /**
     * 获取debug模式日志开启状态
     * @return true 表示开启调试模式,false 表示日志模式
     */
    public static boolean getDebugMode() {
        return debugEnabled;
    }

    public static void setRKCloudLogCallBack(RKCloudLogCallBack callBack) {
        RKCloudLog.setRKCloudLogCallBack(callBack);
    }

    /**
     * Registers one RKPushMessageListener under TYPE. Its three callbacks fetch messages, hand
     * payloads to BaseMessageManager, or treat an auth failure as an account error.
     */
    private static void registerMessageListener() {
        synchronized (registerMessageListener) {
            if (!registerMessageListener.get()) {
                registerMessageListener.set(true);
                LPS.registerNPSMessageListener(TYPE, new RKPushMessageListener() {

                    @Override
                    public void onReciveMessage(String type, String message) {
                        RKCloudLog.d(TAG, "onReciveMessage---begin---received type = " + type + ", message = " + message);

                        // Messages that arrive before init succeeds, or after unInit, are dropped
                        // because rkCloudHttpKit and the session are tied to a successful init.
                        if (!isSDKInitSuccess()) {
                            RKCloudLog.w(TAG, "onReciveMessage type = " + type + ", but sdk not init sucess so do nothing.");
                            return;
                        }

                        // The literal payload "NMN" triggers an HTTP message fetch instead of
                        // being parsed; every other payload goes to BaseMessageManager as is.
                        if (message.equals("NMN")) {
                            if (isSDKInitSuccess()) {
                                RKCloudLog.d(TAG, "onReciveMessage--received NMN, and call getMmessage()");
                                rkCloudHttpKit.getMessage();
                            } else {
                                RKCloudLog.w(TAG, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
                            }
                        } else {
                            BaseMessageManager.getInstance().onReceivedMessage(message);
                            RKCloudLog.d(TAG, "onReciveMessage---end---received  type = " + type + ", message = " + message);
                        }
                    }

                    @Override
                    public void onReciveAuthResult(String type, boolean reault) {
                        RKCloudLog.i(TAG, "onReciveAuthResult result : " + reault);

                        // A failed LPS authentication is handled like HTTP code 1011: unInit, then
                        // fatal code 1.
                        if (!reault) {
                            httpResponseOnAccountAbnormal(1011);
                        }
                    }

                    @Override
                    public void onConnectionChange(String type, ConnectState state) {
                        RKCloudLog.i(TAG, "onConnectionChange state : " + state);

                        // Each time the connection becomes CONNECTED after a successful init,
                        // messages missed while disconnected are fetched; other states are only
                        // logged.
                        if (ConnectState.CONNECTED == state) {
                            if (!isSDKInitSuccess()) {
                                RKCloudLog.w(TAG, "onConnectionChange notify, but not init; so  just return.");
                            } else {
                                // 重新连接，需要获取离线消息
                                rkCloudHttpKit.getMessage();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * sdk初始化，以用户的账号和密码进行初始化
     * @param context    上下文内容
     * @param name       用户RKCloud账号
     * @param psw        用户RKCloud密码
     * @param callBack   初始化之后的回调函数
     */
    public static synchronized void init(Context context, String name, String psw, InitCallBack callBack) {
        // The application context is stored before the argument check, so even a call that is
        // rejected below replaces the context used by LPS and the logger.
        if (context != null) {
            RKCloudImpl.context = context.getApplicationContext();
            com.calvodor.foundation.common.util.RKCloudLog.setContext(context.getApplicationContext());
            LPS.setContext(context.getApplicationContext());
        }

        RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------sdk_ver : " + SDK_VERSION);

        // Any missing argument fails with code 3, which is reported only when a callback was
        // given.
        if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(psw) || callBack == null) {
            if (callBack != null) {
                callBack.onFail(3);
            }
            RKCloudLog.w(TAG, "init sdk--some params are empty.");
            return;
        }

        // Names are lowercased with Locale.US and trimmed, so " User1 " and "user1" are the same
        // account; the comparison below also ignores case.
        name = name.toLowerCase(Locale.US).trim();

        // Only the process whose name equals the package name may init; calls from other processes
        // return without any callback.
        if (!shouldInit(RKCloudImpl.context)) {
            RKCloudLog.w(TAG, "init sdk--Application on start by Other service, ingore. ");
            return;
        }

        // A call made while a request is pending returns at once; only the first caller's callback
        // gets the result.
        if (initStatus == InitStatus.Progress) {
            RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
            return;
        }

        // If the same user is already logged in, success is reported at once. If the user differs,
        // unInit clears config first and login starts over.
        if (initStatus == InitStatus.Sucess) {
            RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");

            String configUserName = "";
            if (config != null) {
                configUserName = config.getString("key_user_name", "");
            }

            if (configUserName.equalsIgnoreCase(name)) {
                callBack.onSuccess();
                RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
                return;
            }

            RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: " + configUserName + ", after: " + name);
            unInit();
        }

        // 可以初始化
        RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");
        RKCloudLog.d(TAG, "init sdk--context=" + RKCloudImpl.context);

        mInitCallBack = callBack;
        // 读取本地的配置信息
        config = BaseConfig.getInstance();
        // http协议处理类
        rkCloudHttpKit = RKCloudHttpKit.getInstance();

        BaseMessageManager.getInstance();

        // 用户名从本地获取
        userName = config.getString("key_user_name", "");

        // Device and package details sent with the profile request; the same set is rebuilt for
        // each updateMyProfile call.
        String kitPackage = SystemInfo.getPackage(context);
        String osName = SystemInfo.getOsName();
        String osVersion = SystemInfo.getOsVersion();
        String phoneModel = SystemInfo.getManufacturer();
        String phoneSN = SystemInfo.getDeviceModel();
        String sdkType = getRKCloudTypeString();

        RKCloudLog.d(TAG, String.format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s",
                name, "******", kitPackage, osName, osVersion, phoneModel, phoneSN, sdkType));
        // Progress is set before the request, so further init calls return early until mCallBack
        // sets the status to Sucess or Idle.
        initStatus = InitStatus.Progress;

        // The result callback must be installed before getProfile so that the response reaches
        // mCallBack.
        BaseHttpManager.getInstance().setCallBack(mCallBack);
        registerMessageListener();

        // Credentials are saved before the response arrives, so getUserName and getPwd can read
        // them from config while fields are empty.
        config.put("key_user_name", name);
        config.put("key_user_pwd", psw);

        // 获取profile，结果在mCallBack中处理
        rkCloudHttpKit.getProfile(name, psw, kitPackage, osName, osVersion, SDK_VERSION, phoneModel, phoneSN, sdkType);

        RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
    }

    /** sdk去除初始化 */
    public static void unInit() {
        // Third-party push is stopped on every call. When a saved session, a stored register id
        // and an API host all exist, a server logout is sent, even if the status is already Idle;
        // config is read here before it is cleared below.
        String xiaomiRegisterId = "";
        String savedSession = null;
        if (config != null){
            xiaomiRegisterId = config.getString("key_last_xiaomi_registerid", "");
            savedSession = config.getString("key_user_session", "");
        }
        ThirdPartPushManager.getPush().stopPush(xiaomiRegisterId);

        HttpHost apiHost = null;
        if (rkCloudHttpKit != null) {
            apiHost = rkCloudHttpKit.getApiHost();
        }

        if (!TextUtils.isEmpty(savedSession) && !TextUtils.isEmpty(xiaomiRegisterId) && apiHost != null) {
            RKCloudLog.i(TAG, "logout third push.");
            LogoutManager.getInstance().logout(context, apiHost.getHostName(), apiHost.getPort(), xiaomiRegisterId, savedSession);
        }

        // The state reset runs once per login; a repeated call returns here after the push steps.
        if (initStatus == InitStatus.Idle){
            RKCloudLog.w(TAG, "-----------------sdk unInit----but status was idle-------------------");
            return;
        }

        initStatus=InitStatus.Idle;
        RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");

        if (config != null) {
            // Clearing config drops the stored session, so doOfflineInit has nothing to restore
            // until a new login succeeds.
            config.clear();
        }

        if (rkCloudHttpKit != null) {
            rkCloudHttpKit.destroyClient();
        }

        lps.unInit();

        if (context != null && internalBroadReceiver != null) {
            registerLogReciver(false);
        }

        // Only the identity fields are cleared; the limits and isSupportHistoryMessage keep their
        // last values.
        session="";
        userName = "";
        pwd = "";
        uid="";
    }

    /**
     * 设置用户自定义消息回调函数
     * @param callBack   用户自定义消息发送的回调函数
     */
    public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
        BaseHttpManager.getInstance().setOnRKCloudReceivedUserDefinedMsgCallBack(callBack);
    }

    /**
     * A null callback removes the event's entry; a non-null one replaces any callback already set
     * for that event.
     */
    public static void setMessageCallBack(int event, RKCloud.MessageCallBack messageCallBack) {
        if (messageCallBack == null) {
            messageCallBacks.remove(event);
        } else {
            messageCallBacks.put(event, messageCallBack);
        }
    }

    public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack accountCalBack){
        RKCloudImpl.mAccountFatalCallBack = accountCalBack;
    }

    /**
     * http 返回时账号异常时调用
     *
     */
    public synchronized static void httpResponseOnAccountAbnormal(int opCode) {
        // 账号异常时先去除初始化，1011回调1，其他回调2
        RKCloudImpl.unInit();

        // unInit always runs first. Code 1011 maps to fatal code 1 and any other code maps to 2;
        // after one report, later calls only log until a profile request succeeds again.
        if (mAccountFatalCallBack!=null){

            if (!mIsDoFatalCallBack) {
                if (opCode == 1011) {
                    mAccountFatalCallBack.onRKCloudFatalException(1);
                } else {
                    mAccountFatalCallBack.onRKCloudFatalException(2);
                }

                mIsDoFatalCallBack = true;
            } else {
                RKCloudLog.w(TAG, "session error is callback");
            }
        }
    }

    /**
     * 判断是否初始化成功
     * @return true表示sdk已经初始化成功,false 表示sdk当前没有初始化成功
     */
    public static boolean isSDKInitSuccess() {
        return initStatus==InitStatus.Sucess;
    }

    public static HttpHost getAPIHost() {
        return rkCloudHttpKit != null ? rkCloudHttpKit.getApiHost() : null;
    }

    public static String getSession() {
        return session;
    }

    public static String getUserName() {
        // Falls back to the stored name when the field is empty; config must already exist, which
        // requires an earlier init.
        return TextUtils.isEmpty(userName) ? config.getString("key_user_name", "") : userName;
    }

    public static String getPwd(){
        return TextUtils.isEmpty(pwd) ? config.getString("key_user_pwd", "") : pwd;
    }

    public static String getUid() {
        return uid;
    }

    /**
     * The field wins when positive; otherwise the stored value is used, then 50. For example, with
     * createGroupMaxNum 0 and nothing stored, the result is 50.
     */
    public static int getMaxNumOfCreateGroups() {
        int maxNum = 0;

        if (createGroupMaxNum > 0) {
            maxNum =  createGroupMaxNum;
        } else {
            if (config != null) {
                maxNum = config.getInt("key_user_group_max", 0);
            }

            // 默认为50
            if (maxNum <= 0) {
                maxNum = 50;
            }
        }

        return maxNum;
    }

    /**
     * Same order as getMaxNumOfCreateGroups, with a final default of 100.
     */
    public static int getMaxNumOfGroupUsers() {
        int maxNum = 0;
        if (groupUsersMaxNum > 0) {
            maxNum = groupUsersMaxNum;
        } else {
            if (config != null) {
                maxNum = config.getInt("key_user_attend_max", 0);
            }

            // 默认为100
            if (maxNum <= 0) {
                maxNum = 100;
            }
        }
        return maxNum;
    }

    /**
     * Field, then stored value, then 2 * 1024 * 1024 = 2097152 bytes.
     */
    public static long getMediaMmsMaxSize(){
        long maxSize = 0;

        if (mediaMmsMaxSize > 0) {
            maxSize = mediaMmsMaxSize;
        } else {
            if (config != null) {
                maxSize = config.getLong("key_mediafile_size_max", 0);
            }

            // 默认为2m
            if (maxSize <= 0) {
                maxSize = 2 * 1024 * 1024;
            }
        }
        return maxSize;
    }

    /**
     * Field (set to 60 by each successful profile), then stored value, then 60 seconds.
     */
    public static int getAudioMmsMaxDuration() {
        int duration = 0;
        if (audioMmsDurationMaxNum > 0) {
            duration = audioMmsDurationMaxNum;
        } else {
            if (config != null) {
                duration = config.getInt("key_duration_audiomms_max", 0);
            }

            // 默认为60s
            if (duration <= 0) {
                duration = 60;
            }
        }

        return duration;
    }

    /**
     * Field (set to 10 by each successful profile), then stored value, then 10 seconds.
     */
    public static int getVideoMmsMaxDuration() {
        int duration = 0;
        if (videoMmsDurationMaxNum > 0) {
            duration = videoMmsDurationMaxNum;
        } else {
            if (config != null) {
                duration = config.getInt("key_duration_videomms_max", 0);
            }

            // 默认为10s
            if (duration <= 0) {
                duration = 10;
            }
        }
        return duration;
    }

    /**
     * Field, then the stored "key_revoke_message_timeout", then 2 * 60 = 120 seconds.
     */
    public static long getRevokeMessageTimeout() {
        long timeout = 0;
        if (revokeMessageTimeout > 0){
            timeout = revokeMessageTimeout;
        } else {
            if (config != null){
                timeout = config.getLong("key_revoke_message_timeout", 0);
            }

            // 默认为2min
            if (timeout <= 0){
                timeout = 2 * 60;
            }
        }
        return timeout;
    }

    public static boolean isSupportHistoryMessage() {
        RKCloudLog.v(TAG, "isSupportHistoryMessage : " + isSupportHistoryMessage);
        return isSupportHistoryMessage;
    }

    /**
     * map of message receivers added by users
     */
    static HashMap<Integer, RKCloud.MessageCallBack> getMessageCallBacks() {
        return messageCallBacks;
    }

    private static String getRKCloudTypeString() {
        return Tools.join(rkCloudModelTypes.toArray(), ",");
    }

    /**
     * Handles each BaseHttpManager result. It first registers the log receiver, which acts only
     * the first time thanks to its flag, and then branches on the request type.
     */
    private static BaseHttpManager.CallBack mCallBack = new BaseHttpManager.CallBack() {
        @Override
        public void doCallBack(Result result) {
            RKCloudLog.d(TAG, "-----------------base:result[getProfile]--begin------------------------");
            int opCode = result.getResultCode();
            RKCloudLog.d(TAG, "base:result[getProfile]--opCode=" + opCode);

            registerLogReciver(true);

            if (BaseHttpRequestType.BASE_GET_PROFILE == result.getType()) {
                // 0 means a live login; 1 means the offline fallback from the saved session; any
                // other code fails init and clears the status to Idle.
                if (opCode == 0) {
                    getProfileSuccessDo(result);
                    mIsDoFatalCallBack = false;
                } else if (opCode == 1) {
                    doOfflineInit();
                } else {
                    userName = "";
                    initStatus = InitStatus.Idle;

                    // 初始化失败，返回错误码
                    switch (result.getResultCode()) {
                        case 1999:
                            opCode = 1004;
                            break;

                        case 1003:
                            opCode = 1001;
                            break;

                        case 1010:
                            opCode = 1003;
                            break;

                        default:
                            opCode = 1;
                            break;
                    }

                    sendMessage(MSG_WHAT_RKCLOUD_INIT, opCode);
                }
            } else if (BaseHttpRequestType.BASE_UPDATE_PROFILE == result.getType()) {
                // Repeats the login steps without calling the init callback. It also records the
                // push register id that was sent with the request.
                if (opCode == 0) {
                    // 更新profile信息
                    try {
                        JSONObject jsonObj = new JSONObject(result.getJsonResult());

                        // 设置api
                        String api = jsonObj.getString("api");
                        rkCloudHttpKit.setApiHost(api);

                        // 设置返回的session
                        session = jsonObj.getString("ss");
                        uid = jsonObj.getString("uid");
                        createGroupMaxNum = jsonObj.optInt("groupmax", 0);
                        groupUsersMaxNum = jsonObj.optInt("attendeemax", 0);
                        mediaMmsMaxSize = jsonObj.optInt("mmsmax", 0);
                        revokeMessageTimeout = jsonObj.optLong("revinter", 0);
                        isSupportHistoryMessage = jsonObj.optInt("suphis") != 0;
                        audioMmsDurationMaxNum = 60;
                        videoMmsDurationMaxNum = 10;

                        HashMap<String, String> userInfo = (HashMap<String, String>) (result.obj);
                        userName = userInfo.get("userName");
                        pwd = userInfo.get("pwd");
                        // A non-empty "mid" in the request map is saved as the last register id
                        // and passed to LogoutManager.clearCache.
                        String lastXiaoMiRegisterId = userInfo.get("mid");
                        if (!TextUtils.isEmpty(lastXiaoMiRegisterId)){
                            config.put("key_last_xiaomi_registerid", lastXiaoMiRegisterId);
                            LogoutManager.getInstance().clearCache(context, lastXiaoMiRegisterId);
                        }

                        // 保存信息到本地
                        String lpsAddress = jsonObj.getString("lps");
                        config.put("key_is_support_history", jsonObj.optInt("suphis", 0));
                        config.put("key_user_session", session);
                        config.put("key_api_host", jsonObj.getString("api"));
                        config.put("key_user_name", userName);
                        config.put("key_user_pwd", pwd);
                        config.put("key_user_uid", uid);
                        config.put("key_user_lps", lpsAddress);
                        config.put("key_user_group_max", createGroupMaxNum);
                        config.put("key_user_attend_max", groupUsersMaxNum);
                        config.put("key_mediafile_size_max", mediaMmsMaxSize);
                        config.put("key_duration_audiomms_max", audioMmsDurationMaxNum);
                        config.put("key_duration_videomms_max", videoMmsDurationMaxNum);

                        initStatus = InitStatus.Sucess;

                        // 开始登陆LPS
                        String[] v = lpsAddress.split(":");
                        lps.init(context, uid, v[0], v[1], session, uid);
                        lps.startLPS(uid, v[0], v[1], session, uid);
                        RKCloudLog.d(TAG, "init Result success. isSupportHistoryMessage = " + isSupportHistoryMessage);

                        rkCloudHttpKit.getMessage();
                        mIsDoFatalCallBack = false;

                        // If onReceiveToken stored a newer token in the meantime, another update
                        // is sent. The loop ends once the stored new id equals the "mid" of the
                        // latest response.
                        String newXiaoMiRegisterId = config.getString("key_new_xiaomi_registerid", "");
                        // notify the server when the newest token differs from the one it has.
                        if (!TextUtils.isEmpty(newXiaoMiRegisterId) && !newXiaoMiRegisterId.equals(lastXiaoMiRegisterId)){
                            String kitPackage = SystemInfo.getPackage(context);
                            String osName = SystemInfo.getOsName();
                            String osVersion = SystemInfo.getOsVersion();
                            String phoneModel = SystemInfo.getManufacturer();
                            String phoneSN = SystemInfo.getDeviceModel();
                            String sdkType = getRKCloudTypeString();
                            rkCloudHttpKit.updateMyProfile(session, enterprisekey, userName, pwd, kitPackage, osName, osVersion, SDK_VERSION, phoneModel, phoneSN, sdkType, newXiaoMiRegisterId);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (1011 == opCode) {
                    httpResponseOnAccountAbnormal(opCode);
                } else if (1010 == opCode) {
                    httpResponseOnAccountAbnormal(opCode);
                }

            }

            RKCloudLog.d(TAG, "-----------------base:result[getProfile]--end------------------------");
        }
    };

    /**
     * Idle becomes Progress in init; Progress becomes Sucess or Idle on the profile result; any
     * state returns to Idle in unInit.
     */
    private enum InitStatus {
        Idle,      // 未初始化，或去除初始化、初始化失败后回到此状态
        Progress,  // 初始化中
        Fail,      // 初始化失败
        Sucess     // 初始化已经成功
    }

    /**
     * Runs when the profile request returns 1. With a saved session it restores state from config,
     * reports success and starts LPS; with no saved session init fails with code 1.
     */
    private static void doOfflineInit() {
        RKCloudLog.d(TAG,"doOfflineInit--begin");
        final String sessionStr = config.getString("key_user_session", "");
        if (TextUtils.isEmpty(sessionStr)) {
            initStatus = InitStatus.Idle;
            sendMessage(MSG_WHAT_RKCLOUD_INIT, 1);
        } else {
            rkCloudHttpKit.setApiHost(config.getString("key_api_host", ""));
            userName = config.getString("key_user_name", "");
            pwd = config.getString("key_user_pwd", "");
            uid = config.getString("key_user_uid", "");
            isSupportHistoryMessage = config.getInt("key_is_support_history", 0) == 1;

            session = sessionStr;
            final String lpsAddress = config.getString("key_user_lps","");
            // These defaults apply only when config lacks the key.
            createGroupMaxNum = config.getInt("key_user_group_max", 50);
            groupUsersMaxNum = config.getInt("key_user_attend_max", 500);
            mediaMmsMaxSize = config.getLong("key_mediafile_size_max", 2 * 1024 * 1024);
            RKCloudLog.d(TAG, "doOfflineInit--offline init Result success. isSupportHistoryMessage = " + isSupportHistoryMessage);

            initStatus = InitStatus.Sucess;

            sendMessage(MSG_WHAT_RKCLOUD_INIT, 0);

            // 开始登陆LPS
            String[] v = lpsAddress.split(":");
            lps.init(context, uid, v[0], v[1], session, uid);
            lps.startLPS(uid, v[0], v[1], session, uid);
        }

        RKCloudLog.d(TAG, "doOfflineInit--end");
    }

    /**
     * Calls the InitCallBack synchronously on the caller's thread; code 0 means success and any
     * other value is passed to onFail.
     */
    private static void sendMessage(int what, int code) {
        switch (what) {
            case MSG_WHAT_RKCLOUD_INIT: {
                if (mInitCallBack != null) {
                    // 初始化成功
                    if (code == 0){
                        mInitCallBack.onSuccess();
                    } else {
                        mInitCallBack.onFail(code);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static boolean shouldInit(Context context) {
        // Returns true only when the running-process entry with this pid is named exactly as the
        // package; a list with no such entry gives false.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @hide
     */
    public static void onReceiveToken(String token){
        // Empty tokens and the token the server already has are ignored. Otherwise the token is
        // stored as the new id and, when logged in, sent with updateMyProfile; the update branch
        // of mCallBack then compares it with the returned "mid".
        RKCloudLog.i(TAG, "recive token : " + token);
        if (TextUtils.isEmpty(token)){
            return;
        }

        if (config == null) {
            RKCloudLog.w(TAG, "recive token : " + token + ", but config was null.");
            return;
        }

        String lastXiaoMiRegisterId = config.getString("key_last_xiaomi_registerid", "");
        if (token.equals(lastXiaoMiRegisterId)){
            return;
        }

        config.put("key_new_xiaomi_registerid", token);

        if (initStatus == InitStatus.Sucess) {
            // notify the server that new token was got.
            String kitPackage = SystemInfo.getPackage(context);
            String osName = SystemInfo.getOsName();
            String osVersion = SystemInfo.getOsVersion();
            String phoneModel = SystemInfo.getManufacturer();
            String phoneSN = SystemInfo.getDeviceModel();
            String sdkType = getRKCloudTypeString();
            rkCloudHttpKit.updateMyProfile(session, enterprisekey, userName, pwd, kitPackage, osName, osVersion, SDK_VERSION, phoneModel, phoneSN, sdkType, token);
            ThirdPartPushManager.getPush().startPush();
        }
    }

    /**
     * @hide
     */
    public static void setMiPushAppIdAndAppKey(String xiaoMiPushAppId, String xiaoMiPushAppKey){
        ThirdPartPushManager.setMiPushAppIdAndAppKey(xiaoMiPushAppId, xiaoMiPushAppKey);
    }

    /**
     * @hide
     */
    public static void setHuaweiPushAppId(String huaweiPushAppId){
        ThirdPartPushManager.setHuaweiAppId(huaweiPushAppId);
    }

    public static void setNotificationDisplayName(String displayName){
        // Before init, config is null and the call is dropped; an empty name removes the stored
        // key.
        if (config != null){
            if (TextUtils.isEmpty(displayName)) {
                config.remove("key_notification_name");
            } else {
                config.put("key_notification_name", displayName);
            }
        }
    }

    public static String notificationDisplayName() {
        // Returns null when no name is stored, or before init has created config.
        String displayName = null;
        if (config != null){
            displayName = config.getString("key_notification_name", null);
        }

        return displayName;
    }

    /**
     * 用户自定义消息发送的回调
     *
     */
    public interface RKCloudSendUserMsgCallBack {

        void onThreadProgress(Progress progress);

        void onFailed(int errorCode);

        void onSuccess(Object data);

    }

}
