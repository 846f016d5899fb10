/*
 * Connects this device as a client to a Bluetooth peer that it picks by name. start() turns the
 * adapter on if needed. startInternal() then either connects at once to a bonded device with the
 * target name, or renames the adapter and keeps discovery running. After that the broadcast
 * receiver drives the attempt: a found target is asked to bond, that device's pairing request is
 * answered with the PIN, and a target that reaches BOND_BONDED gets a socket connection that goes
 * to the listener. mState is shared by start, the receiver and stop, and decides which broadcasts
 * still act.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionFactory;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;
import com.cyrevel.apollo.utils.Config;
import com.cyrevel.apollo.utils.LogUtils;

import java.util.Set;

public class BTClientHelper extends BTHelper {
    private static final String TAG = BTClientHelper.class.getSimpleName();

    /**
     * Steps of the connection attempt; the receiver compares mState with these to ignore
     * broadcasts that arrive after their step has passed.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_INITIALED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_WAITING_ENABLE = 3;
    private static final int STATE_WAITING_BOND = 4;
    private static final int STATE_WAITING_DISCOVERY = 5;
    private static final int STATE_TARGET_FOUND = 6;

    private int mState = STATE_UNKNOWN;

    private boolean mBroadcastRegistered = false;

    /**
     * Name the adapter is given before discovery starts; mTargetName is the exact name a remote
     * device must report to count as the target.
     */
    private String mName;
    private String mTargetName;
    /**
     * The device this helper asked to bond with; only its pairing request is confirmed.
     */
    private BluetoothDevice mBondingDevice;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Only a STATE_ON that start() is waiting for continues the attempt; Bluetooth
                // turning on at any other time is ignored.
                if (state == BluetoothAdapter.STATE_ON && mState == STATE_WAITING_ENABLE) {
                    startInternal();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery stops by itself after a while, so it is started again until a target
                // turns up; requestBond cancels it and moves mState on, which ends this loop.
                if (mState == STATE_WAITING_DISCOVERY) {
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtils.d(TAG, "receive ACTION_FOUND");
                // Once bonding has begun, mState is STATE_WAITING_BOND, so a second sighting of
                // the target does not ask for another bond.
                if (mState == STATE_WAITING_DISCOVERY) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LogUtils.d(TAG, "new device founded by discovery");
                    if (isTarget(device)) {
                        requestBond(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                LogUtils.d(TAG, "receive ACTION_BOND_STATE_CHANGED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE, -1
                );
                LogUtils.d(TAG, "device : " + device.getName() + " " + BTHelper.getDeviceStr(state));
                // Unlike the discovery branches, this one does not check mState: any device with
                // the target name that becomes bonded while the receiver is registered gets a
                // connection.
                if (isTarget(device)) {
                    if (state == BluetoothDevice.BOND_BONDED) {
                        createConnection(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                LogUtils.d(TAG, "receive ACTION_PAIRING_REQUEST");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtils.d(TAG, "device : " + device.getName());
                // A device that only bears the target's name is not paired: it must be the one
                // found by discovery and asked to bond.
                if (device.equals(mBondingDevice)) {
                    LogUtils.d(TAG, "auto pair : " + device.getName());
                    requestAutoPair(device);
                }
            }
        }
    };

    /**
     * Builds the socket connection with the bridge UUID from Config and a StringParser, sets
     * STATE_TARGET_FOUND so later discovery broadcasts are ignored, and hands the connection to
     * the listener.
     */
    private void createConnection(BluetoothDevice device) {
        Connection<StringParser> connection =
            ConnectionFactory.newBTSocket(device, Config.getBTBridgeUUID(), StringParser.class);
        mState = STATE_TARGET_FOUND;
        mListener.onNewConnection(connection);
    }

    public BTClientHelper(
        Context context,
        BTEventListener listener,
        String name,
        String targetName,
        String pairPin) {
        super(context, listener, pairPin);
        this.mName = name;
        this.mTargetName = targetName;
        mState = STATE_INITIALED;
    }

    public void start() {
        if (mState != STATE_INITIALED) {
            return;
        }
        mState = STATE_STARTED;
        // The receiver is registered before adapter.enable() is called so the STATE_ON broadcast
        // that follows is not missed.
        register();
        mState = STATE_WAITING_ENABLE;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An adapter that is already on sends no STATE_ON broadcast, so the attempt continues here
        // directly.
        if (adapter.isEnabled()) {
            startInternal();
        } else {
            LogUtils.d(TAG, "BT is not enabled, attempt to enable BT");
            adapter.enable();
        }
    }

    private void startInternal() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // The first bonded device with the target name is used, and discovery is skipped entirely.
        for (BluetoothDevice device : devices) {
            if (isTarget(device)) {
                createConnection(device);
                return;
            }
        }

        // check no target bounded, start discovery if target is not exist
        if (!this.mName.equals(adapter.getName())) {
            adapter.setName(mName);
        }

        LogUtils.d(TAG, "No target exist");
        mState = STATE_WAITING_DISCOVERY;
        adapter.startDiscovery();
    }

    /**
     * Resetting mState and unregistering before the cancel keeps the discovery-finished broadcast
     * it causes from restarting the scan; STATE_INITIALED lets start() run again.
     */
    public void stop() {
        mState = STATE_INITIALED;
        unregister();

        cancelDiscoveryIfNeed();
    }

    /**
     * Discovery is cancelled before bonding. A device that is already bonded connects at once;
     * otherwise it is kept in mBondingDevice so the receiver confirms only its pairing request.
     */
    private void requestBond(BluetoothDevice device) {
        cancelDiscoveryIfNeed();

        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            createConnection(device);
        } else {
            mState = STATE_WAITING_BOND;
            mBondingDevice = device;

            // Without a PIN the bond is still requested, and the user confirms the pairing.
            if (!TextUtils.isEmpty(mAutoPairPin)) {
                byte[] pin = mAutoPairPin.getBytes();
                device.setPin(pin);
            }
            // The result only says whether bonding could begin; the outcome arrives later as
            // ACTION_BOND_STATE_CHANGED.
            boolean ret = device.createBond();
            LogUtils.e(TAG, "create bond result " + ret);
        }
    }

    /**
     * Matches by name only, exactly and case-sensitively; a device that reports a null name never
     * matches, while a null mTargetName would throw.
     */
    private boolean isTarget(BluetoothDevice device) {
        return mTargetName.equals(device.getName());
    }

    private void cancelDiscoveryIfNeed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    private void register() {
        if (mBroadcastRegistered) {
            return;
        }

        LogUtils.d(TAG, "register broadcast");
        mBroadcastRegistered = true;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * The flag keeps stop() called before start(), or called twice, from passing an unregistered
     * receiver to unregisterReceiver, which throws IllegalArgumentException.
     */
    private void unregister() {
        if (!mBroadcastRegistered) {
            return;
        }

        LogUtils.d(TAG, "unregister broadcast");
        mBroadcastRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }
}
