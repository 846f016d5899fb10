/*
 * Stand-in for GpComDevice of the Gainscha printer SDK (com.gainscha.GpCom), which no registry
 * serves. It opens the port that GpComDeviceParameters name and writes ESC/POS bytes to it: by
 * bulk transfer to the OUT endpoint of a USB printer's printer-class interface, or on a TCP socket.
 * On TCP it also reads what the printer sends: a status byte that answers DLE EOT is kept for
 * getDeviceStatus, and an ASB block is parsed and handed to the registered callback. On USB it
 * only writes.
 */
package com.gainscha.GpCom;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class GpComDevice {
    private static final String TAG = GpComDevice.class.getSimpleName();
    private static final int TIMEOUT = 5000;

    private GpComDeviceParameters mParameters;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private Socket mSocket;
    private volatile CallbackInterface mCallback;
    private volatile GpComASBStatus mASB;
    private final AtomicInteger mStatus = new AtomicInteger(-1);

    public GpCom.ERROR_CODE setDeviceParameters(GpComDeviceParameters parameters) {
        boolean usable = parameters.PortType == GpCom.PORT_TYPE.USB
                ? parameters.ApplicationContext != null
                : parameters.IPAddress != null && parameters.PortNumber > 0;
        if (!usable) {
            return GpCom.ERROR_CODE.FAILED;
        }
        mParameters = parameters;
        return GpCom.ERROR_CODE.SUCCESS;
    }

    public synchronized GpCom.ERROR_CODE openDevice() {
        if (mParameters == null || isDeviceOpen()) {
            return GpCom.ERROR_CODE.FAILED;
        }
        return mParameters.PortType == GpCom.PORT_TYPE.USB ? openUsb() : openEthernet();
    }

    private GpCom.ERROR_CODE openUsb() {
        UsbManager manager = (UsbManager) mParameters.ApplicationContext.getSystemService(Context.USB_SERVICE);
        UsbDevice device = USBPort.findPrinter(manager);
        if (device == null) {
            return GpCom.ERROR_CODE.NO_USB_DEVICE_FOUND;
        }
        if (!manager.hasPermission(device)) {
            return GpCom.ERROR_CODE.ERROR_OR_NO_ACCESS_PERMISSION;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                        && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (connection == null || !connection.claimInterface(intf, true)) {
                        return GpCom.ERROR_CODE.FAILED;
                    }
                    mConnection = connection;
                    mInterface = intf;
                    mOut = endpoint;
                    return GpCom.ERROR_CODE.SUCCESS;
                }
            }
        }
        return GpCom.ERROR_CODE.FAILED;
    }

    private GpCom.ERROR_CODE openEthernet() {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mParameters.IPAddress, mParameters.PortNumber), TIMEOUT);
        } catch (IOException e) {
            Log.w(TAG, "connect " + mParameters.IPAddress + ":" + mParameters.PortNumber, e);
            return GpCom.ERROR_CODE.FAILED;
        }
        mSocket = socket;
        mStatus.set(-1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(socket);
            }
        }, TAG).start();
        return GpCom.ERROR_CODE.SUCCESS;
    }

    /** Reads what the printer sends until the socket closes. */
    private void read(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int b;
            while ((b = in.read()) != -1) {
                if ((b & 0x93) == 0x10) {
                    // The first byte of an ASB block; three more follow.
                    byte[] block = new byte[4];
                    block[0] = (byte) b;
                    in.readFully(block, 1, 3);
                    mASB = new GpComASBStatus(block);
                    CallbackInterface callback = mCallback;
                    if (callback != null) {
                        GpComCallbackInfo info = new GpComCallbackInfo();
                        info.ReceivedDataType = GpComCallbackInfo.DATA_TYPE.ASB;
                        callback.CallbackMethod(info);
                    }
                } else if ((b & 0x93) == 0x12) {
                    // The answer to a DLE EOT status query.
                    mStatus.set(b);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "printer input ended", e);
        }
    }

    public synchronized void closeDevice() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "close", e);
            }
            mSocket = null;
        }
    }

    public synchronized boolean isDeviceOpen() {
        return mConnection != null || mSocket != null;
    }

    public synchronized GpCom.ERROR_CODE sendData(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return write(bytes);
    }

    /**
     * Sends GS a n, which makes the printer send an ASB block now and whenever the status changes.
     * The flags set bits 0 to 5 of n in order: drawer kick-out, online/offline, error and roll paper
     * sensor status, then two items that only some printers have.
     */
    public synchronized GpCom.ERROR_CODE activateASB(boolean drawer, boolean onOffLine, boolean error,
            boolean paperSensor, boolean fifth, boolean sixth) {
        boolean[] flags = {drawer, onOffLine, error, paperSensor, fifth, sixth};
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                n |= 1 << i;
            }
        }
        return write(new byte[] {0x1D, 0x61, (byte) n});
    }

    /** The status byte that the printer last answered, -1 when none came; each answer is read once. */
    public byte getDeviceStatus() {
        return (byte) mStatus.getAndSet(-1);
    }

    /** The last ASB block that the printer sent, or null. */
    public GpComASBStatus getASB() {
        return mASB;
    }

    public void registerCallback(CallbackInterface callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    private GpCom.ERROR_CODE write(byte[] bytes) {
        if (mConnection != null) {
            int sent = mConnection.bulkTransfer(mOut, bytes, bytes.length, TIMEOUT);
            return sent == bytes.length ? GpCom.ERROR_CODE.SUCCESS : GpCom.ERROR_CODE.FAILED;
        }
        if (mSocket != null) {
            try {
                OutputStream out = mSocket.getOutputStream();
                out.write(bytes);
                out.flush();
                return GpCom.ERROR_CODE.SUCCESS;
            } catch (IOException e) {
                Log.w(TAG, "send", e);
            }
        }
        return GpCom.ERROR_CODE.FAILED;
    }
}
