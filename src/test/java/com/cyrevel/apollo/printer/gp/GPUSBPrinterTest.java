/*
 * Tests GPUSBPrinter with Robolectric's USB shadows and holds helpers that GPEthernetPrinterTest
 * also uses. printerDevice() builds the attached device, recorder() turns onStateChanged into
 * queue entries, and next() takes the next entry while running the main looper. The test opens
 * with no device present, then adds one and broadcasts ACTION_USB_DEVICE_ATTACHED, which leads to
 * DEVICE_OPEN_SUCCESS without a second open(). It then compares everything written to the shadow
 * connection with the expected command bytes.
 */
package com.cyrevel.apollo.printer.gp;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cyrevel.apollo.printer.PrinterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPUSBPrinterTest {

    /**
     * A USB printer: one printer-class interface with bulk OUT and IN endpoints. The IN endpoint's
     * packets are four bytes, a status block each, since Robolectric fills a UsbRequest completely.
     */
    public static UsbDevice printerDevice() {
        // Interface class 7 is the USB printer class. Endpoint 0x01 is bulk OUT with 64-byte
        // packets, and 0x81 has the IN direction bit set.
        UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 4, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0fe6, 0x811e, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Makes up to 100 rounds of idle plus a 100 ms poll, about 10 s in all. On timeout the null
     * Integer is unboxed for the int return, so a missing code fails with NullPointerException.
     */
    public static int next(BlockingQueue<Integer> codes) throws InterruptedException {
        Integer code = null;
        for (int i = 0; i < 100 && code == null; i++) {
            // Runs work posted to the main thread, so that callbacks delivered there reach the
            // queue.
            shadowOf(Looper.getMainLooper()).idle();
            code = codes.poll(100, TimeUnit.MILLISECONDS);
        }
        return code;
    }

    public static PrinterCallback recorder(final BlockingQueue<Integer> codes) {
        return new PrinterCallback() {
            // Only onStateChanged's status value is recorded; the connect flag and outOfPaper are
            // dropped.
            @Override public void outOfPaper() { }
            @Override public void onStateChanged(boolean connect, int status) { codes.add(status); }
        };
    }

    @Test
    public void connectsToTheAttachedPrinterAndPrintsEscPos() throws Exception {
        // Clears the singleton so that getInstance builds a printer bound to this test's context.
        ReflectionHelpers.setStaticField(GPUSBPrinter.class, "sInstance", null);
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        GPUSBPrinter printer = GPUSBPrinter.getInstance(context);
        printer.registerCallback(recorder(codes));

        printer.open();
        assertEquals(GPUSBPrinter.ERROR_NO_PRINTER, next(codes));

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The true argument grants permission for the device along with adding it.
        shadowOf(manager).addOrUpdateUsbDevice(printerDevice(), true);
        // The attach broadcast alone makes the already opened printer find the device and open it.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(GPUSBPrinter.DEVICE_OPEN_SUCCESS, next(codes));

        printer.printString("你好", GPUSBPrinter.FONT, GPUSBPrinter.DOUBLE, true, true, false);
        printer.alignCenter();
        printer.printContent("A");
        printer.cutPaper();
        new GPUSBPrinter.Builder(context).bold().content("B").print();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The connect notice is GS a 0x3F, the GB2312 text, a line feed and GS V 66 0, with no
        // extra line feeds.
        expected.write(new byte[] {0x1D, 0x61, 0x3F});
        expected.write("Printer Connect Success!".getBytes("GB2312"));
        expected.write(new byte[] {0x0A, 0x1D, 0x56, 0x42, 0x00});
        // FONT, DOUBLE, true and true give ESC M 1, GS ! 0x11, ESC E 1 and FS - 1 before the text.
        expected.write(new byte[] {0x1B, 0x4D, 0x01, 0x1D, 0x21, 0x11, 0x1B, 0x45, 0x01, 0x1C, 0x2D, 0x01});
        expected.write("你好".getBytes("GB2312"));
        // alignCenter sends ESC a 1 and printContent adds a line feed after "A". The Builder sends
        // ESC E 1 and "B" with no line feed.
        expected.write(new byte[] {0x1B, 0x61, 0x01, 'A', 0x0A, 0x1D, 0x56, 0x42, 0x00, 0x1B, 0x45, 0x01, 'B'});
        // Goes through the printer's private mDevice to its mConnection, whose shadow keeps every
        // byte sent since open.
        Object connection = ReflectionHelpers.getField(ReflectionHelpers.getField(printer, "mDevice"), "mConnection");
        byte[] wire = new byte[expected.size()];
        new DataInputStream(shadowOf((UsbDeviceConnection) connection).getOutgoingDataStream()).readFully(wire);
        assertArrayEquals(expected.toByteArray(), wire);

        printer.close();
        assertEquals(GPUSBPrinter.DEVICE_CLOSE_SUCCESS, next(codes));
    }
}
