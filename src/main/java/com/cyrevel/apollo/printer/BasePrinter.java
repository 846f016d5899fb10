/*
 * Gives printers a shared background thread and a list of status listeners. A HandlerThread is
 * started lazily by open(), and its TaskHandler runs any posted Runnable itself and passes every
 * other message to the subclass's onHandleMessage. Listeners are held in a synchronized list and
 * told of paper-out and state changes through the notify methods. mTaskHandler stays null until
 * open() has run, so subclasses must not post messages before that.
 */
package com.cyrevel.apollo.printer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePrinter implements Printer {
    private static final String TAG = BasePrinter.class.getSimpleName();

    /**
     * Message codes for mTaskHandler; only MSG_RUN_OBJECT is handled here, and the rest reach
     * onHandleMessage.
     */
    protected static final int MSG_OPEN = 100;
    protected static final int MSG_CLOSE = 101;
    protected static final int MSG_RUN_OBJECT = 102;
    protected static final int MSG_REOPEN = 103;

    private HandlerThread mTaskThread;
    /**
     * Guarded by this object's lock; registerCallback keeps it free of duplicates.
     */
    private final List<PrinterCallback> mCallbacks = new ArrayList<>();

    protected TaskHandler mTaskHandler;

    protected boolean mSyncFlag = false;

    @Override
    public boolean open() {
        // The null check makes a repeated open() reuse the running thread and handler rather than
        // start another.
        if (mTaskHandler == null) {
            mTaskThread = new HandlerThread(this.getClass().getName());
            mTaskThread.start();
            mTaskHandler = new TaskHandler(mTaskThread.getLooper());
        }

        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public synchronized boolean registerCallback(PrinterCallback callback) {
        // A repeated registration reports success without adding again, so each callback hears an
        // event once.
        if (mCallbacks.contains(callback)) {
            return true;
        }
        return mCallbacks.add(callback);
    }

    @Override
    public synchronized boolean unregisterCallback(PrinterCallback callback) {
        // Removing a callback that was never registered still reports success.
        if (mCallbacks.contains(callback)) {
            return mCallbacks.remove(callback);
        }
        return true;
    }

    @Override
    public void setSyncEnable(boolean enable) {
        mSyncFlag = enable;
    }

    /**
     * Callbacks run while this object's lock is held, over a copy of the list, so a callback may
     * register or unregister from inside.
     */
    protected synchronized void notifyOutOfPaper() {
        for(final PrinterCallback callback : new ArrayList<>(mCallbacks)) {
            callback.outOfPaper();
        }
    }

    protected synchronized void notifyStateChanged(boolean connect, int stateCode) {
        for(final PrinterCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onStateChanged(connect, stateCode);
        }
    }

    protected class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // msg.obj must be a Runnable; it runs on the task thread.
                case MSG_RUN_OBJECT: {
                    ((Runnable)msg.obj).run();
                    break;
                }
                // All other codes go to the subclass, whether base codes such as MSG_OPEN or the
                // subclass's own.
                default:
                    onHandleMessage(msg);
            }
        }
    }

    /**
     * Called on the task thread for every message except MSG_RUN_OBJECT.
     */
    abstract protected void onHandleMessage(Message msg);
}
