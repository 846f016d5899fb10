package com.cyrevel.apollo.communication.bluetooth.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cyrevel.apollo.communication.bluetooth.BTSocketWrapper;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;

/**
 * 蓝牙通信读写管理器
 */
public class BTServerSocket extends BTSocketWrapper {

    private static final String TAG = BTServerSocket.class.getSimpleName();

    // 服务端不具备connect()的行为
    public BTServerSocket(BluetoothSocket socket, boolean raw) {
        super(raw);
        mSocket = socket;
    }

    public void startListen() {
        EXECUTOR.submit(mReaderRunnable);
    }

    /**
     * Runs on mWriter, after the writes queued before it, and reports 1000 if disconnect
     * succeeded, 1001 otherwise. The callback is taken off before the socket closes, so the
     * reader, which the close wakes, reports nothing more.
     */
    public void abandonListener() {
        mWriter.submit(mDisconnectRunnable);
    }

    @Override
    public BluetoothDevice getTarget() {
        // The server side keeps no target device, so callers always get null.
        return null;
    }

    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            BTSocketCallback callback = mCallback;
            mCallback = null;
            boolean result = disconnect();
            if (callback != null) {
                callback.onDisconnected(result ? Connection.DISCONNECT_CLOSE : Connection.DISCONNECT_UNKNOWN);
            }
        }
    };

    protected final Runnable mReaderRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (!isAlive()) {
                    LogUtils.i(TAG, "socket exit, suspend reading thread");
                    break;
                }

                try {
                    byte[] data = read();
                    Utils.printHexByteArray(TAG, data);
                    // A null read (nothing read, or a frame without its 0x00 start or 0xFF end) is
                    // not passed on.
                    if (mCallback != null && data != null) {
                        mCallback.onByteAvailable(data);
                    }
                } catch (IOException e) {
                    LogUtils.w(TAG, "", e);
                    LogUtils.d("DK", e.getMessage());
                    // Same rule as the client reader: only a "closed" message ends reading with
                    // code 1000, and other read errors retry. There is no connection state to
                    // reset here.
                    if (e.getMessage().contains("closed")) {
                        disconnect();
                        if (mCallback != null) {
                            mCallback.onDisconnected(Connection.DISCONNECT_CLOSE);
                        }
                    } else {
                        continue;
                    }

                    break;
                }
            }

            LogUtils.w(TAG, "read thread exit");
        }
    };
}
