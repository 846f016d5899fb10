/*
 * Takes the SPRTPrinter singleton through its whole life over a shadow USB printer device. The
 * steps are: code 101 and isConnected() after open, the status query its heartbeat sends and a
 * paper-end answer, the bytes a Builder chain prints, a close with an open right after it, a close
 * that settles only as the main looper runs, and an open with the device gone. Codes arrive
 * through the callback from recorder(codes), and the wire bytes are read from the printer's
 * ShadowUsbDeviceConnection, reached by reflection.
 */
package com.cyrevel.apollo.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.cyrevel.apollo.printer.gp.GPUSBPrinterTest.next;
import static com.cyrevel.apollo.printer.gp.GPUSBPrinterTest.printerDevice;
import static com.cyrevel.apollo.printer.gp.GPUSBPrinterTest.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SPRTPrinterTest {

    @Test
    public void connectsPrintsReportsNoPaperAndDisconnects() throws Exception {
        // Clears the singleton, so getInstance builds a fresh printer for this context and device
        // instead of reusing one left by another test.
        ReflectionHelpers.setStaticField(SPRTPrinter.class, "sInstance", null);
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = printerDevice();
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        SPRTPrinter printer = SPRTPrinter.getInstance(context);
        printer.registerCallback(recorder(codes));

        printer.open();
        assertEquals(101, next(codes));
        assertTrue(printer.isConnected());
        // mPrinter's mConnection is the UsbDeviceConnection the printer writes through, and its
        // shadow exposes the outgoing bytes.
        Object connection = ReflectionHelpers.getField(ReflectionHelpers.getField(printer, "mPrinter"), "mConnection");
        ShadowUsbDeviceConnection usb = shadowOf((UsbDeviceConnection) connection);
        DataInputStream wire = new DataInputStream(usb.getOutgoingDataStream());

        // The heartbeat asks for the status at once; the printer answers with roll paper end.
        byte[] query = new byte[3];
        // readFully waits for exactly three bytes, so the query must be the first thing written.
        wire.readFully(query);
        assertArrayEquals(new byte[] {0x1D, 0x61, 0x0F}, query);
        // The answer is fed in as incoming data and must raise NO_PAPER.
        usb.writeIncomingData(new byte[] {0x10, 0x00, 0x0C, 0x00});
        assertEquals(SPRTPrinter.NO_PAPER, next(codes));

        // The Builder is not given the printer, yet its bytes must appear on this printer's wire.
        new SPRTPrinter.Builder().center().normalSize("票").doubleSize("B").cutPaper();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes, in order, for center, normalSize with its text in GBK, doubleSize
        // with 'B', and cutPaper.
        expected.write(new byte[] {0x1B, 0x61, 0x01, 0x1D, 0x21, 0x00});
        expected.write("票".getBytes("GBK"));
        expected.write(new byte[] {0x1D, 0x21, 0x11, 'B', 0x1D, 0x56, 0x42, 0x00});
        byte[] printed = new byte[expected.size()];
        wire.readFully(printed);
        assertArrayEquals(expected.toByteArray(), printed);

        // A close with an open right after it ends connected again.
        printer.close();
        printer.open();
        assertEquals(101, next(codes));
        assertTrue(printer.isConnected());

        printer.close();
        // Checks up to 100 times, 100 ms apart, running the main looper each time, so a close that
        // completes through posted work can finish.
        for (int i = 0; i < 100 && printer.isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(printer.isConnected());

        shadowOf(manager).removeUsbDevice(device);
        final BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        printer.registerCallback(new PrinterCallback() {
            @Override public void outOfPaper() { }
            @Override public void onStateChanged(boolean connect, int status) { connected.add(connect); }
        });
        printer.open();
        // With the device removed, open reports DEVICE_NOT_FIND.
        assertEquals(SPRTPrinter.DEVICE_NOT_FIND, next(codes));
        // poll() does not wait, so the false state change must already be queued by the time the
        // code has arrived.
        assertEquals(Boolean.FALSE, connected.poll());
    }
}
