package com.cyrevel.apollo.communication.bluetooth;

import android.bluetooth.BluetoothServerSocket;

import com.cyrevel.apollo.communication.bluetooth.server.BTServerSocketDaemon;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTServerHelperTest extends BTTestBase {

    @Test
    public void serverHandsAConnectionThatReadsAndWritesFramesAndStopsListening() throws Exception {
        BTServerHelper<StringParser> helper = new BTServerHelper<>(mContext, "Gaea", null, PIN, mListener,
            "19a9b455-99e2-4ec5-b8c2-329ea0441358", StringParser.class);
        helper.start();
        assertEquals("Gaea", mAdapter.getName());

        // The remote device connects to the listening RFCOMM socket.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(helper, "mServer"), "mServerSocket");
        ShadowBluetoothSocket remote = shadowOf(shadowOf(server).deviceConnected(device("Phone", ADDR)));
        Connection<StringParser> connection = (Connection<StringParser>) next();
        assertTrue(connection instanceof BTServerSocketDaemon);
        assertEquals(ADDR, connection.getInfo().address);

        exchangeFrames(connection, remote);

        helper.stop();
        try {
            server.accept(1);
            fail("the server socket still listens");
        } catch (IOException expected) {
        }
    }
}
