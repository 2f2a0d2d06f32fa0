package com.calvodor.sdkbase.http;

import com.calvodor.android.http.RequestTask;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.BaseHttpRequestType;
import com.calvodor.sdkbase.impl.BaseMessageManager;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's requests one at a time off the caller's thread and hands each result to the
 * callback of its type: profile results to the {@link CallBack}, acknowledgements to the
 * {@link BaseMessageManager}, any other to the request's own callback. A cancelled request is not
 * answered.
 */
public class BaseHttpManager {

    /** Hears the profile results. */
    public interface CallBack {
        void doCallBack(Result result);
    }

    private static final BaseHttpManager INSTANCE = new BaseHttpManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CallBack callBack;
    private RKCloudReceivedUserDefinedMsgCallBack userDefinedMsgCallBack;

    public static BaseHttpManager getInstance() {
        return INSTANCE;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
        this.userDefinedMsgCallBack = callBack;
    }

    public void execute(final Request request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = RequestTask.perform(request, new Result(request.type));
                if (request.isCanceled()) {
                    return;
                }
                switch (request.type) {
                    case BaseHttpRequestType.BASE_GET_PROFILE:
                    case BaseHttpRequestType.BASE_UPDATE_PROFILE:
                        if (callBack != null) {
                            callBack.doCallBack(result);
                        }
                        break;
                    case BaseHttpRequestType.BASE_ACK_MESSAGE:
                        BaseMessageManager.getInstance().onThreadResponse(result);
                        break;
                    default:
                        if (request.mHttpCallback != null) {
                            request.mHttpCallback.onThreadResponse(result);
                        }
                        break;
                }
            }
        });
    }
}
