/*
 * Static utilities for Bluetooth pairing and logging: a bond check, PIN-based bonding, answering a
 * pairing request, readable names for adapter and bond state codes, and a reflective call that
 * changes the adapter's scan mode. The methods keep no state. BTFinder calls isBonded,
 * requestCreateBond and requestAutoPair from its broadcast receiver, and uses getDeviceStr to log
 * bond changes.
 */
package com.cyrevel.apollo.servicesdiscover.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.cyrevel.apollo.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BTDiscoverHelper {
    private static final String TAG = BTDiscoverHelper.class.getSimpleName();

    public static boolean isBonded(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Stores the PIN on the device as UTF-8 bytes before calling createBond, so a pairing request
     * raised by the bond can use it. The setPin outcome is ignored and only createBond's result is
     * returned. An encoding failure leaves the result false.
     */
    public static boolean requestCreateBond(BluetoothDevice device, String autoPairPin) {

        boolean result = false;
        try {
            byte[] pinBytes = autoPairPin.getBytes("utf-8");
            device.setPin(pinBytes);
            result = device.createBond();
            LogUtils.e(TAG, "requestCreateBond,create bond result " + result);
        } catch (UnsupportedEncodingException e) {
            LogUtils.i(TAG, "requestCreateBond,UnsupportedEncodingException=" + e.getMessage());
        }
        return result;

    }

    /**
     * An empty or null PIN returns false without touching the device. setPin and
     * setPairingConfirmation are both attempted even when the first one fails, so the result is
     * true only if each of them succeeded.
     */
    public static boolean requestAutoPair(BluetoothDevice device, String autoPairPin) {
        LogUtils.i(TAG, "requestAutoPair");
        if (TextUtils.isEmpty(autoPairPin)) {
            return false;
        }
        boolean result = true;
        try {
            byte[] pinBytes = autoPairPin.getBytes("utf-8");
            if (!device.setPin(pinBytes)) {
                LogUtils.w(TAG, "requestAutoPair,Can not set PIN for device " + device.getName());
                result = false;
            }
            if (!device.setPairingConfirmation(true)) {
                LogUtils.w(TAG, "requestAutoPair,Can not confirm PIN for device " + device.getName());
                result = false;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.i(TAG, "requestAutoPair,UnsupportedEncodingException=" + e.getMessage());
            result = false;
        }
        return result;

    }

    /**
     * Adapter power, connection and scan-mode codes share one switch, which compiles only because
     * all their values differ. Any other code gives UNKNOWN.
     */
    public static String getAdapterStr(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "SCAN_MODE_NONE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * A bond state read as -1 because its intent extra is missing, as BTFinder can pass, maps to
     * UNKNOWN.
     */
    public static String getDeviceStr(int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Looks up setScanMode(int, int) on BluetoothAdapter by reflection and invokes it on the
     * default adapter with the given mode and a duration of 120 seconds. A missing method, an
     * inaccessible method or an exception thrown inside the call is logged, and the result stays
     * false.
     */
    public static boolean setScanMode(int mode) {
        LogUtils.i(TAG, "setScanMode,mode=" + mode);
        boolean ret = false;
        int time = 120;//秒
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("setScanMode", int.class, int.class);
            ret = (boolean) method.invoke(adapter, mode, time);
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "", e);
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, "", e);
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "", e);
        }
        return ret;
    }
}
