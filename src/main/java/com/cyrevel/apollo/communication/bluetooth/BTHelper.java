/*
 * Holds what the client and server Bluetooth helpers share: the context, listener and pairing PIN,
 * checked at construction. It also answers a pairing request with that PIN and turns adapter and
 * bond codes into names for logs.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.cyrevel.apollo.utils.LogUtils;

public class BTHelper {
    private static final String TAG = BTHelper.class.getSimpleName();

    protected Context mContext;
    protected BTEventListener mListener;
    protected final String mAutoPairPin;

    /**
     * A null context or listener throws at once, so subclasses can use both without checks; the
     * PIN may be null or empty, which turns auto-pairing off.
     */
    public BTHelper(Context context, BTEventListener listener, String pairPin) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }
        this.mContext = context;
        this.mListener = listener;
        this.mAutoPairPin = pairPin;
    }

    /**
     * Sets the PIN, then confirms the pairing; the first step that fails is logged and gives
     * false, and without a PIN it gives false without touching the device.
     */
    protected boolean requestAutoPair(BluetoothDevice device) {
        if (TextUtils.isEmpty(mAutoPairPin)) {
            return false;
        }

        byte[] pin = mAutoPairPin.getBytes();
        if (!device.setPin(pin)) {
            LogUtils.w(TAG, "Can not set PIN for device " + device.getName());
            return false;
        } else if (!device.setPairingConfirmation(true)) {
            LogUtils.w(TAG, "Can not confirm PIN for device " + device.getName());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null or empty passes as "no address"; anything else must be in the form BluetoothAdapter
     * accepts, so 00:11:22:AA:BB:CC passes while 00:11:22:aa:bb:cc throws, because lowercase
     * letters are rejected.
     */
    protected static void verifyAddress(String address) {
        if (!TextUtils.isEmpty(address) && !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException("device address can not be resolved : " + address);
        }
    }

    /**
     * Names both adapter states and scan modes, which works because their numeric values do not
     * overlap; any other value gives UNKNOWN.
     */
    public static String getAdapterStr(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON: return "STATE_ON";
            case BluetoothAdapter.STATE_OFF: return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON: return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF: return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING: return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED: return "STATE_CONNECTED";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            case BluetoothAdapter.SCAN_MODE_NONE: return "SCAN_MODE_NONE";
            case BluetoothAdapter.STATE_DISCONNECTING: return "STATE_DISCONNECTING";
            default: return "UNKNOWN";
        }
    }

    public static String getDeviceStr(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            default: return "UNKNOWN";
        }
    }
}
