/*
 * Checks a Bluetooth connection from ConnectionFactory against a remote socket played by
 * Robolectric's ShadowBluetoothSocket. Bytes written to the shadow's input feeder come out through
 * the callback queue of BTTestBase, and what send() writes is read from the shadow's output sink.
 * With RawParser the bytes pass unframed. With StringParser each frame is a 0 byte, a one-byte
 * payload length, the payload and 0xFF, as the byte arrays here assert.
 */
package com.cyrevel.apollo.communication.bluetooth;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionFactory;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.data.RawParser;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;
import com.cyrevel.apollo.utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BTSocketWrapperTest extends BTTestBase {

    /**
     * Returns the shadow of an RFCOMM socket made for the bridge UUID, which the tests then feed
     * and read as the connection's remote end. It registers the queueing callback before open(),
     * so a message that arrives right after opening is not missed.
     */
    private <T extends DataParser> ShadowBluetoothSocket open(Connection<T> connection) throws Exception {
        ShadowBluetoothSocket remote = shadowOf(device("Gaea", ADDR).createRfcommSocketToServiceRecord(
            UUID.fromString(Config.getBTBridgeUUID())));
        connection.registerDirectCallback(mCallback);
        connection.open();
        return remote;
    }

    @Test
    public void rawParserReadsAndWritesUnframedBytes() throws Exception {
        Connection<RawParser> connection = ConnectionFactory.newBTSocket(device("Gaea", ADDR),
            Config.getBTBridgeUUID(), RawParser.class);
        ShadowBluetoothSocket remote = open(connection);
        remote.getInputStreamFeeder().write(new byte[] {1, 2, 3});
        // RawParser hands the three bytes over as they were sent, with no length or end byte
        // added; next() waits up to 10 s for them.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) next());
        connection.send(new RawParser(new byte[] {4, 5}));
        assertArrayEquals(new byte[] {4, 5}, take(remote.getOutputStreamSink(), 2));
        connection.close();
    }

    /** The bad frame's last byte is read as its end; reading goes on with the next frame. */
    @Test
    public void frameWithoutItsEndGivesNoMessage() throws Exception {
        Connection<StringParser> connection = ConnectionFactory.newBTSocket(device("Gaea", ADDR),
            Config.getBTBridgeUUID(), StringParser.class);
        ShadowBluetoothSocket remote = open(connection);
        // The byte after the two-byte payload is 'X' rather than 0xFF, so no "hi" message may be
        // queued for this frame.
        remote.getInputStreamFeeder().write(new byte[] {0, 2, 'h', 'i', 'X'});
        remote.getInputStreamFeeder().write(new byte[] {0, 2, 'o', 'k', (byte) 0xFF});
        assertEquals("ok", next());
        // Only "ok" arrived, so the bad frame produced neither a message nor raw data.
        assertTrue(mEvents.isEmpty());
        connection.close();
    }

    /** A frame that comes in parts is read whole; a payload too long for the one-byte length is not sent. */
    @Test
    public void framesInPartsAreReadWholeAndTooLongOnesAreNotSent() throws Exception {
        Connection<StringParser> connection = ConnectionFactory.newBTSocket(device("Gaea", ADDR),
            Config.getBTBridgeUUID(), StringParser.class);
        ShadowBluetoothSocket remote = open(connection);
        remote.getInputStreamFeeder().write(new byte[] {0, 2, 'h', 'i', (byte) 0xFF});
        assertEquals("hi", next());
        // The length says 5 but only two payload bytes come now; the flush and the 300 ms pause
        // let the reader see the partial frame before the rest arrives.
        remote.getInputStreamFeeder().write(new byte[] {0, 5, 'h', 'e'});
        remote.getInputStreamFeeder().flush();
        Thread.sleep(300);
        remote.getInputStreamFeeder().write(new byte[] {'l', 'l', 'o', (byte) 0xFF});
        remote.getInputStreamFeeder().flush();
        assertEquals("hello", next());

        // 300 characters do not fit a one-byte length, which tops out at 255, so this send writes
        // nothing and the next frame on the sink is "ok".
        connection.send(new StringParser(new String(new char[300]).replace('\0', 'x')));
        connection.send(new StringParser("ok"));
        assertArrayEquals(new byte[] {0, 2, 'o', 'k', (byte) 0xFF}, take(remote.getOutputStreamSink(), 5));
        connection.close();
    }
}
