/*
 * Stand-in for the serial port of a USB serial device, which the library's caller hands in (a
 * driver such as a CDC/ACM or FTDI one makes it on a real device). It is not part of the library.
 * Writes go to the device by bulk transfer on the open UsbDeviceConnection; what the device sends
 * back is handed in with receive(), and unplug() makes the next read fail as a lost device does.
 */
package stubs.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.cyrevel.apollo.communication.usb.usbserial.driver.UsbSerialDriver;
import com.cyrevel.apollo.communication.usb.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StubSerialPort implements UsbSerialPort, UsbSerialDriver {

    private static final byte[] UNPLUGGED = new byte[0];

    private final UsbDevice mDevice;
    private final LinkedBlockingQueue<byte[]> mIncoming = new LinkedBlockingQueue<>();
    private UsbDeviceConnection mConnection;

    public StubSerialPort(UsbDevice device) {
        mDevice = device;
    }

    /** Bytes that the device sends; the next read returns them. */
    public void receive(byte[] data) {
        mIncoming.add(data);
    }

    /** The device goes away: the next read fails. */
    public void unplug() {
        mIncoming.add(UNPLUGGED);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.<UsbSerialPort>singletonList(this);
    }

    @Override
    public UsbSerialDriver getDriver() {
        return this;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) {
            throw new IOException("already open");
        }
        if (mDevice.getInterfaceCount() > 0 && !connection.claimInterface(mDevice.getInterface(0), true)) {
            throw new IOException("can not claim the serial interface");
        }
        mConnection = connection;
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2 || parity < 0 || parity > 4) {
            throw new IOException("unsupported line settings");
        }
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        checkOpen();
        byte[] data;
        try {
            data = mIncoming.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (data == null) {
            return 0;
        }
        if (data == UNPLUGGED) {
            throw new IOException("device unplugged");
        }
        int len = Math.min(data.length, dest.length);
        System.arraycopy(data, 0, dest, 0, len);
        return len;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        checkOpen();
        int len = mConnection.bulkTransfer(outEndpoint(), src, src.length, timeoutMillis);
        if (len < 0) {
            throw new IOException("bulk transfer failed");
        }
        return len;
    }

    @Override
    public void close() throws IOException {
        checkOpen();
        mConnection.close();
        mConnection = null;
    }

    /** The device's first OUT endpoint, where the bytes for it go. */
    private UsbEndpoint outEndpoint() {
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                    return intf.getEndpoint(j);
                }
            }
        }
        return null;
    }

    private void checkOpen() throws IOException {
        if (mConnection == null) {
            throw new IOException("port not open");
        }
    }
}
