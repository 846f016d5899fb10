/*
 * Drives a USB receipt printer as a single shared instance, turning text and formatting calls into
 * encoded byte streams sent through a GpComDevice. open registers the USB broadcast receiver and
 * checks permission, and only on success is MSG_OPEN queued; its handler connects, starts a
 * heartbeat every 5000 ms and prints a test line. close unregisters the receiver and queues
 * MSG_CLOSE, which stops the heartbeat and closes the device. Each outcome is reported through
 * notifyStateChanged with the connected flag and one of the DEVICE_ or ERROR_ codes. The nested
 * Builder joins the same formatting strings into one printContent call.
 */
package com.cyrevel.apollo.printer.gp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.cyrevel.apollo.printer.BasePrinter;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;
import com.gainscha.GpCom.GpCom;
import com.gainscha.GpCom.GpComDevice;
import com.gainscha.GpCom.GpComDeviceParameters;
import com.gainscha.GpCom.USBPort;

import java.util.Vector;

/**
 * Singleton driver for a USB receipt printer. Connect, disconnect and print jobs run on
 * mTaskHandler as messages MSG_OPEN, MSG_CLOSE and MSG_RUN_OBJECT, so they happen in the order
 * queued. USB attach, detach and permission broadcasts start the connect or disconnect path again.
 */
public class GPUSBPrinter extends BasePrinter {
    public static final String TAG = GPUSBPrinter.class.getSimpleName();
    /**
     * Formatting commands are kept as Strings so they can be joined with text, then turned back
     * into bytes with EN_CODING in printStringInternal. Every byte in these arrays is below 0x80,
     * so building the String with the default charset and encoding it again with GB2312 gives back
     * the same bytes.
     */
    public static final String BOLD = new String(new byte[]{0x1B,0x45,0x01});
    public static final String NOT_BOLD = new String(new byte[]{0x1B,0x45,0x00});
    public static final String START = new String(new byte[]{0x1B,0x61,0x00});
    public static final String CENTER = new String(new byte[]{0x1B,0x61,0x01});
    public static final String END = new String(new byte[]{0x1B,0x61,0x02});
    public static final String CUT = new String(new byte[]{0x0A, 0x1D, 0x56, 0x42, 0x00});
    public static final String NORMAL_SIZE = new String(new byte[]{0x1D,0x21,0x00});
    public static final String DOUBLE_SIZE = new String(new byte[]{0x1D,0x21,0x11});
    public static final String THREE_SIZE = new String(new byte[]{0x1D,0x21,0x22});
    public static final String FONT_A = new String(new byte[]{0x1B, 0x4D, 0x00});
    public static final String FONT_B = new String(new byte[]{0x1B, 0x4D, 0x01});
    public static final String UNDERLINE = new String(new byte[]{0x1C, 0x2D, 0x01});
    public static final String NOT_UNDERLINE = new String(new byte[]{0x1C, 0x2D, 0x00});
    /**
     * Kept as raw bytes because mHeartBeatTask passes it straight to sendData, with no text
     * encoding step.
     */
    private static final byte[] HEART_BEAT_CMD = new byte[] {0x1D, 0x61, 0x0f };
    /**
     * Charset for every string sent by printStringInternal; String.getBytes replaces characters
     * that GB2312 cannot map with the charset's replacement byte instead of failing.
     */
    public static final String EN_CODING = "GB2312";

    /**
     * Value of printString's font argument that selects FONT_B; any other value selects FONT_A.
     */
    public static final int FONT = 1;

    /**
     * Size codes for printString; any other value falls back to NORMAL_SIZE, the same as NORMAL.
     */
    public static final int NORMAL = 1;
    public static final int DOUBLE = 2;
    public static final int THREE = 3;

    /** Indicate that the intent is a request to ask permission to operate at the device */
    public static final String ACTION_USB_PERMISSION = "com.gainscha.USBPort.USB_PERMISSION";
    /**
     * State codes passed to notifyStateChanged together with the connected flag, so a listener can
     * tell why the flag has its value.
     */
    public static final int DEVICE_OPEN_SUCCESS = 1;
    public static final int DEVICE_OPEN_ERROR = 2;
    public static final int DEVICE_CLOSE_SUCCESS = 3;
    public static final int DEVICE_SET_PARAMETERS_ERROR = 4;
    public static final int DEVICE_SEND_DATA_ERROR = 5;
    public static final int DEVICE_ALREADY_OPENED = 6;
    public static final int ERROR_UNKNOWN = 7;
    public static final int ERROR_NO_PRINTER = 8;
    public static final int ERROR_NO_PERMISSION = 9;
    public static final int ERROR_CLOSED_DEVICE = 10;

    private static GPUSBPrinter sInstance;

    private GpComDevice mDevice;
    private GpComDeviceParameters mDeviceParameters;
    private Context mContext;
    /**
     * Set true only by connectDevice; set false by a failed parameter setup or open, by
     * disconnectDevice, and by a print that finds the device closed.
     */
    private boolean mIsConnected;
    /**
     * Both of these flags are true only while connectDevice or disconnectDevice is running on the
     * handler.
     */
    private boolean mIsConnecting;
    private boolean mIsDisconnecting;
    
    private UsbReceiver mUsbReceiver;
    
    /**
     * Synchronized so that two threads cannot each create an instance. The first caller's context
     * is kept for the life of the process, and context arguments on later calls are ignored.
     */
    public static synchronized GPUSBPrinter getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new GPUSBPrinter(context);
        }
        return sInstance;
    }
    
    private GPUSBPrinter(Context context){
        mContext = context;
        mUsbReceiver = new UsbReceiver();
        // Initialize GpComDevice
        this.mDevice = new GpComDevice();
        mDeviceParameters = new GpComDeviceParameters();
        LogUtils.v(TAG, "GPUSBPrinter create");
    }

    @Override
    public boolean open() {
        super.open();
        LogUtils.v(TAG, "============open()============");
        // register checks the receiver's own flag, so calling open again does not register a
        // second time.
        mUsbReceiver.register(mContext);
        // If no device is found or permission is missing, nothing is queued here; a later attach
        // or permission broadcast calls openInternal again.
        openInternal();
        // Returns true whatever happens; the real result arrives later through notifyStateChanged.
        return true;
    }

    /**
     * Called from open and from the attach and permission broadcasts. Removing MSG_OPEN before
     * sending it keeps at most one connect pending when several broadcasts arrive close together.
     * Any error code other than the two handled cases is dropped without notifying anyone.
     */
    private void openInternal() {
        GpCom.ERROR_CODE err = USBPort.requestPermission(mContext);
        switch (err) {
            case SUCCESS:
                LogUtils.i(TAG, "USBPort.requestPermission Success");
                mTaskHandler.removeMessages(MSG_OPEN);
                mTaskHandler.sendEmptyMessage(MSG_OPEN);
                break;
            case NO_USB_DEVICE_FOUND:
                LogUtils.i(TAG, "no printer device found, we need to wait ATTACH event");
                notifyStateChanged(mIsConnected, ERROR_NO_PRINTER);
                break;
            case ERROR_OR_NO_ACCESS_PERMISSION:
                LogUtils.i(TAG, "printer no permission, we need to wait GRANT event");
                notifyStateChanged(mIsConnected, ERROR_NO_PERMISSION);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the handler for MSG_OPEN. mIsConnecting covers the whole attempt. Every branch
     * sets state, so notifyStateChanged is called exactly once, after the flag is cleared.
     */
    private void connectDevice() {
        mIsConnecting = true;
        int state = -1;
        if (mDevice.isDeviceOpen()) {
            mIsConnected = true;
            state = DEVICE_ALREADY_OPENED;
            // Even when the device is already open, a test line plus CUT is printed, either queued
            // or sent at once if mSyncFlag is set.
            printContent("Printer Connect Success!" + CUT);
            LogUtils.v(TAG, "Printer Connect already Success!");
        } else {
            mDeviceParameters.PortType= GpCom.PORT_TYPE.USB;
            mDeviceParameters.PortName="";
            mDeviceParameters.ApplicationContext = mContext;

            // Set device parameters
            GpCom.ERROR_CODE err = this.mDevice.setDeviceParameters(mDeviceParameters);
            if (err != GpCom.ERROR_CODE.SUCCESS) {
                mIsConnected = false;
                state = DEVICE_SET_PARAMETERS_ERROR;
                LogUtils.v(TAG, "device_set_parameters_error=" + GpCom.getErrorText(err));
            } else {
                // Open device
                err =  this.mDevice.openDevice();
                if (err != GpCom.ERROR_CODE.SUCCESS) {
                    mIsConnected = false;
                    state = DEVICE_OPEN_ERROR;
                    LogUtils.v(TAG, "Printer open error" + GpCom.getErrorText(err));
                } else {
                    mIsConnected = true;
                    this.mDevice.activateASB(true, true, true, true, true, true);
                    // The heartbeat reschedules itself on each run, so removing it first keeps a
                    // reconnect from leaving two loops running.
                    mTaskHandler.removeCallbacks(mHeartBeatTask);
                    mTaskHandler.postDelayed(mHeartBeatTask,5000);
                    state = DEVICE_OPEN_SUCCESS;
                    // In queued mode this test print sits behind the current handler message, so
                    // it is sent after notifyStateChanged below has run.
                    printContent("Printer Connect Success!" + CUT);
                    LogUtils.v(TAG, "Printer Connect Success!");
                }
            }
        }
        mIsConnecting = false;
        notifyStateChanged(mIsConnected, state);
    }
    
    private boolean isStateChanging() {
        return mIsConnecting || mIsDisconnecting;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean close() {
        super.close();
        LogUtils.v(TAG, "============close()============");
        mUsbReceiver.unregister(mContext);
        closeInternal();
        return true;
    }

    private void closeInternal() {
        LogUtils.v(TAG, "============closeInternal(============");
        mTaskHandler.removeMessages(MSG_CLOSE);
        mTaskHandler.sendEmptyMessage(MSG_CLOSE);
    }

    /**
     * Runs on the handler for MSG_CLOSE, whether it came from close or from a detach broadcast.
     * The heartbeat is removed first so that no heartbeat run is left queued once the device
     * closes. The listener always gets false with DEVICE_CLOSE_SUCCESS, because the result of
     * closeDevice is not read.
     */
    private void disconnectDevice() {
        LogUtils.v(TAG, "============disconnect============");
        mTaskHandler.removeCallbacks(mHeartBeatTask);
        mIsDisconnecting = true;
        if (mDevice != null) {
            mDevice.closeDevice();
            mIsConnected = false;
            notifyStateChanged(false, DEVICE_CLOSE_SUCCESS);
        }
        mIsDisconnecting = false;
    }
    
    @Override
    public boolean printString(String strValue, int font, int size, boolean bold, boolean underline, boolean italic){
        final StringBuffer buffer = new StringBuffer();
        if(font == FONT){
            buffer.append(FONT_B);
        } else {
            buffer.append(FONT_A);
        }
        if(size == NORMAL){
            buffer.append(NORMAL_SIZE);
        } else if(size == DOUBLE){
            buffer.append(DOUBLE_SIZE);
        } else if(size == THREE){
            buffer.append(THREE_SIZE);
        } else {
            buffer.append(NORMAL_SIZE);
        }
        if(bold){
            buffer.append(BOLD);
        } else {
            buffer.append(NOT_BOLD);
        }
        if(underline){
            buffer.append(UNDERLINE);
        } else {
            buffer.append(NOT_UNDERLINE);
        }
        buffer.append(strValue);
        // With mSyncFlag set, the text is sent on the caller's thread and the real result is
        // returned. Otherwise the job is queued as MSG_RUN_OBJECT and true is returned before
        // anything is sent.
        if(mSyncFlag){
            return printStringInternal(buffer.toString());
        }
        // buffer is final so that the queued Runnable can still read it after this method has
        // returned.
        Message msg = mTaskHandler.obtainMessage(MSG_RUN_OBJECT, new Runnable() {
            @Override
            public void run() {
                printStringInternal(buffer.toString());
            }
        });
        msg.sendToTarget();
        return true;
    }

    @Override
    public boolean printContent(final String content) {
        if(mSyncFlag){
            return printStringInternal(content);
        }
        Message msg = mTaskHandler.obtainMessage(MSG_RUN_OBJECT, new Runnable() {
            @Override
            public void run() {
                printStringInternal(content);
            }
        });
        msg.sendToTarget();
        return true;
    }

    /**
     * Encodes the string, copies the bytes into the Vector<Byte> that sendData takes, and sends
     * only if the device reports it is open. Returns true after a successful send. On failure it
     * returns false and notifies once with DEVICE_SEND_DATA_ERROR, with ERROR_CLOSED_DEVICE (which
     * also clears mIsConnected), or with ERROR_UNKNOWN for any exception, for example a null
     * strValue. A failed send leaves mIsConnected as it was.
     */
    private boolean printStringInternal(String strValue) { 
        GpCom.ERROR_CODE err = null;
        boolean flag = true;
        int state = -1;
        try {
            byte[] buffer = strValue.getBytes(EN_CODING);
            Utils.printHexByteArray(TAG, buffer);
            if (mDevice.isDeviceOpen()) {
                // Sized to buffer.length so that adding the bytes never makes the vector grow.
                Vector<Byte> contentVector = new Vector<Byte>(buffer.length);
                for (byte val : buffer) {
                    contentVector.add(val);
                }
                err = mDevice.sendData(contentVector);
                if (err != GpCom.ERROR_CODE.SUCCESS) {
                    flag = false;
                    state = DEVICE_SEND_DATA_ERROR;
                    LogUtils.e(TAG, "printer data error =" + err);
                }
                LogUtils.e(TAG, "printer data success=" + err);
            } else {
                flag = false;
                mIsConnected = false;
                state = ERROR_CLOSED_DEVICE;
                LogUtils.e(TAG, "printer open error=" + err);
            }
        } catch (Exception e) {
            flag = false;
            state = ERROR_UNKNOWN;
            LogUtils.e(TAG, "error unknow=" + err);
        }
        if(!flag) {
            notifyStateChanged(mIsConnected, state);
        }
        return flag;        
    }
    
    @Override
    public boolean printQRCode(String content) {
        return false;
    }
    
    /**
     * Each align helper sends its command as a separate job through printContent, so it keeps its
     * place in the queue among the jobs around it.
     */
    @Override
    public boolean alignStart() {
        return printContent(START);
    }

    @Override
    public boolean alignCenter() {
        return printContent(CENTER);
    }

    @Override
    public boolean alignEnd() {
        return printContent(END);
    }

    @Override
    public boolean cutPaper() {
        return printContent(CUT);
    }

    /**
     * While the device is open, sends HEART_BEAT_CMD and only logs the result. It posts itself
     * again after 5000 ms even when the device is closed or the send throws, so the loop runs
     * until disconnectDevice removes it. It runs on mTaskHandler, so it is ordered with the
     * connect, close and print jobs.
     */
    private final Runnable mHeartBeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (mDevice.isDeviceOpen()) {
                    Vector<Byte> contentVector = new Vector<Byte>(HEART_BEAT_CMD.length);
                    for (byte val : HEART_BEAT_CMD) {
                        contentVector.add(val);
                    }
                    GpCom.ERROR_CODE err = mDevice.sendData(contentVector);
                    LogUtils.d(TAG, "err " + err);
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "", e);
            }
            mTaskHandler.postDelayed(mHeartBeatTask, 5000);
        }
    };

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_OPEN:
                connectDevice();
                break;
            case MSG_CLOSE:
                disconnectDevice();
                break;
            default:
                break;
        }
    }
    
    /**
     * Maps USB broadcasts onto the open and close paths: attach and permission call openInternal
     * again, and detach queues MSG_CLOSE. The granted extra is only logged, so a denial also calls
     * openInternal, which does its own permission check.
     */
    private class UsbReceiver extends BroadcastReceiver {
        
        /**
         * Prevents double registration and unregistering before registering; the platform throws
         * IllegalArgumentException when unregisterReceiver is called for a receiver that is not
         * registered.
         */
        private boolean registered = false;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                LogUtils.i(TAG, "ACTION_USB_DEVICE_ATTACHED received");
                openInternal();
            } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtils.i(TAG, "ACTION_USB_DEVICE_DETACHED received");
                closeInternal();
            } else if(ACTION_USB_PERMISSION.equals(action)) {
                LogUtils.i(TAG, "ACTION_USB_PERMISSION received");
                boolean perm_isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                LogUtils.i(TAG, "isGranted = " + perm_isGranted);
                openInternal();
            }
        }
        
        public void register(Context context){
            if(registered){
                return;
            }
            LogUtils.e(TAG, "REGISTER");
            registered = true;
            IntentFilter usb_devive_filter=new IntentFilter();
            usb_devive_filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usb_devive_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usb_devive_filter.addAction(ACTION_USB_PERMISSION);
            // The receiver must be unregistered on the same context it was registered on; open and
            // close both pass mContext.
            context.registerReceiver(this, usb_devive_filter);
        }
        
        public void unregister(Context context){
            if(!registered){
                return;
            }
            LogUtils.e(TAG, "UNREGISTER");
            registered = false;
            context.unregisterReceiver(this);
        }
    };

    /**
     * Joins formatting strings and text in call order into one string, with nothing added between
     * them. Unlike printString, it writes only the settings the caller asks for. Example: new
     * Builder(ctx).center().bold().content("Total").cutPaper().print() sends
     * CENTER+BOLD+"Total"+CUT as a single job.
     */
    public static class Builder {
        private StringBuffer mBuffer = new StringBuffer();
        private Context mContext;
        
        public Builder(Context context){
            mContext = context;
        }

        public Builder start(){
            mBuffer.append(START);
            return this;
        }
        
        public Builder center(){
            mBuffer.append(CENTER);
            return this;
        }
        
        public Builder end(){
            mBuffer.append(END);
            return this;
        }
        
        public Builder bold(){
            mBuffer.append(BOLD);
            return this;
        }

        public Builder notBold(){
            mBuffer.append(NOT_BOLD);
            return this;
        }
        
        public Builder normalSize(){
            mBuffer.append(NORMAL_SIZE);
            return this;
        }
        
        public Builder doubleSize(){
            mBuffer.append(DOUBLE_SIZE);
            return this;
        }
        
        public Builder threeSize(){
            mBuffer.append(THREE_SIZE);
            return this;
        }
        
        public Builder fontA(){
            mBuffer.append(FONT_A);
            return this;
        }
        
        public Builder fontB(){
            mBuffer.append(FONT_B);
            return this;
        }
        
        public Builder underline(){
            mBuffer.append(UNDERLINE);
            return this;
        }

        public Builder notUnderline(){
            mBuffer.append(NOT_UNDERLINE);
            return this;
        }
        
        public Builder cutPaper(){
            mBuffer.append(CUT);
            return this;
        }
        
        public Builder content(String content){
            mBuffer.append(content);
            return this;            
        }
        
        public boolean print(){
            // Uses getInstance, so this builder's context is ignored if the printer already
            // exists. The buffer is not cleared afterwards, so calling print again sends
            // everything again.
            return getInstance(mContext).printContent(toString());
        }
        
        @Override
        public String toString(){
            return mBuffer.toString();        
        }
    }
}
