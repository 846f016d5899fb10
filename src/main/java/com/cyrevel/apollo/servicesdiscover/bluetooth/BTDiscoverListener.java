package com.cyrevel.apollo.servicesdiscover.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BTDiscoverListener {
    void onSuccess(BluetoothDevice bluetoothDevice);

    /**
     * @param errorMessage The failure message.
     * @param errorCode    int
     */
    void onFailed(String deviceName, String errorMessage,int errorCode);
}
