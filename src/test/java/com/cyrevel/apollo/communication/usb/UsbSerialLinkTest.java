/*
 * Drives a USB serial link end to end under Robolectric. It builds a UsbDevice with one interface
 * holding one bulk endpoint, registers it with the shadow UsbManager, and hands a StubSerialPort
 * over that device to ConnectionFactory.newUsb. Bytes the port receives reach the registered
 * callback as StringParser messages, and bytes written to the link are read back from the shadow
 * connection's outgoing stream. Unplugging the port must end the link with RUN_ERROR_READ, and the
 * link must then open again.
 */
package com.cyrevel.apollo.communication.usb;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionFactory;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.usbserial.StubSerialPort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialLinkTest {

    @Test
    public void serialPortReadsReachObserversAndWritesReachThePort() throws Exception {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbInterface serial = new UsbInterface(0, 0, "serial", 2, 0, 0);
        serial.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 2, 0, 0,
                "maker", "serial", "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true grants permission for the device, so opening the link needs no permission request.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        final UsbDeviceConnection[] opened = new UsbDeviceConnection[1];
        // Keeps the UsbDeviceConnection the link opens the port with, so the test can read what
        // was written through that connection's shadow.
        StubSerialPort port = new StubSerialPort(device) {
            @Override
            public void open(UsbDeviceConnection connection) throws IOException {
                opened[0] = connection;
                super.open(connection);
            }
        };
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        UsbConnection<StringParser> link = ConnectionFactory.newUsb(port, manager, 9600, 8, 1, 0, StringParser.class);
        link.registerDirectCallback(new ConnectionCallback<StringParser>() {
            @Override public void onConnected(ConnectionInfo info) { }
            @Override public void onDisconnected(ConnectionInfo info, int code) { events.add("disconnected " + code); }
            @Override public void onRawMessage(byte[] data) { }
            @Override public void onMessage(ConnectionInfo info, StringParser message) { events.add(message.get()); }
        });
        link.open();
        assertTrue(link.isAlive());
        // getInfo() carries the vendor id given to the device builder above.
        assertEquals(0x0403, link.getInfo().vendorId);

        // Bytes given to receive() must come out of the callback as the one message "status ok".
        port.receive("status ok".getBytes("UTF-8"));
        assertEquals("status ok", events.poll(10, TimeUnit.SECONDS));

        link.write("print".getBytes("UTF-8"));
        // The stand-in port writes by bulk transfer, which Robolectric's connection hands on here.
        assertEquals("print", new String(take(shadowOf(opened[0]).getOutgoingDataStream(), 5), "UTF-8"));

        port.unplug();
        // After the unplug the read fails, and the callback gets RUN_ERROR_READ as the disconnect
        // code.
        assertEquals("disconnected " + Connection.RUN_ERROR_READ, events.poll(10, TimeUnit.SECONDS));
        // Closing after the disconnect lets the same link object be opened again below.
        link.close();

        // The link opens again, and writes in a row reach the port whole and in order.
        link.open();
        assertTrue(link.isAlive());
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            link.write(("line " + i + ";").getBytes("UTF-8"));
            expected.append("line ").append(i).append(';');
        }
        // The 30 short writes must appear concatenated, exactly in order.
        assertEquals(expected.toString(), new String(take(shadowOf(opened[0]).getOutgoingDataStream(),
                expected.length()), "UTF-8"));
        link.close();
    }

    /**
     * Blocks until length bytes have been read, looping because one read may return fewer; there
     * is no timeout.
     */
    private static byte[] take(InputStream sent, int length) throws IOException {
        byte[] out = new byte[length];
        int read = 0;
        while (read < out.length) {
            read += sent.read(out, read, out.length - read);
        }
        return out;
    }
}
