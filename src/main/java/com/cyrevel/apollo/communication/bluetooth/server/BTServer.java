/*
 * Listens for incoming RFCOMM connections under a service name and UUID, and wraps each accepted
 * socket in a BTServerSocketDaemon built with the parser class given here. start() opens the
 * listening socket, sets the volatile running flag and runs the accept loop on a cached thread
 * pool. stop() clears the flag and closes the listening socket, which makes the blocked accept()
 * throw and ends the loop. Each new connection is handed to the listener unopened, so its reading
 * starts only when its open() is called.
 */
package com.cyrevel.apollo.communication.bluetooth.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.cyrevel.apollo.communication.common.ServerEventListener;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTServer<T extends DataParser> {

    private static final String TAG = BTServer.class.getSimpleName();

    private final String mName;
    private final String mUUID;
    private BluetoothServerSocket mServerSocket;
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    private volatile boolean mRunning;
    private ServerEventListener mListener;
    /**
     * This parser class goes to every accepted connection and decides whether its socket runs in
     * raw mode.
     */
    private Class<T> mParser;

    public BTServer(final ServerEventListener listener, final String UUID, final String name, final Class<T> parser) {
        this.mListener = listener;
        this.mUUID = UUID;
        this.mName = name;
        this.mParser = parser;
    }

    public boolean start() {
        // A second start() while running keeps the existing listening socket and reports success.
        if (isRunning()) {
            LogUtils.w(TAG, "BT Server is already started");
            return true;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on a device without Bluetooth.
        if (adapter == null) {
            LogUtils.w(TAG, "BT is not supported");
            return false;
        }

        try {
            // A malformed UUID string makes UUID.fromString throw an unchecked
            // IllegalArgumentException, which this catch does not handle and which leaves start().
            mServerSocket = adapter.listenUsingRfcommWithServiceRecord(mName, UUID.fromString(mUUID));
        } catch (IOException e) {
            LogUtils.e(TAG, "", e);
            return false;
        }

        // The flag is set only after the listening socket exists, so the accept loop always starts
        // with a non-null socket.
        mRunning = true;
        mExecutor.submit(mAcceptRunnable);
        LogUtils.i(TAG, "start BT server");
        return true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean stop() {
        if (!isRunning()) {
            LogUtils.w(TAG, "BT Server is already stoped");
            return true;
        }

        mRunning = false;
        // Closing the listening socket is what releases the accept loop blocked in accept();
        // connections already accepted stay open.
        Utils.closeSilently(mServerSocket);
        mServerSocket = null;

        LogUtils.i(TAG, "stop BT server");

        return true;
    }

    private final Runnable mAcceptRunnable = new Runnable() {
        @Override
        public void run() {
            // The socket is copied to a local because stop() sets the field to null, and a later
            // start() may replace it while this loop still runs.
            final BluetoothServerSocket serverSocket = mServerSocket;
            while (isRunning()) {
                try {
                    BluetoothSocket socket = serverSocket.accept();
                    BluetoothDevice device = socket.getRemoteDevice();
                    LogUtils.i(TAG, "establish new BT connection from " + device.getName() + ":" + device.getAddress());
                    // 每个 Socket 可以支持多个回调
                    BTServerSocketDaemon<T> connection = new BTServerSocketDaemon<>(socket, mParser);
                    if (mListener != null) {
                        mListener.onNewConnection(connection);
                    }
                } catch (IOException e) {
                    // A failed accept means the socket no longer listens: stop() closed it, or
                    // Bluetooth went off. The loop ends, and stops the server if it still runs on
                    // this socket, so that start() can listen again.
                    LogUtils.e(TAG, "", e);
                    if (serverSocket == mServerSocket) {
                        stop();
                    }
                    break;
                }
            }

            LogUtils.i(TAG, "server exit");
        }
    };
}
