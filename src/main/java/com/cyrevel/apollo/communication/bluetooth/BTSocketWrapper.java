/*
 * Sends and receives byte messages over the BluetoothSocket in mSocket, which must be set before
 * read, write or disconnect is called. With raw set, each read returns whatever one read call
 * delivers and each write sends the bytes unchanged. Otherwise every message travels in a frame of
 * 0x00, one length byte, the payload and 0xFF. sendMessage queues writes on the single writer
 * thread, while the owner calls read directly, and read reuses one cache buffer.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BTSocketWrapper {
    private static final String TAG = BTSocketWrapper.class.getSimpleName();

    public interface BTSocketCallback {
        void onConnected();
        void onDisconnected(int reason);
        void onByteAvailable(byte[] buffer);
    }

    /**
     * One scheduled pool with 50 core threads, shared by every wrapper instance because it is
     * static.
     */
    protected static final ScheduledExecutorService EXECUTOR =
        Executors.newScheduledThreadPool(50);

    /**
     * Writes and the disconnect queued after them run here one at a time, in the order they were
     * asked for, so a message sent just before the close still goes out. The thread ends when idle.
     */
    protected final ThreadPoolExecutor mWriter = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    protected BluetoothSocket mSocket;
    /**
     * 1024 bytes holds any framed payload, since the length byte is at most 255; a raw read is cut
     * to this size.
     */
    private byte[] mCache = new byte[1024];
    protected BTSocketCallback mCallback;

    private boolean mRawParser = false;

    public BTSocketWrapper(boolean raw) {
        this.mRawParser = raw;
    }

    public void setCallback(BTSocketCallback callback) {
        this.mCallback = callback;
    }

    public boolean isAlive() {
        return mSocket != null && mSocket.isConnected();
    }

    public abstract BluetoothDevice getTarget();

    /**
     * Returns a fresh copy of the bytes, so callers can keep it while mCache is reused. Example:
     * framed input 00 03 41 42 43 FF gives {41, 42, 43}. A first byte other than 0x00 (which is
     * still consumed), a last byte other than 0xFF, end of stream, or a zero length all give null.
     */
    protected byte[] read() throws IOException {
        final InputStream is = mSocket.getInputStream();
        int len = -1;

        if (mRawParser) {
            len = is.read(mCache);
        } else {
            int start_token = is.read();
            if (start_token == 0) { // start with 0x00
                LogUtils.d(TAG, "unpack match start 0x00");
                len = is.read();
                LogUtils.d(TAG, "unpack payload Length " + len);
                // A stream may hand over the payload in parts, so reading goes on until it is whole.
                int realByte = 0;
                while (realByte < len) {
                    int count = is.read(mCache, realByte, len - realByte);
                    if (count < 0) {
                        break;
                    }
                    realByte += count;
                }
                LogUtils.d(TAG, "unpack payload Length actually" + realByte);
                int end_token = is.read();
                if (end_token == 255) { // end with 0xFF
                    LogUtils.d(TAG, "unpack match end 0xFF");
                } else {
                    LogUtils.d(TAG, "unpack DO NOT match end 0xFF");
                    len = -1;
                }
            }
        }

        if (len > 0) {
            return Arrays.copyOfRange(mCache, 0, len);
        } else {
            return null;
        }
    }

    /**
     * Returns whether the socket was connected beforehand, but closes both streams and the socket
     * in either case.
     */
    public boolean disconnect() {
        boolean ret = isAlive();
        if (!ret) {
            Log.d(TAG, "Socket has not established, can not close");
        }
        try {
            Utils.closeSilently(mSocket.getInputStream());
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }

        try {
            Utils.closeSilently(mSocket.getOutputStream());
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }
        Utils.closeSilently(mSocket);
        return ret;
    }

    /**
     * Example: a framed write of the 3 bytes 41 42 43 sends 00 03 41 42 43 FF, then flushes.
     */
    protected void write(byte[] data) throws IOException {
        final OutputStream os = mSocket.getOutputStream();
        int length = data.length;
        LogUtils.d(TAG, "payload length is " + length);
        if (this.mRawParser) {
            os.write(data);
        } else if (length > 255) {
            // The frame's length is a single byte, so a longer payload can't be framed.
            throw new IOException("payload of " + length + " bytes does not fit a frame");
        } else {
            os.write(0);      // 0x00
            os.write(length); // Length
            os.write(data);
            os.write(255);    // 0xFF
        }
        os.flush();
    }

    /**
     * Returns at once; the write happens later on mWriter.
     */
    public void sendMessage(byte[] content) {
        mWriter.submit(new WriteRunnable(content));
    }

    /**
     * An IOException from write is only logged, so whoever called sendMessage never learns of the
     * failure.
     */
    protected final class WriteRunnable implements Runnable {
        private final byte[] data;
        public WriteRunnable(byte[] data) {
            this.data = data;
        }
        @Override
        public void run() {
            try {
                // The log decodes the payload as UTF-8, whatever the bytes hold.
                LogUtils.d(TAG, "write data start [" + new String(data, Charset.forName("UTF-8")) + "]");
                write(data);
                LogUtils.d(TAG, "write data end");
            } catch (IOException e) {
                Log.w(TAG, "", e);
            }
        }
    }
}
