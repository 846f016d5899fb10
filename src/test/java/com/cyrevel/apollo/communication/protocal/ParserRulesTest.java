/*
 * Pins down the rules of DefaultFrame and MessageParser with handmade bytes and round trips, and
 * checks that a SimpleTagServer keeps reading a client after a frame it cannot parse. written()
 * and read() wrap DefaultFrame over in-memory streams: written returns the whole frame for a
 * zero-filled payload of the given length, and read turns int values into bytes and reads one
 * frame from them.
 */
package com.cyrevel.apollo.communication.protocal;

import com.cyrevel.apollo.business.communication.SimpleTagServer;
import com.cyrevel.apollo.business.communication.protocal.Message;
import com.cyrevel.apollo.business.communication.protocal.MessageType;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.exception.CloseException;
import com.cyrevel.apollo.communication.protocal.parser.data.MessageParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.DefaultFrame;
import com.cyrevel.apollo.servicesdiscover.mdns.server.NsdServerManager;
import com.cyrevel.apollo.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

    private static byte[] written(int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DefaultFrame().write(out, new byte[length]);
        return out.toByteArray();
    }

    private static byte[] read(int... frame) throws Exception {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The cast keeps the low eight bits, so 0x81 or 0xFF become the same signed bytes a
            // peer would send.
            bytes[i] = (byte) frame[i];
        }
        return new DefaultFrame().read(new ByteArrayInputStream(bytes));
    }

    @Test
    public void defaultFrameLengthForms() throws Exception {
        // 125 still fits the second byte: the head 0x81, one length byte and 125 payload bytes
        // make 127 in all.
        byte[] shortFrame = written(125);
        assertEquals(127, shortFrame.length);
        assertArrayEquals(new byte[] {(byte) 0x81, 125}, Arrays.copyOf(shortFrame, 2));

        // 300 needs the 126 marker plus two big-endian length bytes, 0x012C = 300, so the frame is
        // 2 + 2 + 300 = 304 bytes.
        byte[] longFrame = written(300);
        assertEquals(304, longFrame.length);
        assertArrayEquals(new byte[] {(byte) 0x81, 126, 0x01, 0x2C}, Arrays.copyOf(longFrame, 4));
        assertEquals(300, new DefaultFrame().read(new ByteArrayInputStream(longFrame)).length);

        // The mask bit of the length byte is dropped.
        assertArrayEquals(new byte[] {7}, read(0x81, 0x81, 7));
        // Past 65535 the length is 127 and eight bytes, read back whole.
        byte[] hugeFrame = written(70000);
        // 70000 = 0x011170, which sits in the last bytes of the eight after the 127 marker.
        assertArrayEquals(new byte[] {(byte) 0x81, 127, 0, 0, 0, 0, 0, 1, 0x11, 0x70}, Arrays.copyOf(hugeFrame, 10));
        assertEquals(70000, new DefaultFrame().read(new ByteArrayInputStream(hugeFrame)).length);
    }

    @Test
    public void defaultFrameCloseAndHeaderRules() throws Exception {
        try {
            // Head 0x88 makes read throw CloseException instead of returning.
            read(0x88, 0);
            fail("a close frame ends the link");
        } catch (CloseException expected) {
        }
        // 0x01 has the top bit clear, and 0x82 differs from 0x81 in the low bits; both frames are
        // read but give null.
        assertNull("not FIN", read(0x01, 1, 7));
        assertNull("not a byte frame", read(0x82, 1, 7));
        // A ping is read past whole, so the frame after it reads as it should.
        DefaultFrame frame = new DefaultFrame();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte) 0x89, 1, 7, (byte) 0x81, 1, 9});
        // The same DefaultFrame and stream are reused, so this null must leave the stream right at
        // the next frame.
        assertNull(frame.read(in));
        assertArrayEquals(new byte[] {9}, frame.read(in));
        // A head of no named kind, such as a probe's 0xFF arriving in line, is one byte only.
        in = new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0x81, 1, 9});
        assertNull(frame.read(in));
        assertArrayEquals(new byte[] {9}, frame.read(in));
        try {
            // Eight 0xFF length bytes give a length that no int can hold, so read throws
            // IOException.
            read(0x81, 127, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
            fail("a length past an int's range is no frame");
        } catch (IOException expected) {
        }
        // A head byte with no length byte after it gives null, not an exception.
        assertNull("no payload header", read(0x81));
    }

    @Test
    public void messageParserGivesNullForMalformedText() throws Exception {
        // Plain text and a message text with no closing brace both make get() return null instead
        // of throwing.
        assertNull(new MessageParser("not a message".getBytes("UTF-8")).get());
        assertNull(new MessageParser("{\"type\":\"NO_SUCH_TYPE\"".getBytes("UTF-8")).get());

        Message message = Message.newBuilder().setType(MessageType.REGISTER).setHandler("h").setBody("b").build();
        // Round trip: a built message turned to bytes and parsed back keeps its type, handler and
        // body.
        Message back = new MessageParser(new MessageParser(message).getBytes()).get();
        assertEquals(MessageType.REGISTER, back.getType());
        assertEquals("h", back.getHandler());
        assertEquals("b", back.getBody());
    }

    @Test
    public void aTagServerDropsAnUnparsableFrameAndGoesOnReadingThatClient() throws Exception {
        final BlockingQueue<String> registered = new LinkedBlockingQueue<>();
        // The same port is used by the server and by the client socket below.
        int port = Utils.getServerSocketPort();
        SimpleTagServer server = new SimpleTagServer("parser-rules", port, new SimpleTagServer.RemoteConnectionListener() {
            @Override public void onTagRegistered(ConnectionInfo info) { registered.add(info.tag); }
            @Override public void onTagUnregistered(ConnectionInfo info) { }
            @Override public void onConnectionEstablished(ConnectionInfo info) { }
            @Override public void onConnectionLost(ConnectionInfo info, int code) { }
        }, new NsdServerManager(RuntimeEnvironment.getApplication()));

        try (Socket peer = new Socket("127.0.0.1", port)) {
            // This frame's payload is not a message; the server must drop it and keep reading the
            // same socket.
            new DefaultFrame().write(peer.getOutputStream(), "status?".getBytes("UTF-8"));
            Message register = Message.newBuilder().setType(MessageType.REGISTER).setHandler("north-door").build();
            new DefaultFrame().write(peer.getOutputStream(), new MessageParser(register).getBytes());
            // The tag reported is the REGISTER message's handler, and its arrival within 10 s
            // shows that the bad frame before it did not end the read.
            assertEquals("north-door", registered.poll(10, TimeUnit.SECONDS));
        } finally {
            // Runs in finally, so a failed assertion still stops the server and frees the port.
            server.suspend();
        }
    }
}
