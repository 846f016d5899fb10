/*
 * Stand-in for USBPort of the Gainscha printer SDK (com.gainscha.GpCom), which no registry serves.
 * It finds a printer-class device in UsbManager's list and asks the user for permission to use it;
 * the answer comes back as the broadcast ACTION_USB_PERMISSION.
 */
package com.gainscha.GpCom;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBPort {

    static final String ACTION_USB_PERMISSION = "com.gainscha.USBPort.USB_PERMISSION";

    /**
     * SUCCESS when a printer is there and may be used, NO_USB_DEVICE_FOUND when there is none, and
     * ERROR_OR_NO_ACCESS_PERMISSION when permission is missing; then it has been asked for.
     */
    public static GpCom.ERROR_CODE requestPermission(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findPrinter(manager);
        if (device == null) {
            return GpCom.ERROR_CODE.NO_USB_DEVICE_FOUND;
        }
        if (manager.hasPermission(device)) {
            return GpCom.ERROR_CODE.SUCCESS;
        }
        // The system fills in EXTRA_PERMISSION_GRANTED, so the intent is mutable and explicit.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        return GpCom.ERROR_CODE.ERROR_OR_NO_ACCESS_PERMISSION;
    }

    /** The first attached device with a printer-class interface, or null. */
    static UsbDevice findPrinter(UsbManager manager) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    return device;
                }
            }
        }
        return null;
    }
}
