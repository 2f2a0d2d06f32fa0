/*
 * Schedules exact wakeup alarms, keyed by an action name and a MIME type, whose firing can
 * reschedule itself. Each key gets one dynamically registered receiver and one cached
 * PendingIntent. When the alarm fires, the receiver looks up the TaskTime stored for it; a
 * positive return value schedules the same key again with that delay. An instance-specific suffix
 * appended to every action keeps broadcasts from separate instances apart. All three maps are read
 * and written only under the instance lock, and receivers stay registered until cancelAlarms or
 * clearAll unregisters them.
 */
package com.calvodor.android.lps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

class ScheduleAlarmsManager {
    /**
     * Shared by all instances and read only through the synchronized nextActionSuffixId, so two
     * instances never get the same suffix: the first gets "_0", the next "_1".
     */
    private static int ACTION_SUFFIX_ID = 0;

    private final Context context;
    /**
     * The first two maps are keyed by the action-plus-type key. taskCache is keyed by receiver, so
     * scheduling a key again replaces its TaskTime.
     */
    private final Map<String, PendingIntent> pendingCache = new HashMap<>();
    private final Map<String, TimerTaskBroadcastReceiver> reciverCache = new HashMap<>();
    private final Map<TimerTaskBroadcastReceiver, TaskTime> taskCache = new HashMap<>();

    private final String actionSuffix;

    /**
     * Only advanced inside the synchronized block of scheduleAlarms, once per newly built
     * PendingIntent.
     */
    private int id;

    /**
     * The returned value is the next delay in milliseconds; zero or less stops rescheduling.
     */
    interface TaskTime {
        long time(Intent intent);
    }

    public ScheduleAlarmsManager(Context applicationContext) {
        this.context = applicationContext;
        // 生成字符串后缀
        actionSuffix = "_" + nextActionSuffixId();
    }

    private static synchronized int nextActionSuffixId() {
        return ACTION_SUFFIX_ID++;
    }

    private int nextId() {
        return id++;
    }

    public void scheduleAlarms(final String action, String type, TaskTime time, long delay) {
        synchronized (this) {
            // 拼装后的action名称
            String resultAction = action + actionSuffix;

            // Example: action "sync", suffix "_0" and type "text/plain" give the key
            // "sync_0_text/plain".
            String actionTypeKey = resultAction + "_" + type;
            // 获取对应的广播接收器
            TimerTaskBroadcastReceiver timerTaskBroadcastReceiver = reciverCache.get(actionTypeKey);
            // 不存在则注册广播接收器
            if (timerTaskBroadcastReceiver == null) {
                timerTaskBroadcastReceiver = new TimerTaskBroadcastReceiver();
                // 构建intentFilter
                final IntentFilter intentFilter = new IntentFilter(resultAction);
                try {
                    // The filter then matches only broadcasts carrying this MIME type, which is
                    // why the intent built below sets the same type.
                    intentFilter.addDataType(type);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    e.printStackTrace();
                }
                context.registerReceiver(timerTaskBroadcastReceiver, intentFilter);
                // 缓存广播接收器，avoid Receiver not registered: unregisterReceiver()
                reciverCache.put(actionTypeKey, timerTaskBroadcastReceiver);
            }

            // 缓存时间任务
            taskCache.put(timerTaskBroadcastReceiver, time);

            // 构建 pendingIntent
            PendingIntent pendingIntent = pendingCache.get(actionTypeKey);
            // Built once per key and reused, so the cancel below and the cancels in cancelAlarms
            // and clearAll target the same PendingIntent. Keys differ in action or type, which the
            // system compares when matching PendingIntents; the extras are not compared.
            if (pendingIntent == null) {
                Intent intent = new Intent(resultAction);
                intent.setPackage(context.getPackageName());
                intent.putExtra("id", nextId());
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                intent.setType(type);

                // 构建 pendingIntent
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                pendingCache.put(actionTypeKey, pendingIntent);
            }

            // 获取alarmManager并取消alarm
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Drops any alarm still pending for this key, so only the new delay applies.
            alarmManager.cancel(pendingIntent);

            // 发送alarm
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
            }
        }
    }

    private class TimerTaskBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same lock as the outer methods; the nested scheduleAlarms call re-enters it, because
            // Java monitors are reentrant.
            synchronized (ScheduleAlarmsManager.this) {
                TaskTime taskTime = taskCache.get(this);
                if (taskTime != null) {
                    long time = taskTime.time(intent);
                    if (time > 0) {
                        // 重新提交alarm，方便做多次提交
                        String intentAction = intent.getAction();
                        // Strips the instance suffix to recover the caller's action. Example:
                        // "sync_0" becomes "sync". lastIndexOf handles actions that themselves
                        // contain the suffix text.
                        String action = intentAction.substring(0, intentAction.lastIndexOf(actionSuffix));
                        // getType returns the type set when the intent was built, so this
                        // reschedules under the same key and receiver.
                        scheduleAlarms(action, intent.getType(), taskTime, time);
                    }
                }
            }
        }
    }

    /**
     * Cancels the alarm and unregisters the receiver, but leaves the PendingIntent cached, so a
     * later scheduleAlarms for this key reuses it.
     */
    public void cancelAlarms(String action, String type) {
        synchronized (this) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // 拼接字符串后缀
            action = action + actionSuffix;
            String actionTypeKey = action + "_" + type;

            // 删除该alarm
            PendingIntent pendingIntent = pendingCache.get(actionTypeKey);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }

            // 移除广播
            TimerTaskBroadcastReceiver taskBroadcastReceiver = reciverCache.remove(actionTypeKey);
            // The receiver is removed from the cache before it is unregistered, so a second call
            // for the same key finds null and does not unregister twice; that would throw.
            if (taskBroadcastReceiver != null) {
                // 注销广播
                context.unregisterReceiver(taskBroadcastReceiver);
                // 删除该广播对应的执行任务
                taskCache.remove(taskBroadcastReceiver);
            }
        }
    }

    /**
     * Afterwards the instance can be used again, since scheduleAlarms registers fresh receivers
     * for empty caches.
     */
    public void clearAll() {
        synchronized (this) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // 删除所有alarm
            for (PendingIntent pendingIntent : pendingCache.values()) {
                alarmManager.cancel(pendingIntent);
            }

            // 移除广播
            for (TimerTaskBroadcastReceiver taskBroadcastReceiver : reciverCache.values()) {
                // 注销广播
                context.unregisterReceiver(taskBroadcastReceiver);
            }

            reciverCache.clear();
            taskCache.clear();
            pendingCache.clear();
        }
    }

}
