/*
 * Stand-in for PrinterInstance of the SPRT printer SDK (com.android.print.sdk), which no registry
 * serves. It opens a USB printer through UsbManager and claims its printer-class interface, sends
 * ESC/POS bytes to the bulk OUT endpoint, and reads what the printer sends on the bulk IN endpoint,
 * a packet per UsbRequest. The Handler hears 101 when the connection opens, 102 when it cannot be
 * opened and 103 when it is closed. Text is encoded as GBK.
 */
package com.android.print.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PrinterInstance {
    private static final String TAG = PrinterInstance.class.getSimpleName();
    private static final int TIMEOUT = 5000;
    /** How long read() waits for the printer's answer. */
    private static final int READ_WAIT = 2000;
    private static final int ALIGN = 0x0d;

    private final Context mContext;
    private final UsbDevice mDevice;
    private final Handler mHandler;
    private final LinkedBlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<>();
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbRequest mRequest;

    public PrinterInstance(Context context, UsbDevice device, Handler handler) {
        mContext = context;
        mDevice = device;
        mHandler = handler;
    }

    public synchronized void openConnection() {
        if (mConnection == null && !open()) {
            mHandler.obtainMessage(102).sendToTarget();
            return;
        }
        mHandler.obtainMessage(101).sendToTarget();
    }

    private boolean open() {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(mDevice)) {
            return false;
        }
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            if (out == null) {
                continue;
            }
            UsbDeviceConnection connection = manager.openDevice(mDevice);
            if (connection == null || !connection.claimInterface(intf, true)) {
                return false;
            }
            mConnection = connection;
            mInterface = intf;
            mOut = out;
            if (in != null) {
                startReading(connection, in);
            }
            return true;
        }
        return false;
    }

    /** Reads packets from the IN endpoint until the connection closes; read() hands them out. */
    private void startReading(final UsbDeviceConnection connection, final UsbEndpoint in) {
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        mRequest = request;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
                    while (request.queue(buffer, buffer.capacity()) && connection.requestWait() == request) {
                        byte[] packet = new byte[buffer.position()];
                        buffer.flip();
                        buffer.get(packet);
                        buffer.clear();
                        mReceived.add(packet);
                    }
                } catch (RuntimeException e) {
                    // The request was closed while a packet was coming in.
                    Log.d(TAG, "reading ended", e);
                }
            }
        }, TAG).start();
    }

    public synchronized void closeConnection() {
        if (mConnection != null) {
            if (mRequest != null) {
                mRequest.close();
                mRequest = null;
            }
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        mHandler.obtainMessage(103).sendToTarget();
    }

    public synchronized boolean isConnected() {
        return mConnection != null;
    }

    public void printText(String text) {
        try {
            sendByteData(text.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "printText", e);
        }
    }

    /** GS ! n: width and height multiples, 0 for normal size. */
    public void setCharacterMultiple(int width, int height) {
        sendByteData(new byte[] {0x1D, 0x21, (byte) (((width & 0x07) << 4) | (height & 0x07))});
    }

    /** Command 0x0d sets the alignment (ESC a value); other commands are not known here. */
    public void setPrinter(int command, int value) {
        if (command == ALIGN) {
            sendByteData(new byte[] {0x1B, 0x61, (byte) value});
        } else {
            Log.w(TAG, "unknown printer command " + command);
        }
    }

    /** GS V 66 0: feeds to the cutter and cuts. */
    public void cutPaper() {
        sendByteData(new byte[] {0x1D, 0x56, 0x42, 0x00});
    }

    public synchronized void sendByteData(byte[] data) {
        if (mConnection == null) {
            Log.w(TAG, "send on a closed connection");
            return;
        }
        if (mConnection.bulkTransfer(mOut, data, data.length, TIMEOUT) != data.length) {
            Log.w(TAG, "bulk transfer failed");
        }
    }

    /** The bytes that the printer has sent, waiting up to READ_WAIT ms for them; null when none came. */
    public byte[] read() {
        try {
            byte[] first = mReceived.poll(READ_WAIT, TimeUnit.MILLISECONDS);
            if (first == null) {
                return null;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(first, 0, first.length);
            byte[] more;
            while ((more = mReceived.poll()) != null) {
                all.write(more, 0, more.length);
            }
            return all.toByteArray();
        } catch (InterruptedException e) {
            return null;
        }
    }
}
