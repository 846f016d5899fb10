/*
 * Opens an outgoing RFCOMM connection to one Bluetooth device and tracks it in the volatile
 * mState, which the caller's thread, the connect task and the reader task all touch. start() is
 * allowed only from the unknown state and queues the connect task on EXECUTOR. A successful
 * connect marks the socket connected, reports onConnected and then queues the reader loop on the
 * same executor. stop() acts only while connected and queues the disconnect task on mWriter; every
 * path that ends the link puts the state back to unknown, so start() may be called again.
 */
package com.cyrevel.apollo.communication.bluetooth.client;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyrevel.apollo.communication.bluetooth.BTSocketWrapper;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙通信连接器
 */
public class BTClientSocket extends BTSocketWrapper {

    private static final String TAG = BTClientSocket.class.getSimpleName();
    /**
     * -1 is the idle state: the only state start() accepts, and the one that each failure or
     * disconnect returns to.
     */
    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTING = 3;
    private volatile int mState = STATE_UNKNOWN;

    private BluetoothDevice mDevice;
    private UUID mUUID;

    public BTClientSocket(final BluetoothDevice device, final String uuid, final boolean raw) {
        this(device, UUID.fromString(uuid), raw);
    }

    public BTClientSocket(final BluetoothDevice device, final UUID uuid, final boolean raw) {
        super(raw);
        mDevice = device;
        mUUID = uuid;
    }

    public void start() {
        // Calling start() while connecting, connected or disconnecting throws instead of opening a
        // second socket.
        if (mState != STATE_UNKNOWN) {
            throw new IllegalStateException("start daemon occur error " + mState);
        }

        mState = STATE_CONNECTING;
        EXECUTOR.submit(mConnectRunnable);
    }

    public void stop() {
        // A stop() made while connecting or disconnecting is ignored, so a connect in progress
        // still completes and reports onConnected.
        if (mState == STATE_CONNECTED) {
            mState = STATE_DISCONNECTING;
            mWriter.submit(mDisconnectRunnable);
        }
    }

    /**
     * Returns true or throws, so the false branch of the connect task is reached only through a
     * subclass override that returns false.
     */
    protected boolean connect() throws IOException {
        mSocket = mDevice.createRfcommSocketToServiceRecord(mUUID);
        // connect() blocks this executor thread until the link is up or an IOException is thrown.
        mSocket.connect();
        return true;
    }

    @Override
    public BluetoothDevice getTarget() {
        return mDevice;
    }

    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "start execute connection task");
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

            try {
                boolean result = connect();
                if (result) {
                    Log.d(TAG, "connect result TRUE");
                    // The state becomes connected before onConnected is called, so a stop() made
                    // from inside the callback sees the connected state and is honoured.
                    mState = STATE_CONNECTED;
                    if (mCallback != null) {
                        mCallback.onConnected();
                    }

                    // connect成功后即启动读线程
                    EXECUTOR.submit(mReaderRunnable);
                } else {
                    Log.d(TAG, "connect result FALSE");
                    mState = STATE_UNKNOWN;
                    // disconnect() releases the half-opened socket before the failure is reported.
                    disconnect();
                    if (mCallback != null) {
                        mCallback.onDisconnected(Connection.DISCONNECT_CONNECTION_EXIST);
                    }
                }
            } catch (IOException e) {
                // connect 失败
                Log.w(TAG, "", e);

                mState = STATE_UNKNOWN;
                disconnect();
                if (mCallback != null) {
                    mCallback.onDisconnected(Connection.DISCONNECT_TARGET_UNREACHABLE);
                }
            }

            Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            Log.d(TAG, "end execute connection task");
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
                    // Only an IOException whose message contains "closed" ends the loop, reported
                    // as code 1000 if the socket was still connected. A close that stop() started
                    // is reported by its own task, and a socket started again since is left alone.
                    // Any other read error is logged and the read is retried.
                    if (e.getMessage().contains("closed")) {
                        if (mState == STATE_CONNECTED) {
                            mState = STATE_UNKNOWN;
                            disconnect();
                            if (mCallback != null) {
                                mCallback.onDisconnected(Connection.DISCONNECT_CLOSE);
                            }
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

    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The state drops to unknown before the socket closes, so the reader, which the close
            // wakes with a "closed" IOException, finds the socket no longer connected and leaves
            // the report to this task.
            mState = STATE_UNKNOWN;
            boolean result = disconnect();
            if (mCallback != null) {
                // A successful disconnect is reported as a normal close, and a failed one as an
                // unknown cause.
                mCallback.onDisconnected(result ? Connection.DISCONNECT_CLOSE : Connection.DISCONNECT_UNKNOWN);
            }
        }
    };
}
