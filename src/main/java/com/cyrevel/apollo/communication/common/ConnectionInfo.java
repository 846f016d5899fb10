package com.cyrevel.apollo.communication.common;

/**
 * An entity from source to the local.
 */

public class ConnectionInfo {
	
	/**
	 * The connection type {@link Connection#TYPE_SOCKET}, {@link Connection#TYPE_BT},
	 * {@link Connection#TYPE_WIFI}, {@link Connection#TYPE_USB}.
	 */
	public int type;
	
	/**
	 * The unique identity tag.
	 */
	public String tag;

	/**
	 * The host ip address.
	 */
	public String host;

	/**
	 * The port which communicate through.
	 */
	public int port;
	
	/**
	 * Used in bluetooth connection indicate the bluetooth address of device.
	 */
	public String address;
	
	/**
	 * Used in usb connection indicate the vendor id.
	 */
	public int vendorId;
	
	/**
	 * Used in usb connection indicate the product id.
	 */
	public int productId;
	
	/**
	 * The name of the device communicate through.
	 */
	public String deviceName;
}
