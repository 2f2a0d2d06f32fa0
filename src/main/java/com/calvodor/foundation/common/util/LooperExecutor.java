package com.calvodor.foundation.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A named thread with a Looper that runs tasks one at a time, in order. execute runs a task at once
 * when called on this thread, asyExecute always queues it. Tasks are dropped while it is stopped.
 */
public class LooperExecutor extends Thread {

    private final Object lock = new Object();
    private volatile Handler handler;
    private volatile boolean running;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (lock) {
            handler = new Handler(Looper.myLooper());
            lock.notifyAll();
        }
        Looper.loop();
    }

    /** Starts the thread and waits until it takes tasks. */
    public void requestStart() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            start();
            while (handler == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Stops the thread once the tasks queued before have run. */
    public void requestStop() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            running = false;
            handler.getLooper().quitSafely();
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == this) {
            task.run();
        } else {
            asyExecute(task);
        }
    }

    public void asyExecute(Runnable task) {
        if (running) {
            handler.post(task);
        }
    }
}
