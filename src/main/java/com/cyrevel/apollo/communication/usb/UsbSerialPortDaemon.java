/*
 * Drives a USB serial port as a connection. open() asks the UsbManager for a device connection,
 * opens the port with the stored line settings, and starts a reader whose onNewData and onRunError
 * callbacks feed observers. Incoming chunks are parsed into T when possible and passed on raw
 * otherwise. Read and write failures, and a failed open, reach observers through
 * notifyDisconnected with an error code. close() stops the reader and closes the port, but keeps
 * the port for a later open().
 */
package com.cyrevel.apollo.communication.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.usb.usbserial.driver.UsbSerialPort;
import com.cyrevel.apollo.communication.usb.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serial link over USB. It opens the device, applies the line settings, and runs a
 * SerialInputOutputManager on a single-thread executor to deliver reads. Writes go through a
 * second one, so they reach the port one at a time, in order. Each thread ends when idle.
 */
public class UsbSerialPortDaemon<T extends DataParser> extends UsbConnection<T> implements SerialInputOutputManager.Listener{

    private UsbManager mUsbManager;
    private UsbSerialPort mUsbSerialPort;
    private SerialInputOutputManager mSerialIoManager;
    private ConnectionInfo mIdentify;
    /**
     * With a core size of 0 and an unbounded queue, the pool never grows past one thread. A new
     * reader therefore only starts after the previous one returns.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final ExecutorService mWriteExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private int mBaudRate;
    private int mDataBits;
    private int mStopBits;
    private int mParity;


    public UsbSerialPortDaemon(UsbSerialPort  usbSerialPort,
                               UsbManager usbManager, int baudRate,
                               int dataBits, int stopBits, int parity,
                               Class<T> dataParser) {
        super(dataParser);
        mUsbSerialPort = usbSerialPort;
        mUsbManager = usbManager;
        mBaudRate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
        mIdentify = new ConnectionInfo();
        mIdentify.type = TYPE_USB;
        // The identity is read from the driver's device only once, here, so it stays the same
        // across close and reopen.
        mIdentify.deviceName = usbSerialPort.getDriver().getDevice().getDeviceName();
        mIdentify.vendorId = usbSerialPort.getDriver().getDevice().getVendorId();
        mIdentify.productId = usbSerialPort.getDriver().getDevice().getProductId();

    }

    @Override
    public void open() {

        // Without a manager or a device connection, open() returns quietly. Nothing is reported,
        // and the alive flag stays as it was.
        if(mUsbManager == null){return;}

        UsbDeviceConnection connection = mUsbManager.openDevice(mUsbSerialPort.getDriver().getDevice());

        if(connection == null){return;}
        try {
            mUsbSerialPort.open(connection);
            mUsbSerialPort.setParameters(mBaudRate, mDataBits, mStopBits, mParity);
            onDeviceStateChange();

            // Set only after the port is opened and configured and the reader is queued. Any
            // IOException before that skips it.
            setIsAlive(true);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the port is closed first, and observers then get DISCONNECT_CLOSE.
            close();
            reportError(DISCONNECT_CLOSE);
        }
    }

    @Override
    public void close() {
        stopIoManager();
        if (mUsbSerialPort != null) {
            // The port is kept, so that open() can open it again; closing it twice only fails
            // inside the port.
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                // Ignore.
            }
        }

        setIsAlive(false);
    }

    @Override
    public ConnectionInfo getInfo() {
        return mIdentify;
    }

    @Override
    public void onNewData(byte[] data) {
        reportMsg(data);
    }

    @Override
    public void onRunError(Exception e) {
        // A read error marks the link dead but leaves the port open until close() is called.
        reportError(RUN_ERROR_READ);
        setIsAlive(false);
    }

    private static final int WRITE_TIME_OUT = 500;

    @Override
    public void write (byte[] data) {
        // Each write is queued on the write executor, and runs after the ones before it.
        mWriteExecutor.submit(new WriteRunnable(data));

    }

    class WriteRunnable implements Runnable{

        byte[] data;

        public WriteRunnable(byte[] data) {
            this.data = data;
        }

        public void run() {
            try {
                // A failed write reports RUN_ERROR_WRITE but leaves the alive flag set.
                mUsbSerialPort.write(data, WRITE_TIME_OUT);
            } catch (IOException e) {
                reportError(RUN_ERROR_WRITE);
                e.printStackTrace();
            }
        }
    };

    private void onDeviceStateChange() {
        // The old manager is stopped and dropped before a new one is queued on the single-thread
        // read executor.
        stopIoManager();
        startIoManager();
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (mUsbSerialPort != null) {
            mSerialIoManager = new SerialInputOutputManager(mUsbSerialPort, this);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void reportError(int errorCode){
        // Observers see each error code as a disconnect, whatever caused it.
        for(ConnectionCallback callback : mObservers.keySet()){
            notifyDisconnected(callback, errorCode);
        }
    }

    private void reportMsg(byte[] data){
        // Each chunk is parsed once. If parsing yields null, every observer gets the raw bytes
        // instead.
        T parsedData = parseObject(data);
        for(ConnectionCallback callback : mObservers.keySet()){
            if(parsedData == null)
            {
                notifyRawMessage(callback, data);

            }else {
                notifyMessage(callback, parsedData);
            }
        }
    }

    public UsbSerialPort getmUsbSerialPort() {
        return mUsbSerialPort;
    }
}
