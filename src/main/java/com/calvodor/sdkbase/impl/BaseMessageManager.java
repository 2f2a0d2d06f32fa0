/*
 * Handles pushed notification strings in two forms. A string starting with "NMN" carries a push id
 * after a dash. That id is checked against two counters kept in RKCloudImpl.config and may start a
 * message fetch through RKCloudImpl.rkCloudHttpKit. Any other string is read as
 * "type,field,content", and the content goes straight to the callback registered for that type.
 * The class is a singleton, and the HTTP responses it receives take no action for any type.
 */
package com.calvodor.sdkbase.impl;

import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseMessageManager implements HttpCallback {
    private static final String TAG = "BaseMessageManager";
    private static final BaseMessageManager mInstance = new BaseMessageManager();

    private BaseMessageManager() {
    }

    public static BaseMessageManager getInstance() {
        return mInstance;
    }

    public void onReceivedMessage(String message) {
        // Nothing is done until the config store exists, and empty strings are dropped.
        if (null == RKCloudImpl.config || TextUtils.isEmpty(message)) {
            return;
        }

        RKCloudLog.d(TAG, String.format("onReceivedMessage--begin--message=%s", message));

        long maxMsgId = 0L;
        long maxLpsMsgId = 0L;
        long LPSId = 0L;
        if (message.startsWith("NMN")) {
            maxMsgId = RKCloudImpl.config.getLong("key_max_message_id", 0L);
            RKCloudLog.d(TAG, "onReceivedMessage--maxMsgId=" + maxMsgId);
            // 获取当前多次获取消息的最大序列号
            maxLpsMsgId = RKCloudImpl.config.getLong("key_max_lps_message_id", 0L);
            RKCloudLog.d(TAG, "onReceivedMessage--maxLPSId=" + maxLpsMsgId);

            // NMN-0
            String[] arr = message.split("-");
            // arr[1] must exist and be numeric. Otherwise ArrayIndexOutOfBoundsException or
            // NumberFormatException leaves this method.
            LPSId = Long.parseLong(arr[1]);
            RKCloudLog.d(TAG, "onReceivedMessage--Received NMN number= " + LPSId);

            // 判断LPS推送ID是否小于当前多次获取消息序列最大Id，如果小于直接返回不获取消息
            if (LPSId <= maxLpsMsgId) {
                RKCloudLog.d(TAG, "onReceivedMessage--new LPS id <= old LPS id, so ignore and return.");
                return;
            } else {
                RKCloudLog.d(TAG, "onReceivedMessage--new LPS id > old LPS id");
                // 存储当前推送ID
                RKCloudImpl.config.put("key_max_lps_message_id", LPSId);
            }

            // 如果LPS的ID大于当前获取消息最大Id，那么需要去获取消息，否则直接返回不做处理
            if (LPSId > maxMsgId) {
                RKCloudLog.d(TAG, "onReceivedMessage--new LPS id > old message id, so do get message");
                // Example: stored push id 3, highest fetched message id 4. "NMN-5" stores 5 and
                // fetches, since 5 > 4. "NMN-4" would store 4 but not fetch, since 4 <= 4.
                RKCloudImpl.rkCloudHttpKit.getMessage();
            } else {
                RKCloudLog.d(TAG, "onReceivedMessage--new LPS id <= old message id, so ignore");
            }
        } else {
            // 找出第一个分割符的索引位置
            int ptypeIndex = message.indexOf(",");
            // -1 means there is no comma, and 0 means the type field is empty. Both are dropped.
            if (ptypeIndex <= 0) {
                return;
            }

            // Example: "2,7,hello" gives type 2, and the callback receives ["hello"]. A
            // non-numeric type throws NumberFormatException out of the method.
            int type = Integer.parseInt(message.substring(0, ptypeIndex));
            if (type < 0 || type > 3) {
                return;
            }

            HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = RKCloudImpl.getMessageCallBacks();
            RKCloud.MessageCallBack callBack = messageCallBacks.get(type);
            if (callBack != null) {
                // 设置当前需要去查找的分隔符起始索引位置
                int findIndex = ptypeIndex + 1;

                // 找出第二个分割符的索引位置
                int msgTypeIndex = message.indexOf(",", findIndex);
                // The search starts past the first comma, so this only rejects a missing second
                // comma. The middle field is skipped and never read.
                if (msgTypeIndex <= 0) {
                    return;
                }

                ArrayList<String> messageList = new ArrayList<String>();
                // 获取实际消息内容
                String messageInfo = message.substring(msgTypeIndex + 1);
                messageList.add(messageInfo);

                callBack.onMessageReceive(messageList);
            }
        }

        RKCloudLog.d(TAG, "onReceivedMessage--end");
    }

    @Override
    public void onThreadProgress(Progress data) {

    }

    @Override
    public void onThreadResponse(Result data) {
        // No case acts on the result, including the acknowledgement type.
        switch (data.type) {
            case BaseHttpRequestType.BASE_ACK_MESSAGE:
                break;

            default:
                break;
        }
    }
}
