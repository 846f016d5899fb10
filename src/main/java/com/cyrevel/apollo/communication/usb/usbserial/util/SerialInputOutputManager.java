package com.cyrevel.apollo.communication.usb.usbserial.util;

import com.cyrevel.apollo.communication.usb.usbserial.driver.UsbSerialPort;
import com.cyrevel.apollo.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a {@link UsbSerialPort} in a loop and hands each chunk that arrives to its
 * {@link Listener}. A read failure goes to {@link Listener#onRunError(Exception)} and ends the
 * loop; {@link #stop()} ends it too.
 */
public class SerialInputOutputManager implements Runnable {

    private static final String TAG = SerialInputOutputManager.class.getSimpleName();

    private static final int READ_WAIT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public interface Listener {
        /**
         * Called when new incoming data is available.
         */
        void onNewData(byte[] data);

        /**
         * Called when the loop aborts due to an error.
         */
        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (mRunning) {
                int len = mPort.read(buffer, READ_WAIT_MILLIS);
                if (len > 0 && mRunning) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            LogUtils.w(TAG, "run ending due to exception", e);
            if (mRunning) {
                mRunning = false;
                mListener.onRunError(e);
            }
        }
    }
}
