package com.cyrevel.apollo.communication.usb.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * 定义 {@link UsbSerialPort} 的提供者.
 * 这个类允许提供多个 {@link UsbSerialPort} 实例.
 */
public interface UsbSerialDriver {

  /**
   * 返回这个驱动对应的设备.
   */
  public UsbDevice getDevice();

  /**
   * 返回可用的端口列表.
   */
  public List<UsbSerialPort> getPorts();

}
