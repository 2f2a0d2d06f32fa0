/*
 * Keeps a queue of logout calls as a JSON array stored in CommonConfig under "key.logout.request",
 * and sends them over HTTPS on a background HandlerThread with retries. logout() appends an entry
 * and posts WHAT_DO_REQUEST, systemWakeUp() posts the same message from a new thread, and
 * clearCache() deletes the whole queue. For each message, RequestHandler reads the queue and sends
 * every entry. Under the INSTANCE lock it then merges the results with the list as stored now,
 * drops finished entries and entries past an error limit, writes the list back and may schedule a
 * retry. init() must run before requestHandler or commconfig is used.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calvodor.android.http.Progress;
import com.calvodor.android.http.Request;
import com.calvodor.android.http.RequestTask;
import com.calvodor.android.http.Result;
import com.calvodor.android.http.listener.HttpCallback;
import com.calvodor.android.lps.util.NetWorkUtil;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.util.CommonConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager {

	private static final String TAG = LogoutManager.class.getSimpleName();

	private static final int WHAT_DO_REQUEST = 1;

	private static final int WHAT_RE_DO_REQUEST = WHAT_DO_REQUEST + 1;

	/**
	 * An entry is dropped from the queue once serverErrorCnt reaches this value; MAX_IO_ERROR_CNT
	 * does the same for ioErrorCnt.
	 */
	private static final int MAX_SERVER_ERROR_CNT = 1000;

	private static final int MAX_IO_ERROR_CNT = 10000;

	/**
	 * Created eagerly. It is also the lock that guards every read and write of the stored queue,
	 * and the monitor of the synchronized init().
	 */
	private static LogoutManager INSTANCE = new LogoutManager();

	public static LogoutManager getInstance() {
		return INSTANCE;
	}

	private CommonConfig commconfig;

	private Context context;

	private RequestHandler requestHandler;

	private LogoutManager() {
	}

	public void systemWakeUp(Context con) {

		// context is only set inside init() together with commconfig, so a non-null context means
		// init() already ran, and a later init(null) does no work.
		if (con != null || context != null) {
			// The context is resolved before the thread starts, and Task carries it into run().
			new Thread(new Task(con == null ? context : con) {

				public void run() {

					// con is the Task field here, never null
					init(con);
					requestHandler.sendEmptyMessage(WHAT_DO_REQUEST);

				}
			}).start();

		}

	}

	public void clearCache(Context con, String userId) {

		if (con != null || context != null) {

			init(con);

			synchronized (INSTANCE) {
				// Removes every queued entry at once, including any that the handler is sending at
				// that moment.
				this.commconfig.remove("key.logout.request");
			}

		}

	}

	public void logout(Context con, String host, int port, String tocken,
			String session) {

		if (con != null || context != null) {

			init(con);

			synchronized (INSTANCE) {

				JSONObject jo = new JSONObject();

				try {

					// The random id is the map key that process() uses to match a stored entry
					// with the copy it just sent. Both error counters start at 0.
					jo.put("id", UUID.randomUUID().toString());
					jo.put("host", host);
					jo.put("tocken", tocken);
					jo.put("port", port);
					jo.put("io_error_cnt", 0);
					jo.put("server_error_cnt", 0);
					jo.put("session", session);

					// Reads the current array, or "[]" when nothing is stored, and writes it back
					// with the new entry at the end.
					JSONArray ja = new JSONArray(commconfig.getString(
							"key.logout.request", "[]"));
					ja.put(jo);
					commconfig.put("key.logout.request",
							ja.toString());

				} catch (JSONException e) {
					RKCloudLog.w(TAG, "logout data error", e);
					// On a JSON error nothing is stored and no message is posted.
					return;
				}

			}

			requestHandler.sendEmptyMessage(LogoutManager.WHAT_DO_REQUEST);

		}

	}

	/**
	 * The commconfig null check makes only the first call create the config and start the single
	 * "logoutrequest" thread. That first call needs a non-null con.
	 */
	private synchronized void init(Context con) {

		if (commconfig == null) {

			context = con.getApplicationContext();
			commconfig = new CommonConfig(context);

			HandlerThread thread = new HandlerThread("logoutrequest");
			thread.start();

			requestHandler = new RequestHandler(thread.getLooper());

		}

	}

	private abstract class Task implements Runnable {

		final Context con;

		public Task(Context con) {
			this.con = con;
		}

	}

	private class RequestHandler extends Handler {

		RequestHandler(Looper loop) {

			super(loop);

		}

		/**
		 * Parses the stored array into a map keyed by id; if two entries share an id, the later
		 * one wins. If any entry is malformed, the whole result is an empty map for this pass, but
		 * the stored string is left unchanged.
		 */
		private Map<String, TockenRequest> getReqList() {

			String storedRequests;

			synchronized (INSTANCE) {
				storedRequests = commconfig.getString("key.logout.request",
						"[]");
			}

			Map<String, TockenRequest> result = new HashMap<String, TockenRequest>();

			try {

				JSONArray arr = new JSONArray(storedRequests);

				for (int i = 0, len = arr.length(); i < len; i++) {

					JSONObject jObject = arr.getJSONObject(i);

					TockenRequest req = new TockenRequest();
					req.id = jObject.getString("id");
					req.host = jObject.getString("host");
					req.tocken = jObject.getString("tocken");
					req.port = jObject.getInt("port");
					req.ioErrorCnt = jObject.getInt("io_error_cnt");
					req.serverErrorCnt = jObject.getInt("server_error_cnt");
					req.session = jObject.getString("session");

					result.put(req.id, req);
				}

			}

			catch (Exception e) {

				RKCloudLog.w(TAG, "handler request", e);

				result = new HashMap<String, TockenRequest>();
			}

			return result;

		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Both message codes run the same full pass over the queue.
			process();

		}

		private void process() {

			Map<String, TockenRequest> request = getReqList();

			if (request.size() == 0) {
				// An empty queue ends the pass without writing storage or scheduling a retry.
				return;
			}

			for (TockenRequest r : request.values()) {
				// Sends one request at a time on this thread. The HTTP callback changes the
				// TockenRequest objects in this map, and the merge below reads those changes.
				processReq(r);
			}

			synchronized (LogoutManager.INSTANCE) {

				List<TockenRequest> newList = new ArrayList<LogoutManager.TockenRequest>();

				boolean changed = false;

				// Re-reading under the lock keeps entries that logout() added during sending.
				// Entries that clearCache() removed during sending are not written back.
				for (Map.Entry<String, TockenRequest> item : getReqList().entrySet()) {

					TockenRequest old = request.get(item.getKey());

					// added while the requests were being sent
					if (old == null) {
						newList.add(item.getValue());
						continue;
					}

					if (old.sucess) {

						continue;
					}

					// An entry is dropped when either limit is reached. For example, 10000 IO
					// errors with 0 server errors drop it.
					if (old.ioErrorCnt >= MAX_IO_ERROR_CNT
							|| old.serverErrorCnt >= MAX_SERVER_ERROR_CNT) {
						continue;
					}

					newList.add(old);

					// Compares the counters after sending with the stored ones. For example,
					// stored io_error_cnt 2 that failed again becomes 3 and sets changed. A pass
					// skipped for lack of network changes nothing, so it schedules no retry.
					if (old.ioErrorCnt != item.getValue().ioErrorCnt
							|| old.serverErrorCnt != item.getValue().serverErrorCnt) {
						changed = true;

					}
				}

				JSONArray arr = new JSONArray();

				for (TockenRequest req : newList) {

					try {
						arr.put(req.toJson());
					}

					catch (JSONException e) {
						RKCloudLog.w(TAG, "process", e);
					}

				}

				commconfig.put("key.logout.request", arr.toString());

				// Retries only if entries remain, some counter moved and no retry is already
				// pending. The delay is 3 * 60 * 1000 = 180000 ms.
				if (newList.size() > 0 && changed
						&& !hasMessages(WHAT_RE_DO_REQUEST)) {
					sendEmptyMessageDelayed(WHAT_RE_DO_REQUEST, 3 * 60 * 1000L);
				}

			}

		}

		private void processReq(final TockenRequest tockenRequest) {

			// With no network the entry is skipped and neither error counter is raised.
			if (!NetWorkUtil.isNetworkAvailable(context)) {
				return;
			}

			Request request = new Request(1000, new HttpHost(tockenRequest.host,
					tockenRequest.port, "https"), "/3.0/logOut.do");

			request.requesterId = UUID.randomUUID().toString();

			request.params.put("ss", tockenRequest.session);
			request.params.put("mid", tockenRequest.tocken);
			request.mHttpCallback = new HttpCallback() {

				@Override
				public void onThreadResponse(Result result) {

					// HTTP 200 and 404 both mark the entry done. A code of -1 counts as an IO
					// error, and any other code counts as a server error.
					if (HttpStatus.SC_OK == result.getHttpCode()
							|| HttpStatus.SC_NOT_FOUND == result.getHttpCode()) {
						tockenRequest.sucess = true;
					}

					else if (-1 == result.getHttpCode()) {
						tockenRequest.ioErrorCnt++;
					}

					else {
						tockenRequest.serverErrorCnt++;
					}

				}

				public void onThreadProgress(Progress progress) {
				};
			};

			// run() is called directly on the handler thread. process() reads the counters right
			// after the loop, so it relies on the callback having run by then.
			new RequestTask(request).run();

		}

	}

	/**
	 * The in-memory form of one queued entry. sucess lives only in memory: toJson() does not write
	 * it, and entries marked done are dropped rather than saved.
	 */
	private class TockenRequest {
		private String id;
		private String host;
		private String tocken;
		private int port;
		private int ioErrorCnt;
		private int serverErrorCnt;
		private String session;
		private boolean sucess = false;

		/**
		 * Writes the same keys that getReqList() reads back.
		 */
		private JSONObject toJson() throws JSONException {

			JSONObject jo = new JSONObject();
			jo.put("id", id);
			jo.put("host", host);
			jo.put("tocken", tocken);
			jo.put("port", port);
			jo.put("io_error_cnt", ioErrorCnt);
			jo.put("server_error_cnt", serverErrorCnt);
			jo.put("session", session);

			return jo;

		}

	}

}
