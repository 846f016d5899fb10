/*
 * Stand-in for USBPort of the SPRT printer SDK (com.android.print.sdk), which no registry serves.
 * It tells whether a USB device is a printer.
 */
package com.android.print.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class USBPort {

    /** True when the device has a printer-class interface. */
    public static boolean isUsbPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
