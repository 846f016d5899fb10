/*
 * Checks how both Bluetooth helpers answer a pairing-request broadcast, where answering means
 * setting the PIN and confirming the pairing. The client helper answers only for the device it
 * found under the target name, while the server helper answers for any device. assertPaired reads
 * both results from the device's shadow.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTHelperTest extends BTTestBase {

    private void assertPaired(BluetoothDevice device) {
        assertArrayEquals(PIN.getBytes(), shadowOf(device).getPin());
        assertEquals(Boolean.TRUE, shadowOf(device).getPairingConfirmation());
    }

    @Test
    public void pairingRequestSetsThePinAndConfirms() throws Exception {
        // The client pairs only with the target that it found and asked to bond, not with another
        // device that bears the target's name.
        BTClientHelper client = new BTClientHelper(mContext, mListener, "Emoji", "Gaea", PIN);
        client.start();
        BluetoothDevice other = device("Gaea", "00:11:22:33:44:66");
        // Neither a request before anything is found nor one from the same-named device after the
        // real target is found gets answered, as the null PIN below shows.
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other, -1);
        BluetoothDevice target = device("Gaea", ADDR);
        broadcast(BluetoothDevice.ACTION_FOUND, target, -1);
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other, -1);
        assertNull(shadowOf(other).getPin());
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, target, -1);
        assertPaired(target);
        client.stop();

        // The discoverable server pairs with any device that asks.
        BTServerHelper<StringParser> server = new BTServerHelper<>(mContext, "Gaea", null, PIN, mListener,
            "19a9b455-99e2-4ec5-b8c2-329ea0441358", StringParser.class);
        server.start();
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other, -1);
        // The device the client ignored above is paired by the server.
        assertPaired(other);
        server.stop();
    }
}
