/*
 * Checks BTClientHelper, which finds a Bluetooth device by name and hands a connection to the
 * listener, under Robolectric's Bluetooth shadows. When the target is already bonded the
 * connection comes at once and frames travel both ways. Otherwise the helper renames the adapter,
 * starts discovery, stops it when the named device is found, sets the PIN if one was given, and
 * hands over a connection only after the bond-state broadcast reports bonded.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.cyrevel.apollo.communication.bluetooth.client.BTClientDaemon;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;
import com.cyrevel.apollo.utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTClientHelperTest extends BTTestBase {

    @Test
    public void bondedTargetGivesAConnectionThatReadsAndWritesFrames() throws Exception {
        BluetoothDevice target = device("Gaea", ADDR);
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(target));
        // As the asserts below show, Emoji becomes the adapter's name and Gaea is the name of the
        // device being looked for.
        new BTClientHelper(mContext, mListener, "Emoji", "Gaea", PIN).start();
        Connection<StringParser> connection = (Connection<StringParser>) next();
        assertTrue(connection instanceof BTClientDaemon);
        // The tag joins the device name and address as name[address].
        assertEquals("Gaea[" + ADDR + "]", connection.getInfo().tag);

        // The shadow hands every createRfcommSocketToServiceRecord the same socket.
        ShadowBluetoothSocket remote = shadowOf(target.createRfcommSocketToServiceRecord(
            UUID.fromString(Config.getBTBridgeUUID())));
        exchangeFrames(connection, remote);
    }

    @Test
    public void unbondedTargetIsDiscoveredBondedWithThePinAndHandedOver() throws Exception {
        BluetoothDevice target = device("Gaea", ADDR);
        // Makes the shadow report success for the helper's createBond call.
        shadowOf(target).setCreatedBond(true);
        BTClientHelper helper = new BTClientHelper(mContext, mListener, "Emoji", "Gaea", PIN);
        helper.start();
        assertTrue(mAdapter.isDiscovering());
        assertEquals("Emoji", mAdapter.getName());

        // A device with another name leaves discovery running.
        broadcast(BluetoothDevice.ACTION_FOUND, device("Other", "00:11:22:33:44:66"), -1);
        assertTrue(mAdapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, target, -1);
        assertFalse(mAdapter.isDiscovering());
        assertArrayEquals(PIN.getBytes(), shadowOf(target).getPin());
        // Nothing is handed to the listener until the bond completes.
        assertTrue(mEvents.isEmpty());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target, BluetoothDevice.BOND_BONDED);
        assertEquals(ADDR, ((Connection) next()).getInfo().address);
        helper.stop();
    }

    @Test
    public void withoutAPinTheTargetIsStillAskedToBond() throws Exception {
        BluetoothDevice target = device("Gaea", ADDR);
        shadowOf(target).setCreatedBond(true);
        BTClientHelper helper = new BTClientHelper(mContext, mListener, "Emoji", "Gaea", null);
        helper.start();
        broadcast(BluetoothDevice.ACTION_FOUND, target, -1);
        // With a null PIN none is set, yet the found target is still bonded and then connected.
        assertNull(shadowOf(target).getPin());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target, BluetoothDevice.BOND_BONDED);
        assertEquals(ADDR, ((Connection) next()).getInfo().address);
        helper.stop();
    }
}
