/*
 * Runs a USB printer through the print SDK's PrinterInstance. open() registers a USB attach/detach
 * receiver and queues MSG_OPEN, so connectDevice on the task thread picks a USB printer, asks it
 * to connect and starts a status heartbeat. The SDK reports connection results to mHandler, which
 * sets mIsConnected and passes codes to registered callbacks. close() or a detach queues
 * MSG_CLOSE, which closes and clears the instance and stops the heartbeat, while an attach queues
 * a new connect. Builder chains alignment, text and cut commands on the singleton, which
 * getInstance must already have created.
 */
package com.cyrevel.apollo.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.print.sdk.PrinterInstance;
import com.android.print.sdk.usb.USBPort;
import com.cyrevel.apollo.utils.Constants;
import com.cyrevel.apollo.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton USB printer. Connecting, disconnecting and the status heartbeat run on the base task
 * thread. Print and align commands run on the caller's thread, holding this object's lock, which
 * the disconnect takes too, so the printer instance is not closed or cleared while they use it.
 */
public class SPRTPrinter extends BasePrinter {
    public static final String TAG = SPRTPrinter.class.getSimpleName();

    // USB 打印机状态
    // 盖子是否关闭
    private static final byte STATUS_COVER_IS_NOT_CLOSE = 0x20;
    // 是否缺纸
    private static final byte STATUS_NO_PAPER = 0x0c;

    /**
     * Codes posted to mHandler and handed to callbacks as the status; they share mHandler's switch
     * with the SDK's 101 to 103, so new codes must differ from those.
     */
    public static final int DEVICE_NOT_FIND = 24;
    public static final int CONNECT_ALREADY = 25;
    public static final int NO_PAPER = 26;

    /**
     * Values for printString's size argument.
     */
    public  final static int NORMAL_SIZE = 1;
    public  final static int BIG_SIZE = 2;

    /**
     * Posted to mTaskHandler alongside the base codes 100 to 103, so it must stay distinct from
     * them.
     */
    public  final static int MSG_HEART_BEAT = 10;
    /**
     * Heartbeat period in milliseconds, so one status query per minute.
     */
    public  final static int HEART_BEAT_TIME = Constants.ONE_MINUTE;

    /**
     * Kept for the singleton's whole life; used for the USB service, the receiver and the SDK
     * instance.
     */
    private Context mContext;
    /**
     * Null until ensurePrinter finds a USB printer, and null again after each disconnect; the
     * print and align methods check it while holding the lock.
     */
    private PrinterInstance mPrinter;
    /**
     * Written only by mHandler from SDK result codes, never by connectDevice itself.
     */
    private boolean mIsConnected = false;
    private boolean mIsConnecting = false;
    /**
     * Set from the moment a close is queued until the disconnect has cleared the printer instance.
     */
    private volatile boolean mIsDisconnecting;
    private UsbReceiver mUsbReceiver;

    /**
     * The context from the first getInstance call is kept; later calls ignore their argument.
     */
    private static SPRTPrinter sInstance;

    public static synchronized SPRTPrinter getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance= new SPRTPrinter(ctx);
        }
        return sInstance;
    }

    private SPRTPrinter(Context ctx) {
        mContext = ctx;
        mUsbReceiver = new UsbReceiver();

        LogUtils.v(TAG, "SPRTPrinter create");
    }

    @Override
    public boolean open() {
        // super.open() must come first because it creates mTaskHandler, which openInternal posts
        // to.
        super.open();
        LogUtils.v(TAG, "============open()============");
        mUsbReceiver.register(mContext);

        // A connect is queued when there is no printer instance, or a close under way is about to
        // clear it; the connect then runs after that close.
        if (mPrinter == null || mIsDisconnecting) {
            openInternal();
        }

        return true;
    }

    private void openInternal() {
        // Dropping a pending MSG_OPEN first folds repeated requests, such as open() followed by an
        // attach broadcast, into one connect.
        mTaskHandler.removeMessages(MSG_OPEN);
        mTaskHandler.sendEmptyMessage(MSG_OPEN);
    }

    // 初始化打印机
    private void ensurePrinter() {
        Log.v(TAG, "openInternal()");

        // An existing mPrinter is kept; otherwise the first device in map order that
        // USBPort.isUsbPrinter accepts is used, and later printers are only logged because
        // mPrinter is no longer null. With no devices mPrinter stays null.
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        if (deviceList.size() > 0) {
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();

                Log.v(TAG,device.getProductId() + "   " + device.getVendorId());
                // 通过  USBPort.isUsbPrinter() 判断是不是打印机，如果是，返回true，否则返回false
                if (USBPort.isUsbPrinter(device) && mPrinter == null) {
                    Log.v(TAG,"isUsbPrinter" + device.getProductId() + " " + device.getVendorId());
                    // Nothing in this code posts codes 101 to 103, so those reach mHandler from
                    // this instance.
                    mPrinter = new PrinterInstance(mContext, device, mHandler); // 初始化打印机
                }
            }
        }
    }

    private void connectDevice() {
        Log.v(TAG, "==========connectDevice()===========");

        // Runs on the task thread, so it never overlaps disconnectDevice.
        mIsConnecting = true;

        // 初始化打印机
        ensurePrinter();

        // With no printer found, callbacks get DEVICE_NOT_FIND and no heartbeat starts.
        if (mPrinter == null) {
            mHandler.sendEmptyMessage(DEVICE_NOT_FIND);
        } else {
            // An instance that is already connected is not reopened; otherwise the outcome of
            // openConnection arrives later through mHandler.
            if (mPrinter.isConnected()) {
                mHandler.sendEmptyMessage(CONNECT_ALREADY);
            } else {
                mPrinter.openConnection();
            }

            // The heartbeat starts both when the link was already up and when it has only been
            // requested.
            beginHeartBeat();
        }

        mIsConnecting = false;
    }

    private void beginHeartBeat() {
        // Dropping any pending beat keeps a single heartbeat loop; without it each connect would
        // add another.
        mTaskHandler.removeMessages(MSG_HEART_BEAT);
        mTaskHandler.sendEmptyMessage(MSG_HEART_BEAT);
    }

    private boolean isStateChanging() {
        return mIsConnecting || mIsDisconnecting;
    }

    @Override
    public boolean isConnected() {
        // Reflects the last SDK result handled by mHandler, so it can lag behind an open or close
        // request.
        return mIsConnected;
    }

    @Override
    public boolean close() {
        super.close();
        LogUtils.v(TAG, "============close()============");
        // Unregistering before queueing the close stops a later attach broadcast from queueing a
        // new connect.
        mUsbReceiver.unregister(mContext);

        closeInternal();
        return true;
    }

    private void closeInternal() {
        LogUtils.v(TAG, "============closeInternal(============");
        // Set before posting, so an open() that runs before the disconnect sees it and queues a
        // connect that runs after the close.
        mIsDisconnecting = true;
        // A pending MSG_CLOSE is dropped so repeated closes cause a single disconnect.
        mTaskHandler.removeMessages(MSG_CLOSE);
        mTaskHandler.sendEmptyMessage(MSG_CLOSE);
    }

    private void disconnectDevice() {
        LogUtils.v(TAG, "============disconnect============");

        mIsDisconnecting = true;

        // This is the lock the print and align methods hold, so closing waits for a command in
        // progress, and none starts on an instance being cleared.
        synchronized (this) {
            if (mPrinter != null) {
                mPrinter.closeConnection();
                mPrinter=null;
            }
        }

        mIsDisconnecting = false;

        // Heartbeats run on this same thread, so removing the pending delayed beat ends the loop.
        mTaskHandler.removeMessages(MSG_HEART_BEAT);
    }

    @Override
    public boolean printString(String text, int font, int size, boolean bold, boolean underline, boolean italic) {
        // size 1 goes to normalText and 2 to bigText, other values print nothing, and true is
        // returned in every case.
        if(size == NORMAL_SIZE) {
            normalText(text);
        }else if(size == BIG_SIZE) {
            bigText(text);
        }
        return true;
    }

    @Override
    public boolean printContent(String text) {
        return true;
    }

    private boolean printStringInternal(String text) {
        return true;
    }

    @Override
    public boolean printQRCode(String code) {
        return false;
    }

    //普通字体尺寸
    private synchronized void normalText(String msg) {
        if (mPrinter == null) {
            return;
        }
        // The scale is reset before each normal text, so a preceding bigText does not carry over.
        mPrinter.setCharacterMultiple(0,0);
        mPrinter.printText(msg);
    }

    //放大一倍
    private synchronized void bigText(String msg) {
        if (mPrinter == null) {
            return;
        }
        mPrinter.setCharacterMultiple(1,1);
        mPrinter.printText(msg);
    }

    @Override
    public synchronized boolean alignStart() {
        // Each align method returns false when there is no printer instance, unlike printString.
        if (mPrinter == null) {
            return false;
        }

        mPrinter.setPrinter(0x0d, 0x00);
        return true;
    }

    @Override
    public synchronized boolean alignCenter() {
        if (mPrinter == null) {
            return false;
        }
        mPrinter.setPrinter(0x0d, 0x01);
        return true;
    }

    @Override
    public synchronized boolean alignEnd() {
        if (mPrinter == null) {
            return false;
        }

        mPrinter.setPrinter(0x0d, 0x02);
        return true;
    }

    @Override
    public synchronized boolean cutPaper() {
        if (mPrinter == null) {
            return false;
        }

        mPrinter.cutPaper();
        return true;
    }

    // 查询打印机状态
    private void queryStatus() {

        if (mPrinter == null) {
            return;
        }

        try {
            // 查询打印机状态（实时）
            byte[] data = {0x1d, 0x61, 0x0f};

            // The reply is read straight after the query; a null reply ends this beat without
            // notifying anyone.
            mPrinter.sendByteData(data);
            byte[] result = mPrinter.read();

            if (result == null) {

                Log.v(TAG, "result == null " + mPrinter.isConnected());

                return;
            }

            // A reply shorter than four bytes throws here and is caught below, so that beat
            // reports nothing.
            Log.v(TAG, " result : " + result[0] + " " + result[1] + " " + result[2] + " " + result[3]);

            // 盖子未关闭
            if ((result[0] & STATUS_COVER_IS_NOT_CLOSE) == STATUS_COVER_IS_NOT_CLOSE) {
                // An open cover is reported to callbacks with the NO_PAPER code, and checking
                // stops at the first match.
                mHandler.sendEmptyMessage(NO_PAPER);
                return;
            }

            // 缺纸
            if ((result[2] & STATUS_NO_PAPER) == STATUS_NO_PAPER) {
                // Both bits of the 0x0c mask must be set: a byte of 0x04 gives 0x04 & 0x0c = 0x04,
                // which is not 0x0c, so nothing is reported.
                mHandler.sendEmptyMessage(NO_PAPER);
                return;
            }

        } catch (Exception ex) {
            // Any failure in the query or read is logged and swallowed, so the heartbeat still
            // reschedules.
            ex.printStackTrace();

            Log.v(TAG, "queryStatus() Exception");
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch(msg.what) {
            case MSG_HEART_BEAT: {
                queryStatus();
                // Rescheduled after the query returns, so the spacing is one minute plus the query
                // time; the loop runs until disconnectDevice removes it.
                mTaskHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_TIME);
                break;
            }
            case MSG_OPEN:
                connectDevice();
                break;
            case MSG_CLOSE:
                disconnectDevice();
                break;
        }
    }

    /**
     * Reacts to any USB device, not only printers: any attach queues a connect and any detach
     * queues a close.
     */
    private class UsbReceiver extends BroadcastReceiver {
        /**
         * The flag makes register and unregister safe to repeat; Android throws when unregistering
         * a receiver that is not registered.
         */
        private boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                LogUtils.i(SPRTPrinter.TAG, "ACTION_USB_DEVICE_ATTACHED received");
                openInternal();
            } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtils.i(SPRTPrinter.TAG, "ACTION_USB_DEVICE_DETACHED received");
                closeInternal();
            }
        }

        public void register(Context context) {
            if (registered) {
                return;
            }
            LogUtils.e(SPRTPrinter.TAG, "REGISTER");
            registered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Registered with no handler, so broadcasts arrive on the process's main thread.
            context.registerReceiver(this, filter);
        }

        public void unregister(Context context) {
            if(!registered) {
                return;
            }
            LogUtils.e(SPRTPrinter.TAG, "UNREGISTER");
            registered = false;

            context.unregisterReceiver(this);
        }
    }

    /**
     * 消息可以根据需要，判断，来给 SDK 不同的反馈
     */
    private Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs the singleton,
        // which must have one or construction throws.
        @Override
        public void handleMessage(Message msg) {

            // Runs on the thread that created the singleton, so callbacks fire there. Code 103
            // clears mIsConnected without notifying callbacks. Codes 102 and DEVICE_NOT_FIND
            // notify with connect false, and 101 with true.
            switch (msg.what) {
                case DEVICE_NOT_FIND:
                    notifyStateChanged(false, DEVICE_NOT_FIND);
                    Log.v(TAG,  "SPRTPrinter device not find");
                    break;
                // Notifies with connect true but leaves mIsConnected as it was.
                case CONNECT_ALREADY:
                    notifyStateChanged(true, CONNECT_ALREADY);                   // 已经连上
                    Log.v(TAG,  "SPRTPrinter Connect already");
                    break;
                // Also sent for an open cover; notifies with connect true and leaves mIsConnected
                // unchanged.
                case NO_PAPER:
                    notifyStateChanged(true, NO_PAPER);
                    Log.v(TAG,  "SPRTPrinter no paper");
                    break;
                case 103:                                                   // 掉线
                    mIsConnected = false;
                    Log.v(TAG, "SPRTPrinter Closed");
                    break;
                case 102:
                    mIsConnected = false;
                    notifyStateChanged(false, 102);
                    Log.v(TAG, "SPRTPrinter Connect Fail");
                    break;
                case 101:                                                   // 连接上
                    mIsConnected = true;                                    // 连接上
                    Log.v(TAG, "SPRTPrinter Connect Success");
                    notifyStateChanged(true, 101);                          // 通知用户
                    break;
            }

        }
    };

    /**
     * Each method calls through the static sInstance, so getInstance must have run first, and each
     * returns the same Builder for chaining, e.g. new
     * Builder().center().doubleSize(title).start().normalSize(body).cutPaper(). Commands run in
     * call order on the caller's thread.
     */
    public static class Builder {

        public Builder start() {
            sInstance.alignStart();

            Log.v(TAG, "SPRTPrinter alignStart()");

            return this;
        }

        public Builder center() {
            sInstance.alignCenter();

            Log.v(TAG, "SPRTPrinter alignCenter()");

            return this;
        }

        public Builder end() {
            sInstance.alignEnd();

            Log.v(TAG, "SPRTPrinter alignEnd()");

            return this;
        }

        /**
         * Passes font 0 and all style flags false; only the size picks the formatting.
         */
        public Builder normalSize(String text) {
            sInstance.printString(text, 0, NORMAL_SIZE, false, false, false);

            Log.v(TAG, "SPRTPrinter normalSize()");

            return this;
        }

        public Builder doubleSize(String text) {
            sInstance.printString(text, 0, BIG_SIZE, false, false, false);

            Log.v(TAG, "SPRTPrinter doubleSize()");

            return this;
        }

        public Builder cutPaper() {
            sInstance.cutPaper();

            Log.v(TAG, "SPRTPrinter cutPaper()");

            return this;
        }
    }
}
