package com.cyrevel.apollo.communication.usb.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * 一个 USB 串口设备的端口, 由 {@link UsbSerialDriver} 提供.
 */
public interface UsbSerialPort {

  /**
   * 返回这个端口所属的驱动.
   */
  public UsbSerialDriver getDriver();

  /**
   * 用已打开的设备连接打开端口.
   */
  public void open(UsbDeviceConnection connection) throws IOException;

  /**
   * 设置串口参数: 波特率, 数据位, 停止位, 校验位.
   */
  public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  /**
   * 读取数据到 dest, 返回读到的字节数.
   */
  public int read(byte[] dest, int timeoutMillis) throws IOException;

  /**
   * 写入 src, 返回写入的字节数.
   */
  public int write(byte[] src, int timeoutMillis) throws IOException;

  /**
   * 关闭端口.
   */
  public void close() throws IOException;

}
