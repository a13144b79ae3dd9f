/*
 * Runs posted Runnables in order on its own looper thread, which the constructor starts.
 * postRunnable blocks the caller on the sync monitor until run has created the Handler, then posts
 * to that Handler.
 */
package org.jalsazo.android.talk;

import android.os.Handler;
import android.os.Looper;

/**
 * A worker thread with its own Looper; posted Runnables run on it one after another.
 */
public class DispatchQueue extends Thread {
    private volatile Handler handler;
    private final Object sync = new Object();

    public DispatchQueue(String name) {
        setName(name);
        start();
    }

    public void postRunnable(Runnable runnable) {
        synchronized (sync) {
            // The handler is made by the new thread after Looper.prepare, so early callers wait
            // here until notifyAll.
            while (handler == null) {
                try {
                    sync.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        handler.post(runnable);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (sync) {
            handler = new Handler();
            sync.notifyAll();
        }
        Looper.loop();
    }
}
