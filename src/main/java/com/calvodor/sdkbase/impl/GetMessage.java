/*
 * Fetches pending messages from the server by HTTP POST on a background thread, one fetch at a
 * time. It passes them to per-type callbacks through a queue drained by a long-lived dispatch
 * thread. execute counts every trigger but starts a DoRquestThread only when no fetch is running.
 * When that fetch ends, triggers that arrived in the meantime cause one more getMessage call.
 * processRequest maps outcomes to result codes and shifts the batch exponent getMessagePow: it
 * goes up after success streaks and down on network failure. parseMessage groups messages by
 * ptype, queues them, stores the highest serial and acknowledges it. A wake lock is held while
 * each fetch runs.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;

import com.calvodor.android.http.CommonHttpParams;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.HttpUtil;
import com.calvodor.sdkbase.util.WakeLockPhone;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessage {
    /** Debug log */
    private String TAG = getClass().getSimpleName();

    /**
     * Created on the first getInstance call and kept afterwards. The Context passed to later calls
     * is ignored.
     */
    private static GetMessage mRKCLoudGetMessage = null;

    /** Queue of received messages grouped by type */
    private final LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>> messageQueue = new LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>>();

    /**
     * Caps the batch size at 2^8 = 256 messages.
     */
    private static final int MAX_GETMESSAGE_POW = 8;
    /**
     * Number of retries allowed once getMessagePow has dropped to 0, before all counters are
     * reset.
     */
    private static final int MAX_RETRYCOUNT = 3;
    private static final int CORE_POOL_SIZE = 1; // 核心线程池数量

    private Context mContext;
    private WakeLockPhone wakeLock;
    /**
     * Exponent of the batch size reported by getCountOfGetMessage. It starts at the cap.
     */
    private int getMessagePow = MAX_GETMESSAGE_POW;
    /**
     * Count of consecutive successful fetches. A fourth success in a row raises getMessagePow.
     */
    private int getMessageSucessCount = 0;
    /**
     * Retries used while getMessagePow is 0. Any success resets it.
     */
    private int retryCount = 0;

    private DispatchMessageThread mDispatchMessageThread;

    /**
     * Read and written only through the synchronized accessors below, so the fetch thread and
     * callers of execute see one value.
     */
    private boolean isRunning = false;
    /**
     * Number of execute calls since the running fetch reset it. It lets triggers that arrive
     * mid-fetch cause one follow-up fetch.
     */
    private AtomicInteger getMessageCount = new AtomicInteger(0);

    private synchronized boolean isRunning() {
        return isRunning;
    }

    private synchronized void setRunning(boolean run) {
        isRunning = run;
    }

    public static GetMessage getInstance(Context c) {
        if (mRKCLoudGetMessage == null) {
            mRKCLoudGetMessage = new GetMessage(c);
        }

        return mRKCLoudGetMessage;
    }

    /**
     * The dispatch thread starts here and runs for the life of the singleton.
     */
    private GetMessage(Context context) {
        mContext = context;
        wakeLock = new WakeLockPhone(context); // 创建屏幕唤醒实例
        mDispatchMessageThread = new DispatchMessageThread();
        mDispatchMessageThread.start();
    }

    /**
     * 获取当前去IMNIF获取消息条数值
     * 
     * @return 获取消息数
     */
    public int getCountOfGetMessage() {
        // Example: pow 8 gives 256 and pow 0 gives 1.
        return (int) Math.pow(2, getMessagePow);
    }

    /**
     * 开始消息请求线程,发起消息请求
     * 
     * @param request
     */
    public synchronized void execute(Request request) {
        // 每次接收到消息，消息请求+1
        getMessageCount.incrementAndGet();
        // 如果当前没有在请求消息
        if (!isRunning()) {
            // execute is synchronized, so this check-and-set cannot start two fetch threads. A
            // request passed while a fetch runs is only counted and is otherwise discarded.
            setRunning(true);

            // 新建一个线程来获取消息
            Thread thread = new Thread(new DoRquestThread(request));
            thread.setName("fetch_message_thread");
            thread.start();
        }
    }

    /**
     * Drains messageQueue batch by batch, so callbacks run on this thread rather than on the fetch
     * thread.
     */
    private class DispatchMessageThread extends Thread {
        DispatchMessageThread() {
            super("DispatchMessageThread");
        }

        @Override
        public void run() {
            super.run();

            HashMap<Integer, ArrayList<String>> msgs;
            try {
                while (!isInterrupted()) {
                    // 如果当前消息不为空，说明对应的分发的消息还没有分发
                    msgs = messageQueue.poll(5000, TimeUnit.SECONDS);
                    // The wait ends after 5000 seconds without a batch; a null result just loops
                    // again.
                    if (msgs != null) {
                        RKCloudLog.d(TAG, "have new message to dispatch");
                        for (Map.Entry<Integer, ArrayList<String>> entry : msgs.entrySet()) {
                            int type = entry.getKey();
                            ArrayList<String> messages = entry.getValue();

                            // Callbacks are looked up at dispatch time. A type with no registered
                            // callback is dropped silently.
                            HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = RKCloudImpl.getMessageCallBacks();
                            RKCloud.MessageCallBack callBack = messageCallBacks.get(type);
                            if (callBack != null) {
                                // 把该类型的消息返回给对应的回调方法
                                callBack.onMessageReceive(messages);
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good. Nothing here restarts the thread.
                RKCloudLog.e(TAG, e.toString(), e);
            }
        }
    }

    class DoRquestThread implements Runnable {
        private Request request;

        public DoRquestThread(Request request) {
            this.request = request;
        }

        @Override
        public void run() {

            // The running flag is cleared on these early exits so the next execute can start a new
            // fetch.
            if (null == request) {
                RKCloudLog.w(TAG, "getMessage request is null.");
                setRunning(false);
                return;
            } else if (null == request.host) {
                RKCloudLog.w(TAG, "getMessage request.host is null.");
                setRunning(false);
                return;
            }

            RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", request.host.getHostName() + request.url));

            // Held for the whole fetch and released in the finally block even if processRequest
            // throws.
            wakeLock.wake();

            try {
                // 将消息请求次数设置为0
                getMessageCount.set(0);
                processRequest(request);
                // The flag is cleared before the follow-up getMessage below so that call's request
                // can start a new fetch thread.
                setRunning(false);

                // 如果在上次去imnif请求消息的请求开始之前，如果New Message Notify过来有人给我们发了消息,这时计数会大于0
                // 那么就会再去IMNIF请求一次消息
                if (getMessageCount.get() > 0) {
                    if (null != RKCloudImpl.rkCloudHttpKit) {
                        RKCloudImpl.rkCloudHttpKit.getMessage();
                    }
                }
            } finally {
                wakeLock.release(); // 释放屏幕唤醒实例
            }

        }

    }

    /**
     * 处理请求
     * 
     * @param request
     */
    private void processRequest(Request request) {
        // Only POST requests are sent. For any other method, data stays as constructed here.
        Result data = new Result(request.type);
        HttpResponse httpResp = null;
        try {
            RKCloudLog.d(TAG, request.url + "/" + "Host=" + request.host.toHostString());
            if (request.method == Request.Method.POST) {
                HttpPost httpPost = new HttpPost(request.url);
                HttpParams httpParams = CommonHttpParams.getInstance().getHttpParams();
                // Read timeout is 15 s and connect timeout 10 s.
                HttpConnectionParams.setSoTimeout(httpParams, 15000);
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                httpPost.setParams(httpParams);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                Set<String> keys = request.params.keySet();

                for (String key : keys) {
                    String value = request.params.get(key);
                    RKCloudLog.d(TAG, request.url + "/" + key + ":" + value);
                    nvps.add(new BasicNameValuePair(key, value));
                }

                // Every entry of request.params goes into the UTF-8 form body.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

                HttpClient httpClient = HttpUtil.getHttpClient(15);
                httpResp = httpClient.execute(request.host, httpPost);
                RKCloudLog.d(TAG, "httpResp.getStatusLine=" + httpResp.getStatusLine());
                data = processHttpResponse(request, httpResp);
            }
        } catch (ClientProtocolException e) {
            // Protocol and number-format errors map to code 2, and I/O and other errors to code 1.
            // Both codes lead to the retry path below.
            RKCloudLog.w(TAG, "ClientProtocolException -- info=" + e.toString());
            data.setResultCode(2);
        } catch (IOException e) {
            RKCloudLog.w(TAG, "IOException -- info=" + e.toString());
            RKCloudLog.w(TAG, String.format("API = %s", request.url));
            data.setResultCode(1);
        } catch (NumberFormatException e) {
            RKCloudLog.w(TAG, "NumberFormatException -- info=" + e.toString());
            data.setResultCode(2);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "Exception -- info=" + e.toString());
            data.setResultCode(1);
        } finally {
            // The entity is closed whether or not parsing succeeded.
            if (null != httpResp) {
                RKCloudLog.d(TAG, "close http entity");
                HttpUtil.closeHttpEntity(httpResp.getEntity());
            }
        }

        // 设置请求者ID，所有任务中的参数，结果和回调函数式相同的。
        data.requesterId = request.requesterId;
        data.arg0 = request.arg0;
        data.arg1 = request.arg1;
        data.obj = request.obj;

        // 如果返回结果为账号错误或者被封禁
        if (data.getResultCode() == 1011 || data.getResultCode() == 1999) {
            RKCloudImpl.httpResponseOnAccountAbnormal(data.getResultCode());
        }

        // Without the HTTP kit, no parsing, acknowledgement or retry takes place.
        if (null == RKCloudImpl.rkCloudHttpKit) {
            return;
        }

        if (data.getResultCode() == 0) {
            RKCloudLog.d(TAG, "get message sucess, reason=" + data.getResultCode());
            // 将消息重新获取次数置为0
            retryCount = 0;

            // 对消息获取次数求余之前的消息获取条数次数+1
            getMessageSucessCount++;
            // 当获取消息条数次数超过3次
            if (getMessageSucessCount > 3) {
                // 将之前连续获取消息条数次数置为0
                getMessageSucessCount = 0;
                // Example: pow 5 and a fourth success in a row make pow 6 and reset the streak. At
                // pow 8 it stays at 8.
                if (getMessagePow < MAX_GETMESSAGE_POW) {
                    getMessagePow++;
                }
                RKCloudLog.d(TAG, "get message messageRows=" + getMessagePow);
            }

            JSONArray msgContent = null;
            try {
                // Expects {"result":{"msg":[...],"hasmsg":n}}. hasmsg is read before any message
                // is parsed, so a missing hasmsg skips the whole batch and nothing is
                // acknowledged.
                JSONObject result = new JSONObject(data.getJsonResult());
                JSONObject json = result.getJSONObject("result");
                msgContent = json.optJSONArray("msg");
                int hasMsg = json.getInt("hasmsg");
                if (msgContent != null && msgContent.length() > 0) {
                    final int size = msgContent.length();
                    RKCloudLog.d(TAG, "get message sucess, message count=" + size);

                    // 将消息的json数组转化成json对象集合
                    List<JSONObject> jsons = new ArrayList<JSONObject>(size);
                    for (int i = 0; i < size; i++) {
                        jsons.add(msgContent.getJSONObject(i));
                    }

                    long maxSerial = parseMessage(jsons);
                    RKCloudLog.d(TAG, "maxSerial = " + maxSerial);
                } else {
                    RKCloudLog.d(TAG, "get message sucess, but get no message.");
                }

                // 如果hasMsg还是大于0，表示还有剩余的消息需要获取，这时需要调用getmessage方法去获取
                if (hasMsg > 0) {
                    RKCloudImpl.rkCloudHttpKit.getMessage();
                }

            } catch (JSONException e) {
                // A malformed body only breaks the success streak and triggers no retry.
                e.printStackTrace();
                getMessageSucessCount = 0;
            }

        } else {
            // 由于网络错误造成获取消息请求失败，则重新获取消息
            getMessageSucessCount = 0;
            // Codes 1, 2 and 3 count as transient. Code 4 (404) and other codes only reset the
            // streak.
            if (data.getResultCode() == 2 || data.getResultCode() == 1 || data.getResultCode() == 3) {

                RKCloudLog.d(TAG, "get message fail, reason=" + data.getResultCode());
                // 如果消息获取此时为不成功
                // 如果当前消息获取条数为最大条数，那么将消息获取条数设置为0，因为不能大于最大条数
                // 这种情况可能是之前网络不好，连续获取消息失败造成的
                if (getMessagePow == MAX_GETMESSAGE_POW) {
                    getMessagePow = 0;
                    RKCloudLog.d(TAG, "getMessagePow = " + getMessagePow);
                    RKCloudImpl.rkCloudHttpKit.getMessage();

                } else if (getMessagePow != 0) {
                    // Example: pow 5 fails, becomes 4 and refetches. Each further failure lowers
                    // it by one until 0.
                    getMessagePow--;
                    RKCloudLog.d(TAG, "get message messageRows=" + getMessagePow);
                    RKCloudImpl.rkCloudHttpKit.getMessage();
                } else {
                    // At pow 0, up to 3 immediate retries are made. After that the counters reset
                    // and no fetch happens until the next trigger.
                    if (retryCount < MAX_RETRYCOUNT) {
                        RKCloudLog.d(TAG, "get message retry times < 3 do retry get message.");
                        retryCount++;
                        RKCloudImpl.rkCloudHttpKit.getMessage();
                    } else {
                        RKCloudLog.d(TAG, "get message retry times > 3 reset all params.");
                        retryCount = 0;
                        getMessagePow = 0;
                        getMessageSucessCount = 0;
                    }

                }

            }
        }
    }

    public void interuptAllRequest() {
    }

    /**
     * Synchronized on the instance. Example: messages {sl:"10",ptype:"1"} and {sl:"12",ptype:"2"}
     * give {1:[..],2:[..]} and return 12.
     */
    private synchronized long parseMessage(List<JSONObject> jsonMsgs) {
        // 获取之前获取过的最大消息的序列号，默认为0
        final long storedMaxSerial = RKCloudImpl.config.getLong("key_max_message_id", 0);

        // 记录每条消息中最大的序列号
        long maxSerial = 0;
        long sl;
        // 单类型消息处理
        JSONObject msg = null;
        ArrayList<String> messages = null;
        HashMap<Integer, ArrayList<String>> mapMessages = new HashMap<Integer, ArrayList<String>>();
        for (int i = 0; i < jsonMsgs.size(); i++) {
            msg = jsonMsgs.get(i);
            try {
                // The serial is read before the type, so a message missing "ptype", or with one
                // that is no number, still raises maxSerial and is acknowledged but never
                // dispatched. A message whose serial is no number is skipped.
                // 如果这条消息中有比之前获取的更大的序列号，那么就更新
                sl = Long.parseLong(msg.getString("sl"));
                if (sl > maxSerial) {
                    maxSerial = sl;
                }

                int ptype = Integer.parseInt(msg.getString("ptype"));
                messages = mapMessages.get(ptype);
                if (messages == null) {
                    messages = new ArrayList<String>();
                    mapMessages.put(ptype, messages);
                }
                // The full JSON text of the message object is what the callbacks receive.
                messages.add(msg.toString());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Only batches with at least one typed message reach the dispatch thread.
        if (mapMessages.size() > 0) {
            // 把json消息集合放入消息队列
            RKCloudLog.d(TAG, "have new message to add queue");
            messageQueue.add(mapMessages);
        }

        // maxSerial stays 0 when no message had a positive numeric serial, and then nothing is
        // acknowledged.
        if (0 != maxSerial) {
            // 如果之前最大的序列号比这批的消息中最大的序列号还小，则直接更新
            if (storedMaxSerial < maxSerial) {
                RKCloudLog.d(TAG, "storedMaxSerial < maxSerial:maxSerial=" + maxSerial);
                // 将最新的消息的序列号记录到只能保存文件
                RKCloudImpl.config.put("key_max_message_id", maxSerial);
            }

            // 回执最新的消息序列号
            RKCloudImpl.rkCloudHttpKit.ackMessage(maxSerial);
            RKCloudLog.d(TAG, "ackMessage serial=" + maxSerial);
        } else {
            RKCloudLog.d(TAG, "ackMessage serial= 0 ");
        }

        return maxSerial;
    }

    /**
     * 处理http 的返回
     * 
     * @param request
     * @param response
     * @return
     */
    private Result processHttpResponse(Request request, HttpResponse response) {
        // A 200 response stores the body as the JSON result. A body read failure gives 3, a 404
        // gives 4, which is not retried, and any other status gives 1.
        Result data = new Result(request.type);
        int statusCode = response.getStatusLine().getStatusCode();
        String entity;
        if (HttpStatus.SC_OK == statusCode) {
            try {
                entity = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                RKCloudLog.i(TAG, request.url + " : " + entity);
                data.setJsonResult(entity);
            } catch (UnsupportedEncodingException e) {
                RKCloudLog.e(TAG, "processHttpResponse -- UnsupportedEncodingException info=" + e.getMessage(), e);
                data.setResultCode(3);
            } catch (IllegalStateException e) {
                RKCloudLog.e(TAG, "processHttpResponse -- IllegalStateException info=" + e.getMessage(), e);
                data.setResultCode(3);
            } catch (IOException e) {
                data.setResultCode(3);
                RKCloudLog.e(TAG, "processHttpResponse -- IOException info=" + e.getMessage(), e);
            }
        } else {
            // 404错误，此时不需要重试
            if (HttpStatus.SC_NOT_FOUND == statusCode) {
                data.setResultCode(4);
            } else {
                data.setResultCode(1);
            }
        }

        RKCloudLog.d(TAG, String.format("%s/result=%s", data.type, data.getResultCode()));

        return data;
    }

}
