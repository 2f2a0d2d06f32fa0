/*
 * Holds one partial wake lock for timed work.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a piece of work runs.
 */
public class WakeLockPhone {

    private final PowerManager.WakeLock wakeLock;

    public WakeLockPhone(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rkcloud:fetch");
        // Not reference counted, so one release undoes any number of wake calls.
        wakeLock.setReferenceCounted(false);
    }

    public void wake() {
        // The 60-second timeout frees the lock even if release is never called.
        wakeLock.acquire(60 * 1000L);
    }

    public void release() {
        // Releasing a lock that is not held throws, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
