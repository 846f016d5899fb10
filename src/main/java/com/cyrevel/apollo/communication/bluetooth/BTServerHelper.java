/*
 * Runs a Bluetooth server and controls whether the adapter can be discovered and paired with. The
 * constructor checks the assumed peer address and builds a BTServer whose accepted connections go
 * to the listener. start() turns Bluetooth on if needed, and startInternal() starts the server and
 * then asks requestDiscoverableIfNeed() whether to become discoverable. The adapter becomes
 * discoverable unless the assumed address belongs to a bonded device, and while mState is
 * STATE_WAITING_DISCOVERABLE_CONNECTION, pairing requests are confirmed with the PIN. The receiver
 * and setAssumedDeviceAddress() repeat that check when the scan mode drops or the address changes.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.cyrevel.apollo.communication.bluetooth.server.BTServer;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ServerEventListener;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BTServerHelper<T extends DataParser> extends BTHelper {
    private static final String TAG = BTServerHelper.class.getSimpleName();

    public static final int REQUEST_DISCOVERABLE = 0x67;

    /**
     * The values are ordered: setAssumedDeviceAddress treats anything below
     * STATE_WAITING_CONNECTION as a server that has not started.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_INITIALED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_WAITING_ENABLE = 3;
    private static final int STATE_WAITING_CONNECTION = 4;
    private static final int STATE_WAITING_DISCOVERABLE_CONNECTION = 5;

    private BTServer<T> mServer;

    private boolean mBroadcastRegistered = false;
    private int mState = STATE_UNKNOWN;

    private final String mName;
    /**
     * Address of the expected peer; null or empty means none is expected, so the adapter is always
     * made discoverable.
     */
    private String mAssumedDeviceAddress;

    /**
     * Passes each connection the server accepts on to the helper's listener.
     */
    private final ServerEventListener mConnectionListener = new ServerEventListener() {
        @Override
        public void onNewConnection(Connection connection) {
            if (mListener != null) {
                mListener.onNewConnection(connection);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Bluetooth back on after it went off also starts the server again, since its
                // socket stopped listening then.
                if (state == BluetoothAdapter.STATE_ON && (mState == STATE_WAITING_ENABLE || !mServer.isRunning())) {
                    startInternal();
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                LogUtils.d(TAG, "received " + BTHelper.getAdapterStr(state));
                // When discoverable mode ends while pairing is still wanted, the check runs again:
                // it turns discoverability back on, or settles in STATE_WAITING_CONNECTION if the
                // assumed device has bonded meanwhile.
                if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE && mState == STATE_WAITING_DISCOVERABLE_CONNECTION) {
                    if (!requestDiscoverableIfNeed()) {
                        mState = STATE_WAITING_CONNECTION;
                    } else {
                        mState = STATE_WAITING_DISCOVERABLE_CONNECTION;
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                LogUtils.d(TAG, "received ACTION_PAIRING_REQUEST");
                // Pairing requests are answered only while the adapter is meant to be
                // discoverable; at any other time they are not handled here.
                if (mState != STATE_WAITING_DISCOVERABLE_CONNECTION) {
                    LogUtils.d(TAG, "Not in discoverable state abandon auto pair");
                    return;
                }

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Fails without a PIN or when the device rejects a step; either way only a log
                // line records the outcome.
                if (requestAutoPair(device)) {
                    LogUtils.d(TAG, "auto pair succeed : " + device.getName());
                } else {
                    LogUtils.d(TAG, "auto pair failed : " + device.getName());
                }
            }
        }
    };

    /**
     * An address that is set but malformed throws before any state is kept; the server is built
     * here but does not run until start().
     */
    public BTServerHelper(
        Context context,
        String name,
        String assumedDeviceAddress,
        String pairPin,
        BTEventListener listener,
        String uuid,
        Class<T> clazz
    ) {
        super(context, listener, pairPin);
        verifyAddress(assumedDeviceAddress);
        this.mName = name;
        this.mAssumedDeviceAddress = assumedDeviceAddress;
        mServer = new BTServer<T>(mConnectionListener, uuid, name, clazz);

        mState = STATE_INITIALED;
    }

    /**
     * Acts only from STATE_INITIALED, and registers the receiver before enabling so the STATE_ON
     * broadcast is caught; with Bluetooth already on, startInternal runs directly.
     */
    public void start() {
        if (mState != STATE_INITIALED) {
            return;
        }
        mState = STATE_STARTED;
        register();
        mState = STATE_WAITING_ENABLE;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            startInternal();
        } else {
            LogUtils.d(TAG, "BT is not enabled, attempt to enable BT");
            adapter.enable();
        }
    }

    private void startInternal() {
        // The server starts whether or not the adapter then becomes discoverable, so an already
        // bonded peer can still connect.
        mServer.start();

        if (!requestDiscoverableIfNeed()) {
            mState = STATE_WAITING_CONNECTION;
        } else {
            mState = STATE_WAITING_DISCOVERABLE_CONNECTION;
        }
    }

    /**
     * Returns false only when an assumed address is set and equals a bonded device's address, and
     * in that case leaves the scan mode untouched. Every other case renames the adapter, asks for
     * connectable-discoverable mode and returns true, even if that mode change failed. Example:
     * assumed address 00:11:22:AA:BB:CC with that device bonded gives false.
     */
    private boolean requestDiscoverableIfNeed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (TextUtils.isEmpty(mAssumedDeviceAddress)) {
            LogUtils.d(TAG, "no assumed device");
        } else {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices.isEmpty()) {
                LogUtils.w(TAG, "no bonded device");
            } else {
                for (BluetoothDevice device : devices) {
                    // Exact string comparison, so the address must be written the way getAddress()
                    // returns it, in uppercase.
                    if (device.getAddress().equals(mAssumedDeviceAddress)) {
                        LogUtils.d(TAG, "found assumed device " + device.getName() + "[" + device.getAddress() + "]");
                        return false;
                    }
                }

                LogUtils.w(TAG, "target is not in bonded device list");
            }
        }

        // check no target bounded, start discovery if target is not exist
        if (!this.mName.equals(adapter.getName())) {
            adapter.setName(mName);
        }

        setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

        LogUtils.d(TAG, "start discovery");
        return true;
    }

    /**
     * Before the server runs, the address is only kept for start(). Once it runs, the server stays
     * discoverable, and so pairs, only while the address is not a bonded device's.
     */
    public void setAssumedDeviceAddress(String address) {
        mAssumedDeviceAddress = address;
        if (mState < STATE_WAITING_CONNECTION) {
            return;
        }
        if (!requestDiscoverableIfNeed()) {
            mState = STATE_WAITING_CONNECTION;
            // The false path of requestDiscoverableIfNeed leaves the scan mode as it is, so
            // discoverability set earlier is switched off here.
            setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        } else {
            mState = STATE_WAITING_DISCOVERABLE_CONNECTION;
        }
    }

    /**
     * mState returns to STATE_INITIALED last, so start() can run the whole sequence again.
     */
    public void stop() {
        unregister();
        if (mServer != null) {
            mServer.stop();
        }
        mState = STATE_INITIALED;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void register() {
        if (mBroadcastRegistered) {
            return;
        }

        LogUtils.d(TAG, "register broadcast");
        mBroadcastRegistered = true;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void unregister() {
        if (!mBroadcastRegistered) {
            return;
        }

        LogUtils.d(TAG, "unregister broadcast");
        mBroadcastRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Calls BluetoothAdapter's hidden setScanMode(int) by reflection; a missing method or a
     * failing call is logged and yields false.
     */
    private boolean setScanMode(int mode) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ret = false;
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("setScanMode", Integer.TYPE);
            // The hidden method returns a boolean on older SDKs and a status code (0 on success)
            // on newer ones.
            Object result = method.invoke(adapter, mode);
            ret = result instanceof Integer ? (Integer) result == 0 : (Boolean) result;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtils.e(TAG, "", e);
        }
        return ret;
    }
}
