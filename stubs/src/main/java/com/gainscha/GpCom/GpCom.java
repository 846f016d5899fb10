/*
 * Stand-in for GpCom of the Gainscha printer SDK (com.gainscha.GpCom), which no registry serves.
 * It holds the result codes and port types that the other stand-in classes use.
 */
package com.gainscha.GpCom;

public class GpCom {

    public enum ERROR_CODE {
        SUCCESS,
        FAILED,
        NO_USB_DEVICE_FOUND,
        ERROR_OR_NO_ACCESS_PERMISSION
    }

    public enum PORT_TYPE {
        USB,
        ETHERNET
    }

    public static String getErrorText(ERROR_CODE code) {
        switch (code) {
            case SUCCESS:
                return "success";
            case NO_USB_DEVICE_FOUND:
                return "no USB printer found";
            case ERROR_OR_NO_ACCESS_PERMISSION:
                return "no permission to use the USB printer";
            default:
                return "failed";
        }
    }
}
