/*
 * Checks BTServerHelper, which renames the adapter, listens on an RFCOMM server socket and hands
 * each accepted link to the listener as a connection. The tests reach the helper's private mServer
 * and its mServerSocket by reflection, so renaming those fields breaks them. Covered are frame
 * exchange and the socket's closing on stop, restarting the listen loop when a failed accept is
 * followed by STATE_ON, and the assumed device address that decides whether pairing requests are
 * answered.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.Looper;

import com.cyrevel.apollo.communication.bluetooth.server.BTServer;
import com.cyrevel.apollo.communication.bluetooth.server.BTServerSocketDaemon;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTServerHelperTest extends BTTestBase {

    /**
     * Every test uses the same arguments: adapter name Gaea, the shared PIN and listener, a
     * service UUID string and StringParser for frames.
     */
    private BTServerHelper<StringParser> newHelper() {
        return new BTServerHelper<>(mContext, "Gaea", null, PIN, mListener,
            "19a9b455-99e2-4ec5-b8c2-329ea0441358", StringParser.class);
    }

    @Test
    public void serverHandsAConnectionThatReadsAndWritesFramesAndStopsListening() throws Exception {
        BTServerHelper<StringParser> helper = newHelper();
        helper.start();
        assertEquals("Gaea", mAdapter.getName());

        // The remote device connects to the listening RFCOMM socket.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(helper, "mServer"), "mServerSocket");
        // deviceConnected makes the waiting accept return a socket for the phone; the shadow of
        // that socket is the far end that exchangeFrames talks to.
        ShadowBluetoothSocket remote = shadowOf(shadowOf(server).deviceConnected(device("Phone", ADDR)));
        Connection<StringParser> connection = (Connection<StringParser>) next();
        assertTrue(connection instanceof BTServerSocketDaemon);
        assertEquals(ADDR, connection.getInfo().address);

        exchangeFrames(connection, remote);

        helper.stop();
        try {
            // After stop, accept with a 1 ms timeout has to throw instead of returning a socket.
            server.accept(1);
            fail("the server socket still listens");
        } catch (IOException expected) {
        }
    }

    /** Bluetooth going off leaves a socket whose accept fails: the server stops, and listens again once Bluetooth is on. */
    @Test
    public void serverListensAgainWhenBluetoothComesBackOn() throws Exception {
        BTServerHelper<StringParser> helper = newHelper();
        helper.start();
        BTServer<?> server = ReflectionHelpers.getField(helper, "mServer");
        BluetoothServerSocket socket = ReflectionHelpers.getField(server, "mServerSocket");
        socket.close();
        shadowOf(socket).deviceConnected(device("Phone", ADDR)); // wakes the waiting accept
        long deadline = System.currentTimeMillis() + 10000;
        // The listen thread leaves after the failed accept; isRunning is polled every 10 ms for up
        // to 10 s.
        while (server.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(server.isRunning());

        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The state broadcast is delivered on the main looper, so it is idled before checking that
        // the server runs again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.isRunning());
        helper.stop();
    }

    /** An assumed address set before start() leaves start() working; one set after it is followed. */
    @Test
    public void assumedAddressIsFollowedBeforeAndAfterStart() throws Exception {
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(device("Phone", ADDR)));
        BTServerHelper<StringParser> helper = newHelper();
        // Set before start, yet the server must still come up.
        helper.setAssumedDeviceAddress(ADDR);
        helper.start();
        BTServer<?> server = ReflectionHelpers.getField(helper, "mServer");
        assertTrue(server.isRunning());
        // The assumed device is bonded, so nobody is paired; an unbonded one makes the server pair.
        BluetoothDevice other = device("Other", "00:11:22:33:44:66");
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other, -1);
        assertNull(shadowOf(other).getPin());
        helper.setAssumedDeviceAddress("00:11:22:33:44:77");
        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, other, -1);
        assertArrayEquals(PIN.getBytes(), shadowOf(other).getPin());
        helper.stop();
    }
}
