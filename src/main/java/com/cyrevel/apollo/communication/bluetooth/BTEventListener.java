/*
 * Callbacks for the Bluetooth helpers: besides the connection event from ServerEventListener, they
 * cover a discoverability request, a found target and any found device.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.cyrevel.apollo.communication.common.ServerEventListener;

public interface BTEventListener extends ServerEventListener {
    void onDiscoverableRequested(Intent intent);
    void onTargetFound(BluetoothDevice device);
    void onDeviceFound(BluetoothDevice device);
}
