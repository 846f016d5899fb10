/*
 * Builds a connection, not yet opened, for each transport: a TCP client wrapped with a chosen
 * frame parser, a Bluetooth client, or a USB serial port. Each is typed by the data parser class
 * that received payloads are turned into.
 */
package com.cyrevel.apollo.communication.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbManager;

import com.cyrevel.apollo.communication.bluetooth.client.BTClientDaemon;
import com.cyrevel.apollo.communication.bluetooth.client.BTClientSocket;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.data.RawParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.communication.socket.SocketConnection;
import com.cyrevel.apollo.communication.socket.client.ClientSocketConnection;
import com.cyrevel.apollo.communication.socket.client.ClientSocketWrapper;
import com.cyrevel.apollo.communication.usb.UsbConnection;
import com.cyrevel.apollo.communication.usb.UsbSerialPortDaemon;
import com.cyrevel.apollo.communication.usb.usbserial.driver.UsbSerialPort;

import java.net.InetSocketAddress;

/**
 * Create a determined connection.
 */
public class ConnectionFactory {

	public static <T extends DataParser> SocketConnection<T> newSocket(String host, int port, String tag,
			Class<T> klass, FrameParser frameParser) {

		// InetSocketAddress tries to resolve the host name here, on the calling thread; a port
		// outside 0..65535 throws IllegalArgumentException.
		InetSocketAddress address = new InetSocketAddress(host, port);

		ClientSocketWrapper socket = new ClientSocketWrapper(address, frameParser);
		return new ClientSocketConnection<T>(socket, tag, klass);
	}

	public static <T extends DataParser> BTClientDaemon<T> newBTSocket(BluetoothDevice device,
			String uuid, Class<T> klass) {

		// The raw flag is true only when klass is exactly RawParser, so a subclass of it counts as
		// not raw.
		BTClientSocket socket = new BTClientSocket(device, uuid, klass == RawParser.class);
		return new BTClientDaemon<T>(socket, klass);
	}

	public static <T extends DataParser> UsbConnection<T> newUsb(UsbSerialPort serialPort,
			UsbManager manager, int baudRate, int dataBits, int stopBits, int parity, Class<T> klass) {
		// Baud rate, data bits, stop bits and parity are passed through unchecked.
		return new UsbSerialPortDaemon<T>(serialPort, manager, baudRate, dataBits, stopBits, parity, klass);
	}
}
