/*
 * Finds a Bluetooth device by name, bonds with it and reports the outcome through a
 * BTDiscoverListener. startDiscover registers a broadcast receiver and turns the adapter on if
 * needed. startInternal then checks devices that are already bonded before it sets the local
 * adapter name and starts discovery. The receiver restarts discovery after each round, bonds with
 * a matching unbonded device using the stored PIN, answers that device's pairing request, and
 * reports success or failure from bond-state changes. The state field decides which broadcasts
 * act, and resetState sets it back to STATE_INITIALED and unregisters, so the same instance can
 * search again.
 */
package com.cyrevel.apollo.servicesdiscover.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cyrevel.apollo.servicesdiscover.com.ComData;
import com.cyrevel.apollo.utils.LogUtils;

import java.util.Set;

public class BTFinder {
    private static final String TAG = BTFinder.class.getSimpleName();
    /**
     * Only STATE_INITIALED lets startDiscover run. STATE_WAITING_ENABLE and
     * STATE_WAITING_DISCOVERY decide whether the receiver handles adapter power-on and found
     * devices.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_INITIALED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_WAITING_ENABLE = 3;
    private static final int STATE_WAITING_BOND = 4;
    private static final int STATE_WAITING_DISCOVERY = 5;
    private static final int STATE_TARGET_FOUND = 6;

    private Context context;
    private String targetName;
    private String localName;
    private String    autoPairPin;
    private int state = STATE_UNKNOWN;
    private BTDiscoverListener listener;
    /**
     * Makes repeated register or unregister calls do nothing, so the receiver is registered at
     * most once.
     */
    private boolean isBroadcastRegistered = false;
    /**
     * init the BTFinder,{@code targetName},{@code listener}.
     *
     * @param localName  Special a local device.
     * @param targetName Specify the target name to find.
     * @param listener   Callback instance of {@link BTDiscoverListener}.
     */
    public BTFinder(Context context, String localName,String targetName, String pin, BTDiscoverListener listener) {
        // A null context or listener, or a null or empty name or PIN, throws
        // IllegalArgumentException before any field is set.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be empty");
        }
        if (TextUtils.isEmpty(localName)) {
            throw new IllegalArgumentException("localName cannot be empty");
        }
        if (TextUtils.isEmpty(targetName)) {
            throw new IllegalArgumentException("targetName cannot be empty");
        }if (TextUtils.isEmpty(pin)) {
            throw new IllegalArgumentException("pin cannot be empty");
        }
        state = STATE_INITIALED;
        this.context = context;
        this.targetName = targetName;
        this.localName = localName;
        this.autoPairPin = pin;
        this.listener = listener;
        LogUtils.i(TAG, "BTFinder,localName="+localName+" ,targetName="+targetName);
    }

    /**
     * Start searching.
     */
    public void startDiscover() {
        // A second call during a search is ignored. After stopDiscover or a reported result the
        // state is STATE_INITIALED again, and a new search may start.
        if (state != STATE_INITIALED) {
            LogUtils.i(TAG, "startDiscover,state != STATE_INITIALED");
            return;
        }
        state = STATE_STARTED;
        LogUtils.i(TAG, "startDiscover"+",name="+localName+" ,targetName="+targetName);
        // Registering comes before enable() so the ACTION_STATE_CHANGED broadcast for STATE_ON is
        // not missed. That broadcast, together with STATE_WAITING_ENABLE, is what calls
        // startInternal when the adapter was off.
        register();
        state = STATE_WAITING_ENABLE;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            LogUtils.i(TAG, "startDiscover, adapter is enabled");
            startInternal();
        } else {
            LogUtils.d(TAG, "startDiscover,BT is not enabled, attempt to enable BT");
            adapter.enable();
        }
    }

    public void stopDiscover() {
        LogUtils.i(TAG, "stopDiscover");
        resetState();
    }

    /**
     * The listener is told first. The reset then unregisters the receiver, so later broadcasts
     * from this search are not handled.
     */
    private void returnSuccess(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null || listener == null) {
            return;
        }
        listener.onSuccess(bluetoothDevice);
        resetState();
    }

    private void resetState() {
        state = STATE_INITIALED;
        unregister();
        LogUtils.i(TAG, "resetState,state="+state);
    }

    private void startInternal() {
        LogUtils.i(TAG, "startInternal");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are checked first, and a name match is reported at once with no
        // discovery. For example, the target "Speaker" matches a bonded device named "SPEAKER". A
        // device with a null name never matches, because equalsIgnoreCase returns false for null.
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            if (targetName.equalsIgnoreCase(device.getName())) {
                LogUtils.i(TAG, "startInternal,have found devices:" + device.getName() + " ,address=" + device.getAddress());
                returnSuccess(device);
                return;
            }
            LogUtils.i(TAG, "startInternal in loop,devices:" + device.getName() + " ,address=" + device.getAddress());
        }
        if (!localName.equals(adapter.getName())) {
            adapter.setName(localName);
        }
        LogUtils.d(TAG, "No target exist");
        // Set before startDiscovery so the ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts
        // that follow are acted on.
        state = STATE_WAITING_DISCOVERY;
        adapter.startDiscovery();
    }

    private boolean isTarget(BluetoothDevice device) {
        return targetName.equalsIgnoreCase(device.getName());
    }

    private void register() {
        if (isBroadcastRegistered) {
            return;
        }
        LogUtils.d(TAG, "register broadcast");
        isBroadcastRegistered = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        context.registerReceiver(receiver, intentFilter);
    }

    private void unregister() {
        if (!isBroadcastRegistered) {
            return;
        }
        isBroadcastRegistered = false;
        LogUtils.d(TAG, "unregister broadcast" + ",targetName=" + targetName);
        context.unregisterReceiver(receiver);
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // This local holds the adapter's new power state, or -1 if the extra is absent. It
                // shadows the field, so the field is read here as BTFinder.this.state.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON && BTFinder.this.state == STATE_WAITING_ENABLE) {
                    LogUtils.i(TAG, "onReceive,ACTION_STATE_CHANGED" + ",state=" + state);
                    startInternal();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtils.i(TAG, "onReceive,ACTION_DISCOVERY_FINISHED");
                // Restarts discovery after each round while still waiting, so the search goes on
                // until the target is handled or stopDiscover is called. Once a bond is requested
                // the state is STATE_WAITING_BOND, and this loop stops.
                if (BTFinder.this.state == STATE_WAITING_DISCOVERY) {//持续查找
                    LogUtils.i(TAG, "onReceive,ACTION_DISCOVERY_FINISHED,startDiscovery ");
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogUtils.d(TAG, "onReceive ACTION_FOUND");
                // Found devices are ignored unless discovery is the current step. This also drops
                // later ACTION_FOUND broadcasts once bonding has been requested.
                if (BTFinder.this.state != STATE_WAITING_DISCOVERY) {
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtils.d(TAG, "onReceive,new device founded by discovery");
                if (isTarget(device)) {
                    LogUtils.d(TAG, "onReceive,is target devices:" + device.getName());
                    if (BTDiscoverHelper.isBonded(device)) {
                        //绑定过,则直接连接
                        LogUtils.d(TAG, "onReceive,requestBond,STATE_TARGET_FOUND");
                        // No local state exists in this branch, so this writes the field.
                        // returnSuccess then resets it to STATE_INITIALED.
                        state = STATE_TARGET_FOUND;
                        returnSuccess(device);
                        return;
                    }
                    //没有绑定,则auto pair
                    if (BTDiscoverHelper.requestCreateBond(device,autoPairPin)) {
                        // This state stops the discovery loop and found-device handling. The
                        // pairing request is answered in the ACTION_PAIRING_REQUEST branch.
                        state = STATE_WAITING_BOND;
                        LogUtils.d(TAG, "onReceive,requestBond,STATE_WAITING_BOND");
                        //由ACTION_BOND_STATE_CHANGED处理
                    } else {
                        LogUtils.d(TAG, "onReceive,requestBond,create failed");
                        listener.onFailed(device.getName(),"auto pair fail",ComData.CREATE_BOND_EXCEPTION);
                        resetState();
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                LogUtils.d(TAG, "onReceive ACTION_BOND_STATE_CHANGED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The value is -1 when the extra is missing, and -1 matches neither branch below.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                LogUtils.d(TAG, "onReceive ACTION_BOND_STATE_CHANGED : " + device.getName()+" "+BTDiscoverHelper.getDeviceStr(bondState));
                //非目标,不进行任何处理.
                if (isTarget(device) && bondState == BluetoothDevice.BOND_BONDED) {
                    LogUtils.d(TAG, "onReceive,ACTION_BOND_STATE_CHANGED :BOND_BONDED ,return success");
                    returnSuccess(device);
                }
                // Neither bond-state branch checks state, so a bond change for any device with the
                // target name is handled while the receiver is registered. BOND_NONE ends the
                // search with BOND_EXCEPTION and a reset, and BOND_BONDING changes nothing.
                if (isTarget(device) && bondState == BluetoothDevice.BOND_NONE) {
                    LogUtils.d(TAG, "onReceive,ACTION_BOND_STATE_CHANGED :BOND_NONE ,return fail");
                    listener.onFailed(device.getName(),"bond none",ComData.BOND_EXCEPTION);
                    resetState();
                }
            }else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                LogUtils.d(TAG, "onReceive ACTION_PAIRING_REQUEST");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtils.d(TAG, "onReceive device : " + device.getName());
                // Only the target's request is answered, with the stored PIN and a confirmation. A
                // failure only logs and leaves the state unchanged, so the outcome still comes
                // from the bond-state broadcasts.
                if (isTarget(device)) {
                    //如果没有收到BluetoothDevice.ACTION_PAIRING_REQUEST广播,则不会进入到这个广播接收里.
                    // AutoPair
                    if (BTDiscoverHelper.requestAutoPair(device,autoPairPin)) {
                        LogUtils.d(TAG, "onReceive AutoPair (true) ,device : " + device.getName());
                    } else {
                        //Auto pair失败,不是return fail.继续找
                        LogUtils.d(TAG, "onReceive AutoPair (false) ,device : " + device.getName());
                    }
                }
            }


        }
    };
}
