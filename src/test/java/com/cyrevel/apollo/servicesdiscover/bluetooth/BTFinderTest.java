/*
 * Tests BTFinder, which takes the adapter name, the target device name and the PIN. The listener
 * records a success as the device and a failure as "name:code" in mEvents, and next() takes these
 * in turn. A target that is already bonded is reported at once. Otherwise, discovery starts and
 * the found, pairing-request and bond-state broadcasts drive pairing with the PIN.
 */
package com.cyrevel.apollo.servicesdiscover.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.cyrevel.apollo.communication.bluetooth.BTTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTFinderTest extends BTTestBase {

    private final BTDiscoverListener mFinderListener = new BTDiscoverListener() {
        @Override public void onSuccess(BluetoothDevice device) { mEvents.add(device); }
        @Override public void onFailed(String deviceName, String errorMessage, int errorCode) {
            mEvents.add(deviceName + ":" + errorCode);
        }
    };

    @Test
    public void bondedTargetIsReportedThroughOnSuccess() throws Exception {
        BluetoothDevice target = device("Gaea", ADDR);
        // An already bonded target is reported through onSuccess with no broadcasts at all.
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(target));
        new BTFinder(mContext, "Emoji", "Gaea", PIN, mFinderListener).startDiscover();
        assertSame(target, next());
    }

    @Test
    public void discoveredTargetPairsWithThePinAndFailsWith110OnBondNone() throws Exception {
        BluetoothDevice target = device("Gaea", ADDR);
        // Lets createBond succeed on the shadow device, so the finder can go on to the PIN and the
        // pairing steps.
        shadowOf(target).setCreatedBond(true);
        new BTFinder(mContext, "Emoji", "Gaea", PIN, mFinderListener).startDiscover();
        assertTrue(mAdapter.isDiscovering());
        // The first constructor argument becomes the adapter's name while discovery runs.
        assertEquals("Emoji", mAdapter.getName());

        broadcast(BluetoothDevice.ACTION_FOUND, target, -1);
        // Finding the target is enough for the finder to set the PIN on it.
        assertArrayEquals(PIN.getBytes(), shadowOf(target).getPin());
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, target, -1);
        assertEquals(Boolean.TRUE, shadowOf(target).getPairingConfirmation());
        // Confirming the pairing reports nothing; only the bond-state change does.
        assertTrue(mEvents.isEmpty());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, target, BluetoothDevice.BOND_NONE);
        assertEquals("Gaea:110", next());
    }

    @Test
    public void emptyArgumentsThrow() {
        // Each case empties one argument in turn: the adapter name, the target name, then the PIN.
        String[][] cases = {{"", "Gaea", PIN}, {"Emoji", "", PIN}, {"Emoji", "Gaea", ""}};
        for (String[] c : cases) {
            try {
                new BTFinder(mContext, c[0], c[1], c[2], mFinderListener);
                fail("accepted " + String.join(",", c));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
