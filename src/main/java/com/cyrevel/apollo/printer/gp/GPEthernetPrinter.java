/*
 * Drives a network receipt printer through the GpCom library. A lazily created singleton holds one
 * GpComDevice, opens it on port 9100 at the IP from Config, and reports connection, send and paper
 * state through notifyStateChanged. Connect and close requests are queued on mTaskHandler as
 * MSG_OPEN and MSG_CLOSE and run in onHandleMessage. A repeating heartbeat Runnable polls the
 * device status and can queue MSG_REOPEN. Text is prefixed with fixed command strings for font,
 * size, bold and underline, encoded as GB2312, and sent as a Vector of bytes, while the nested
 * Builder joins the same strings into one job printed through the singleton.
 */
package com.cyrevel.apollo.printer.gp;

import android.os.Message;
import android.util.Log;

import com.cyrevel.apollo.printer.BasePrinter;
import com.cyrevel.apollo.utils.Config;
import com.cyrevel.apollo.utils.Constants;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;
import com.gainscha.GpCom.CallbackInterface;
import com.gainscha.GpCom.GpCom;
import com.gainscha.GpCom.GpComASBStatus;
import com.gainscha.GpCom.GpComCallbackInfo;
import com.gainscha.GpCom.GpComDevice;
import com.gainscha.GpCom.GpComDeviceParameters;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Implements CallbackInterface so the GpCom device can call CallbackMethod with ASB status; open()
 * registers this instance and close() unregisters it.
 */
public class GPEthernetPrinter extends BasePrinter implements CallbackInterface {

    public static final String TAG = GPEthernetPrinter.class.getSimpleName();

    /**
     * Set only in getInstance. Builder reads this field directly, so getInstance must have run
     * before a Builder builds a QR code or prints, or those calls throw a NullPointerException.
     */
    private static GPEthernetPrinter sInstance;

    /** 加粗 */
    public final static String BOLD = new String(new byte[] {
            27, 69, 1 });

    /** 非加粗 */
    public final static String NOT_BOLD = new String(new byte[] {
            27, 69, 0 });

    /**
     * Each command string is made with new String(byte[]) in the platform default charset.
     * printStringInternal then encodes it again as GB2312 before it is sent.
     */
    public final static String START = new String(new byte[] {
            27, 97, 0 });// 头对齐
    public final static String CENTER = new String(new byte[] {
            27, 97, 1 });// 中对齐
    public final static String END = new String(new byte[] {
            27, 97, 2 });// 尾对齐
    /**
     * Appended to the connect and already-open test lines, and sent by cutPaper and
     * Builder.cutPaper.
     */
    public final static String CUT = new String(new byte[] {
            0x0A, 0X1D, 0X56, 0X42, 0X00 });// 切纸

    /** 普通大小 */
    public final static String NORMAL_SIZE = new String(new byte[] {
            29, 33, 0x00 });// 普通大小——————
    /** 两倍大小 */
    public final static String DOUBLE_SIZE = new String(new byte[] {
            29, 33, 0x11 });// 二倍大小—————
    /** 三倍大小宽和高 */
    public final static String THREE_SIZE = new String(new byte[] {
            29, 33, 0x22 });// 三倍大小宽和高——————

    /** 普通字体 */
    public final static String FONT_A = new String(new byte[] {
            27, 77, 0 });// 普通
    /** 特殊字体 */
    public final static String FONT_B = new String(new byte[] {
            27, 77, 1 });// 特殊

    /** 下划线 */
    public final static String UNDERLINE = new String(new byte[] {
            28, 45, 1 });

    /** 非下划线 */
    public final static String NOT_UNDERLINE = new String(new byte[] {
            28, 45, 0 });

    /**
     * QR_MODEL, QR_SIZE, QR_ERROR_RECOVERY_RAT and QR_PRINT_OUT never change. getQRString places
     * them around the length-patched QR_CMD and the code text, with QR_PRINT_OUT last.
     */
    public final static String QR_MODEL = new String(new byte[] {
            29, 40, 107, 4, 0, 49, 65, 49, 0 });
    public final static String QR_SIZE = new String(new byte[] {
            29, 40, 107, 3, 0, 49, 67, 5 });
    public final static String QR_ERROR_RECOVERY_RAT = new String(new byte[] {
            29, 40, 107, 3, 0, 49, 69, 48 });
    public final static String QR_PRINT_OUT = new String(new byte[] {
            29, 40, 107, 3, 0, 49, 81, 48 });
    /**
     * The two bytes from QR_CMD_POSITION are overwritten with QR_CMD_LASTDATA_LENGTH plus the
     * payload byte count, low byte first, on every QR build.
     */
    private byte[] QR_CMD = { 29, 40, 107, 21, 0, 49, 80, 48 };

    /**
     * Sent by mHeartBeatTask one second before it reads getDeviceStatus.
     */
    private static final byte[] HEART_BEAT_CMD = { 0x10, 0x04, 0x02};

    /**
     * Fixed port used by connectDevice; only the IP address comes from Config.
     */
    public static final int PORT = 9100;

    /** 二维码的位置 */
    public final static int QR_CMD_POSITION = 3;
    /** 二维码数据长度 */
    public final static int QR_CMD_LASTDATA_LENGTH = 3;
    /**
     * Used both for the bytes that are sent and for counting the QR payload. The length written
     * into QR_CMD therefore matches the bytes the code text becomes when the whole job is encoded.
     */
    public final static String EN_CODING = "GB2312";
    /**
     * Milliseconds between heartbeat runs, and also the delay before MSG_REOPEN after an invalid
     * status.
     */
    public final static int HEART_BEAT_TIME = 10000;
    public final static int RE_OPEN_TIME = 10000;
    /**
     * printString picks FONT_B only when its font argument equals 1, and FONT_A for every other
     * value.
     */
    public final static int FONT = 1;
    /**
     * Size codes for printString: 1, 2 and 3 choose NORMAL_SIZE, DOUBLE_SIZE and THREE_SIZE, and
     * any other value falls back to NORMAL_SIZE.
     */
    public final static int NORMAL = 1;
    public final static int DOUBLE = 2;
    public final static int THREE = 3;

    /**
     * These codes are the second argument of notifyStateChanged. connectDevice, disconnectDevice,
     * printStringInternal, the heartbeat and the ASB callback each report one of them.
     */
    public static final int DEVICE_OPEN_SUCCESS = 1;
    public static final int DEVICE_OPEN_ERROR = 2;
    public static final int DEVICE_CLOSE_SUCCESS = 3;
    public static final int DEVICE_SET_PARAMETERS_ERROR = 4;
    public static final int DEVICE_SEND_DATA_ERROR = 5;
    public static final int DEVICE_ALREADY_OPENED = 6;
    public static final int ERROR_UNKNOWN = 7;
    public static final int ERROR_NO_PRINTER = 8;
    public static final int OPEN_SUCCESS_BUT_ACTIVATEASB_ERROR = 9;
    public static final int ERROR_CLOSED_DEVICE = 10;
    public static final int CALLBACKMETHOD_ERROR_UNKNOW = 11;
    public static final int COVER_OPEN = 12;
    public static final int COVER_CLOSE = 13;
    public static final int PAPER_OUT = 14;
    public static final int PAPER_NEAR_OUT = 15;
    public static final int PAPER_ENOUGH = 16;
    public static final int WAITINGFOR_ONLINE_REVOVERY = 17;

    /* device */
    private GpComDevice mDevice;

    /* device parameters */
    private GpComDeviceParameters mDeviceParameters;

    /**
     * mIsConnecting and mIsDisconnecting are true only while connectDevice or disconnectDevice
     * runs, and isStateChanging reads them.
     */
    private boolean mIsConnecting;

    /**
     * connectDevice sets this when openDevice succeeds, even if activateASB then fails. A failed
     * connect, disconnectDevice, or printStringInternal finding the device closed clears it.
     */
    private boolean mIsConnected;

    private boolean mIsDisconnecting;
    
    /**
     * This periodic check sends HEART_BEAT_CMD, reads the status byte and turns it into paper
     * state notifications. An invalid status queues MSG_REOPEN.
     */
    private final Runnable mHeartBeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Only an open device is polled. The task reposts itself at the end in every path,
                // exceptions included, so polling continues until disconnectDevice or
                // connectDevice removes it.
                if (mDevice.isDeviceOpen()) {
                    Vector<Byte> data = new Vector<Byte>(HEART_BEAT_CMD.length);
                    for (byte b : HEART_BEAT_CMD) {
                        data.add(b);
                    }
                    GpCom.ERROR_CODE err = mDevice.sendData(data);
                    // Waits one second so the reply to HEART_BEAT_CMD can arrive before the status
                    // byte is read. This blocks whichever thread runs the task.
                    Thread.sleep(Constants.ONE_SECOND);
                    byte state = mDevice.getDeviceStatus();
                    // Keeps only bit 0x20 of the status. A status of 0x32 gives 32, which is
                    // reported as PAPER_OUT, and 0x12 gives 0, which is reported as PAPER_ENOUGH.
                    int isPaperEnough = state & 0x20;
                    LogUtils.v(TAG, "HeartBeat state=" + state);
                    if (-1 == state) {
                        // no valid status: reconnect later
                        mTaskHandler.sendEmptyMessageDelayed(MSG_REOPEN, HEART_BEAT_TIME);
                        LogUtils.v(TAG, "HeartBeat state == -1");
                    }
                    // A status of -1 has every bit set, so -1 & 0x20 is 32. That status therefore
                    // also reports PAPER_OUT after MSG_REOPEN is queued.
                    if (32 == isPaperEnough) {
                        notifyStateChanged(true, PAPER_OUT);
                        LogUtils.v(TAG, "HeartBeat PAPER_OUT");
                    } else {
                        notifyStateChanged(true, PAPER_ENOUGH);
                        LogUtils.v(TAG, "HeartBeat PAPER_ENOUGH");
                    }
                    LogUtils.d(TAG, "HeartBeat err "+err);
                } else{
                    LogUtils.d(TAG, "HeartBeat mDevice.isDeviceOpen()="+mDevice.isDeviceOpen());
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "HeartBeat Exception", e);
            }
            mTaskHandler.postDelayed(mHeartBeatTask, HEART_BEAT_TIME);
        }
    };

    /**
     * Synchronized so that concurrent first calls create only one instance and one GpComDevice.
     */
    public static synchronized GPEthernetPrinter getInstance() {
        if (sInstance == null) {
            sInstance = new GPEthernetPrinter();
        }

        return sInstance;
    }

    /**
     * Private, so getInstance is the only path that creates the device and parameter objects.
     */
    private GPEthernetPrinter() {
        mDevice = new GpComDevice();

        mDeviceParameters = new GpComDeviceParameters();
        LogUtils.v(TAG, "GPEthernetPrinter create");
    }

    @Override
    public boolean open() {
        super.open();
        LogUtils.v(TAG, "============open()============");
        openInternal();
        mDevice.registerCallback(this);
        return true;
    }

    private void openInternal() {
        // When the device is already open, no connect is queued. The current mIsConnected is
        // reported with DEVICE_ALREADY_OPENED, and a test line with a cut is printed.
        if (mDevice.isDeviceOpen()) {
            notifyStateChanged(mIsConnected, DEVICE_ALREADY_OPENED);
            Log.v(TAG, "device_already_opened");
            printContent("GPEthernetPrinter already Open!" + CUT);
        } else {
            // Connecting runs on mTaskHandler as MSG_OPEN. Removing any pending one first means
            // repeated open() calls leave a single queued connect.
            mTaskHandler.removeMessages(MSG_OPEN);
            mTaskHandler.sendEmptyMessage(MSG_OPEN);
        }
    }

    /**
     * Make port settings and open port.
     */
    private void connectDevice() {
        GpCom.ERROR_CODE err;
        int code;

        // Each step runs only if the previous one returned SUCCESS, and code records how far it
        // got. One notifyStateChanged is sent at the end with the final mIsConnected.
        mIsConnecting = true;
        // step1: set port settings.
        mDeviceParameters.PortType = GpCom.PORT_TYPE.ETHERNET;
        mDeviceParameters.IPAddress = Config.getGPEthernetIP();
        mDeviceParameters.PortNumber = PORT;
        err = mDevice.setDeviceParameters(mDeviceParameters);
        if (err == GpCom.ERROR_CODE.SUCCESS) {
            // step2: open port
            err = mDevice.openDevice();
            if (err == GpCom.ERROR_CODE.SUCCESS) {
                mIsConnected = true;
                // step3: activate ASB
                err = mDevice.activateASB(true, true, true, true, true, true);
                if (err != GpCom.ERROR_CODE.SUCCESS) {
                    code = OPEN_SUCCESS_BUT_ACTIVATEASB_ERROR;
                    LogUtils.v(TAG,
                            "GPEthernetPrinter ActivateASB error"
                                    + GpCom.getErrorText(err));
                } else {
                    code = DEVICE_OPEN_SUCCESS;
                }
                // Removing the task first keeps a single heartbeat chain when a connect runs
                // again. The first poll comes 5000 ms after connecting, and later polls come every
                // HEART_BEAT_TIME.
                mTaskHandler.removeCallbacks(mHeartBeatTask);
                mTaskHandler.postDelayed(mHeartBeatTask, 5000);
                // These lines go through printContent, so with mSyncFlag unset they are queued as
                // separate messages instead of being sent inside connectDevice.
                printContent("GPEthernetPrinter Connect Success!" + CUT);
                printContent("\n\n");
                LogUtils.v(TAG, "GPEthernetPrinter Connect Success!");
            } else {
                mIsConnected = false;
                code = DEVICE_OPEN_ERROR;
                LogUtils.v(TAG,
                        "GPEthernetPrinter open error" + GpCom.getErrorText(err));
            }
        } else {
            mIsConnected = false;
            code = DEVICE_SET_PARAMETERS_ERROR;
            LogUtils.v(TAG, "device_set_parameters_error="
                    + GpCom.getErrorText(err));
        }
        mIsConnecting = false;
        notifyStateChanged(mIsConnected, code);
    }

    /**
     * True from the start to the end of connectDevice or disconnectDevice.
     */
    private boolean isStateChanging() {
        return mIsConnecting || mIsDisconnecting;
    }

    @Override
    public boolean isConnected() {
        // Reports the cached flag, not a live device query. It changes only in connectDevice,
        // disconnectDevice and printStringInternal.
        return mIsConnected;
    }

    @Override
    public boolean close() {
        super.close();
        LogUtils.v(TAG, "============close()============");
        // The callback is dropped at once, while the port itself closes later, when MSG_CLOSE is
        // handled.
        mDevice.unregisterCallback();
        closeInternal();
        return true;
    }

    private void closeInternal() {
        LogUtils.v(TAG, "============closeInternal(============");
        // Removing a pending MSG_CLOSE first leaves one queued close when close() is called
        // repeatedly.
        mTaskHandler.removeMessages(MSG_CLOSE);
        mTaskHandler.sendEmptyMessage(MSG_CLOSE);
    }

    private void disconnectDevice() {
        LogUtils.v(TAG, "============disconnect============");
        // The heartbeat is removed first, so no further polls run after the close.
        mTaskHandler.removeCallbacks(mHeartBeatTask);
        mIsDisconnecting = true;
        if (mDevice != null) {
            mDevice.closeDevice();
            mIsConnected = false;
            // DEVICE_CLOSE_SUCCESS is reported without looking at any result from closeDevice.
            notifyStateChanged(false, DEVICE_CLOSE_SUCCESS);
        }
        mIsDisconnecting = false;
    }

    @Override
    public boolean printString(final String content, final int font, final int size, final boolean bold, final boolean underline,
            final boolean italic) {
        // The prefix is built in a fixed order: font, size, bold, underline, then the text. For
        // example, font 1, size 2, bold true and underline false give FONT_B + DOUBLE_SIZE + BOLD
        // + NOT_UNDERLINE + content.
        final StringBuffer buffer = new StringBuffer();
        if (font == FONT) {
            buffer.append(FONT_B);
        } else {
            buffer.append(FONT_A);
        }
        if (size == NORMAL) {
            buffer.append(NORMAL_SIZE);
        } else if (size == DOUBLE) {
            buffer.append(DOUBLE_SIZE);
        } else if (size == THREE) {
            buffer.append(THREE_SIZE);
        } else {
            buffer.append(NORMAL_SIZE);
        }
        if (bold) {
            buffer.append(BOLD);
        } else {
            buffer.append(NOT_BOLD);
        }
        if (underline) {
            buffer.append(UNDERLINE);
        } else {
            buffer.append(NOT_UNDERLINE);
        }
        buffer.append(content);
        // With mSyncFlag set, the data is sent on the caller's thread and the real result is
        // returned. Otherwise it is queued as MSG_RUN_OBJECT and true is returned at once, so a
        // failed send is reported only through notifyStateChanged.
        if(mSyncFlag){
            return printStringInternal(buffer.toString());
        }else{
            // The Runnable captures the final buffer, so it sends the text exactly as built here,
            // whenever the message is run.
            final Message message = mTaskHandler.obtainMessage(MSG_RUN_OBJECT, new Runnable() {
                @Override
                public void run() {
                    printStringInternal(buffer.toString());
                }
            });
            message.sendToTarget();
            return true;
        }
    }

    @Override
    public boolean printContent(final String content) {
        // Adds no style prefix, unlike printString. Alignment, cut, QR and Builder output all pass
        // through here and follow the same sync or queued rule.
        if(mSyncFlag){
            return printStringInternal(content);
        }else{
            final Message message = mTaskHandler.obtainMessage(MSG_RUN_OBJECT, new Runnable() {
                @Override
                public void run() {
                    printStringInternal(content);
                }
            });
            message.sendToTarget();
            return true;
        }
    }
    
    /**
     * Returns true only when the device is open and sendData returns SUCCESS. Otherwise it reports
     * DEVICE_SEND_DATA_ERROR, ERROR_CLOSED_DEVICE, or ERROR_UNKNOWN for any exception, including a
     * failed encoding or a null content.
     */
    private boolean printStringInternal(String content) {
        GpCom.ERROR_CODE err = null;
        boolean printFlag = true;
        int code = 0;
        try {
            // Encoding happens before the open check, so an encoding failure is reported as
            // ERROR_UNKNOWN even when the device is closed.
            byte[] bs = content.getBytes(EN_CODING);
            Utils.printHexByteArray(TAG, bs);
            if (mDevice.isDeviceOpen()) {
                // sendData takes a Vector of Byte, so each byte is boxed; a 100-byte job becomes a
                // 100-element Vector.
                Vector<Byte> data = new Vector<Byte>(bs.length);
                for (byte b : bs) {
                    data.add(b);
                }
                err = mDevice.sendData(data);
                if (err != GpCom.ERROR_CODE.SUCCESS) {
                    LogUtils.e(TAG, "printer data error =" + err);
                    printFlag = false;
                    code = DEVICE_SEND_DATA_ERROR;
                }
                LogUtils.e(TAG, "printer data success=" + err);
            } else {
                printFlag = false;
                // A closed device clears mIsConnected here, so the failure notification below
                // carries false.
                mIsConnected = false;
                code = ERROR_CLOSED_DEVICE;
                LogUtils.e(TAG, "printer open error=" + err);
            }
        } catch (Exception e) {
            printFlag = false;
            code = ERROR_UNKNOWN;
            LogUtils.e(TAG, "error unknow=" + err);
        }
        // A successful send sends no notification; only failures are reported.
        if (!printFlag) {
            notifyStateChanged(mIsConnected, code);
        }
        return printFlag;
    }

    @Override
    public boolean printQRCode(String code) {
        // QR printing shares the sync or queued behaviour of printContent once getQRString has
        // built the command string.
        return printQR(code);
    }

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
     * Returns false without sending anything only when getQRString could not encode the code.
     */
    private boolean printQR(String code) {
        String data = getQRString(code);
        if (data == null) {
            return false;
        }
        return printContent(data);
    }
    
    /**
     * Returns QR_MODEL, QR_SIZE, QR_ERROR_RECOVERY_RAT, the patched QR_CMD, the raw code text and
     * QR_PRINT_OUT joined together. Only UnsupportedEncodingException is caught, so a null code
     * throws from getBytes to the caller.
     */
    private String getQRString(String code){
        try {
            byte[] codeByte = code.getBytes(EN_CODING);
            // The length is 3 plus the GB2312 byte count of code, so "ABC" gives 3 + 3 = 6, low
            // byte first, then the high byte. QR_CMD is a field, so each call overwrites the value
            // left by the previous call. The command travels in a string that is sent GB2312
            // encoded, so a low byte of 0x80 or more still can not reach the printer.
            int length = QR_CMD_LASTDATA_LENGTH + codeByte.length;
            QR_CMD[QR_CMD_POSITION] = (byte) length;
            QR_CMD[QR_CMD_POSITION + 1] = (byte) (length >> 8);
            // new String(QR_CMD) copies the patched bytes using the platform default charset, so
            // the returned string no longer depends on later writes to QR_CMD.
            String qrData = new String(QR_CMD);
            return QR_MODEL + QR_SIZE + QR_ERROR_RECOVERY_RAT + qrData + code + QR_PRINT_OUT;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // Runs queued connect, close and reopen requests; any other what value is ignored here.
        switch (msg.what) {
        case MSG_OPEN: // connect
            connectDevice();
            break;
        case MSG_CLOSE: // disconnect
            disconnectDevice();
            break;
        case MSG_REOPEN: // reconnect after an invalid heartbeat status
            // Reopen closes and then connects within the same message. disconnectDevice removed
            // the heartbeat, and connectDevice reposts it only after a successful open, so a
            // failed reopen posts it here to keep polling.
            disconnectDevice();
            connectDevice();
            if (!mDevice.isDeviceOpen()) {
                mTaskHandler.post(mHeartBeatTask);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public GpCom.ERROR_CODE CallbackMethod(GpComCallbackInfo gpComCallbackInfo) {
        GpCom.ERROR_CODE retva = GpCom.ERROR_CODE.SUCCESS;
        try {
            switch (gpComCallbackInfo.ReceivedDataType) {
            case ASB:
                Log.d(TAG, "new ASB data came in");
                receiveAndShowASBData();
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyStateChanged(mDevice.isDeviceOpen(), CALLBACKMETHOD_ERROR_UNKNOW);
            LogUtils.e(TAG, "CallbackMethod error unknow=" + retva);
        }
        return retva;
    }

    /**
     * Each ASB report gives one cover notification and one paper notification, plus
     * WAITINGFOR_ONLINE_REVOVERY when that flag is set. PaperOut is checked before PaperNearEnd,
     * so both set gives PAPER_OUT. Every notification passes true as the connection flag, and a
     * null ASB gives none.
     */
    private void receiveAndShowASBData() {
        GpComASBStatus asbData = mDevice.getASB();
        if (asbData != null) {
            if (asbData.Online) {
            }
            if (asbData.CoverOpen) {
                notifyStateChanged(true, COVER_OPEN);
                LogUtils.v(TAG, "cover_open");
            } else {
                notifyStateChanged(true, COVER_CLOSE);
                LogUtils.v(TAG, "cover_close");
            }
            if (asbData.PaperOut) {
                notifyStateChanged(true, PAPER_OUT);
                LogUtils.v(TAG, "paper_out");
            } else if (asbData.PaperNearEnd) {
                notifyStateChanged(true, PAPER_NEAR_OUT);
                LogUtils.v(TAG, "paper_near_out");
            } else {
                notifyStateChanged(true, PAPER_ENOUGH);
                LogUtils.v(TAG, "paper_enough");
            }
            // The slip flag is only logged; no notification is sent for it.
            if (asbData.SlipSelectedAsActiveSheet) {
                LogUtils.v(TAG, "slipselectedasactivesheet=true");
            } else {
                LogUtils.v(TAG, "slipselectedasactivesheet=false");
            }
            if (asbData.WaitingForOnlineRevovery) {
                notifyStateChanged(true, WAITINGFOR_ONLINE_REVOVERY);
                LogUtils.v(TAG, "waitingfor_online_revovery=true");
            } else {
                LogUtils.v(TAG, "waitingfor_online_revovery=false");
            }
        }
    }

    /**
     * Collects commands and text into one StringBuffer in call order and sends them in a single
     * printContent call. Nothing is sent before print().
     */
    public static class Builder {
        private StringBuffer mBuffer;

        public Builder() {
            mBuffer = new StringBuffer();
        }

        public Builder start() {
            mBuffer.append(START);
            return this;
        }

        public Builder center() {
            mBuffer.append(CENTER);
            return this;
        }

        public Builder end() {
            mBuffer.append(END);
            return this;
        }

        public Builder bold() {
            mBuffer.append(BOLD);
            return this;
        }

        public Builder notBold() {
            mBuffer.append(NOT_BOLD);
            return this;
        }

        public Builder normalSize() {
            mBuffer.append(NORMAL_SIZE);
            return this;
        }

        public Builder doubleSize() {
            mBuffer.append(DOUBLE_SIZE);
            return this;
        }

        public Builder threeSize() {
            mBuffer.append(THREE_SIZE);
            return this;
        }

        public Builder fontA() {
            mBuffer.append(FONT_A);
            return this;
        }

        public Builder fontB() {
            mBuffer.append(FONT_B);
            return this;
        }

        public Builder underline() {
            mBuffer.append(UNDERLINE);
            return this;
        }

        public Builder notUnderline() {
            mBuffer.append(NOT_UNDERLINE);
            return this;
        }

        public Builder cutPaper() {
            mBuffer.append(CUT);
            return this;
        }

        public Builder content(String content) {
            mBuffer.append(content);
            return this;
        }

        public Builder printQRCode(String content) {
            // The QR command is built at once and appended as a finished string, so later QR
            // builds that patch QR_CMD do not change it. If encoding fails, nothing is appended
            // and the chain continues.
            String data = sInstance.getQRString(content);
            if(data!=null){
                mBuffer.append(data);
            }
            return this;
        }

        public boolean print() {
            // Sends the whole buffer. The buffer is not cleared, so a second print resends
            // everything appended so far.
            return sInstance.printContent(toString());
        }

        @Override
        public String toString() {
            // Returns the raw command and text string that print passes to printContent.
            return mBuffer.toString();
        }
    }
}
