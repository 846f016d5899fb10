/*
 * Stand-in for GpComDeviceParameters of the Gainscha printer SDK (com.gainscha.GpCom), which no
 * registry serves. It says which port GpComDevice opens: a USB printer found through the
 * ApplicationContext's UsbManager, or a TCP printer at IPAddress:PortNumber.
 */
package com.gainscha.GpCom;

import android.content.Context;

public class GpComDeviceParameters {
    public GpCom.PORT_TYPE PortType;
    public String PortName;
    public Context ApplicationContext;
    public String IPAddress;
    public int PortNumber;
}
