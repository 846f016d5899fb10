/*
 * Runs real TCP links on the loopback address between a SocketServer and a client from
 * ConnectionFactory. Each side has its own Recorder, and the tests check messages in both
 * directions, which side hears which disconnect code, and how DefaultFrame, IPCFrame and RawFrame
 * carry data. link() does the shared setup: start a server, open the client, take and open the
 * accepted connection, wait for the client's connected event, then stop the server, leaving a pair
 * of live connections.
 */
package com.cyrevel.apollo.communication.socket;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionFactory;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.common.ServerEventListener;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.data.RawParser;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.DefaultFrame;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.IPCFrame;
import com.cyrevel.apollo.communication.protocal.parser.frame.RawFrame;
import com.cyrevel.apollo.communication.socket.server.SocketServer;
import com.cyrevel.apollo.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocketLinkTest {

    /** Records a connection's events, on the thread that raises them. */
    static class Recorder<T extends DataParser> implements ConnectionCallback<T> {
        /**
         * Events are strings such as "connected" or "disconnected " plus the code, so tests build
         * the expected text from the Connection constants the same way.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<T> messages = new LinkedBlockingQueue<>();

        @Override public void onConnected(ConnectionInfo info) { events.add("connected"); }
        @Override public void onDisconnected(ConnectionInfo info, int code) { events.add("disconnected " + code); }
        @Override public void onRawMessage(byte[] data) { }
        @Override public void onMessage(ConnectionInfo info, T message) { messages.add(message); }

        /**
         * poll returns null when the wait runs out, so a missing event shows as a failed
         * comparison with null rather than a hang.
         */
        String nextEvent() throws InterruptedException { return events.poll(15, TimeUnit.SECONDS); }
        T nextMessage() throws InterruptedException { return messages.poll(10, TimeUnit.SECONDS); }
    }

    /** Starts a server on a free port that queues what it accepts. */
    private static <T extends DataParser> SocketServer<T> listen(int port, Class<T> parser, FrameParser frame,
            final BlockingQueue<Connection> accepted) {
        // start() must return true, or the test fails here before any connection is tried.
        SocketServer<T> server = new SocketServer<>(port, new ServerEventListener() {
            @Override public void onNewConnection(Connection connection) { accepted.add(connection); }
        }, parser, frame);
        assertTrue(server.start());
        return server;
    }

    private static <T extends DataParser> Connection<T>[] link(Class<T> parser, FrameParser serverFrame,
            FrameParser clientFrame, Recorder<T> serverSide, Recorder<T> clientSide) throws Exception {
        final BlockingQueue<Connection> accepted = new LinkedBlockingQueue<>();
        int port = Utils.getServerSocketPort();
        SocketServer<T> server = listen(port, parser, serverFrame, accepted);

        Connection<T> client = ConnectionFactory.newSocket("127.0.0.1", port, "link", parser, clientFrame);
        // The callback goes on before open(), so the client's connected event is not missed.
        client.registerDirectCallback(clientSide);
        client.open();
        // The server's connection comes through the listener's queue and is opened only after its
        // Recorder is attached.
        @SuppressWarnings("unchecked")
        Connection<T> serverConn = accepted.poll(10, TimeUnit.SECONDS);
        serverConn.registerDirectCallback(serverSide);
        serverConn.open();
        // Waiting for connected makes sure the client is up before the server stops listening.
        assertEquals("connected", clientSide.nextEvent());
        // Stopping the server does not end the connection it accepted, since the tests go on using
        // that connection.
        server.stop();
        @SuppressWarnings("unchecked")
        Connection<T>[] pair = new Connection[] {serverConn, client};
        return pair;
    }

    @Test
    public void framedStringsGoBothWaysAndTheServerCloseReachesTheClient() throws Exception {
        Recorder<StringParser> serverSide = new Recorder<>();
        Recorder<StringParser> clientSide = new Recorder<>();
        Connection<StringParser>[] pair = link(StringParser.class, new DefaultFrame(), new DefaultFrame(),
                serverSide, clientSide);
        // Thirty parts: ten of 10 characters and twenty of 11, 320 in all, so DefaultFrame writes
        // this text with the two-byte length form.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            longText.append("message ").append(i).append(' ');
        }

        // send() returns 0 when the frame is written.
        assertEquals(0, pair[1].send(new StringParser("hello server")));
        assertEquals("hello server", serverSide.nextMessage().get());
        pair[1].send(new StringParser(longText.toString()));
        assertEquals(longText.toString(), serverSide.nextMessage().get());
        pair[0].send(new StringParser("hello client"));
        assertEquals("hello client", clientSide.nextMessage().get());

        // The closing side hears its own close once; the other side hears the loss.
        pair[0].close();
        assertEquals("disconnected " + Connection.DISCONNECT_CLOSE, serverSide.nextEvent());
        assertEquals("disconnected " + Connection.DISCONNECT_REMOTE_LOST, clientSide.nextEvent());
        // The closing side must not get a second disconnect within 500 ms.
        assertNull(serverSide.events.poll(500, TimeUnit.MILLISECONDS));
    }

    /** The server side's close must not leak its end-of-stream probes into the client's stream as data. */
    @Test
    public void aServerCloseOnAnUnframedLinkReachesTheClientWithoutStrayBytes() throws Exception {
        // A hundred rounds, each with a fresh pair, give a timing-dependent stray byte many
        // chances to show.
        for (int round = 0; round < 100; round++) {
            Recorder<StringParser> serverSide = new Recorder<>();
            Recorder<StringParser> clientSide = new Recorder<>();
            Connection<StringParser>[] pair = link(StringParser.class, new IPCFrame(), new IPCFrame(),
                    serverSide, clientSide);
            pair[0].send(new StringParser("status: idle"));
            assertEquals("status: idle", clientSide.nextMessage().get());

            pair[0].close();
            assertEquals("disconnected " + Connection.DISCONNECT_CLOSE, serverSide.nextEvent());
            assertEquals("disconnected " + Connection.DISCONNECT_REMOTE_LOST, clientSide.nextEvent());
            // After the disconnect, no further message may be queued on the client; the round
            // number in the message tells which round failed.
            assertNull("round " + round, clientSide.messages.poll());
        }
    }

    @Test
    public void aResetPeerIsReportedLost() throws Exception {
        BlockingQueue<Connection> accepted = new LinkedBlockingQueue<>();
        int port = Utils.getServerSocketPort();
        SocketServer<StringParser> server = listen(port, StringParser.class, new DefaultFrame(), accepted);
        Socket peer = new Socket("127.0.0.1", port);
        @SuppressWarnings("unchecked")
        Connection<StringParser> connection = accepted.poll(10, TimeUnit.SECONDS);
        Recorder<StringParser> serverSide = new Recorder<>();
        connection.registerDirectCallback(serverSide);
        connection.open();
        // Linger on with a 0 s timeout makes close() reset the TCP connection instead of ending it
        // normally, and the server must report a lost remote.
        peer.setSoLinger(true, 0);
        peer.close();
        assertEquals("disconnected " + Connection.DISCONNECT_REMOTE_LOST, serverSide.nextEvent());
        server.stop();
    }

    /** A close made while the client still connects leaves no socket open at the server. */
    @Test
    public void aCloseWhileConnectingLeavesNoSocketOpen() throws Exception {
        BlockingQueue<Connection> accepted = new LinkedBlockingQueue<>();
        int port = Utils.getServerSocketPort();
        SocketServer<StringParser> server = listen(port, StringParser.class, new DefaultFrame(), accepted);
        Connection<StringParser> client = ConnectionFactory.newSocket("127.0.0.1", port, "link",
                StringParser.class, new DefaultFrame());
        // open() and then close() at once, while the connect may still be under way.
        client.open();
        client.close();
        @SuppressWarnings("unchecked")
        Connection<StringParser> connection = accepted.poll(2, TimeUnit.SECONDS);
        if (connection != null) {
            Recorder<StringParser> serverSide = new Recorder<>();
            connection.registerDirectCallback(serverSide);
            connection.open();
            // If the server did accept, its side must see the client gone.
            assertEquals("disconnected " + Connection.DISCONNECT_REMOTE_LOST, serverSide.nextEvent());
        }
        assertFalse(client.isAlive());
        server.stop();
    }

    @Test
    public void rawFrameCarriesBytesUnchanged() throws Exception {
        Recorder<RawParser> serverSide = new Recorder<>();
        Recorder<RawParser> clientSide = new Recorder<>();
        Connection<RawParser>[] pair = link(RawParser.class, new RawFrame(), new RawFrame(), serverSide, clientSide);
        // The bytes include 0x81 and 0xFF, which DefaultFrame treats specially, and RawFrame must
        // pass them unchanged.
        byte[] bytes = {0x00, (byte) 0x81, 0x7F, (byte) 0xFF};

        pair[1].send(new RawParser(bytes));
        assertArrayEquals(bytes, serverSide.nextMessage().get());
        pair[1].close();
        // The client closed itself, so it hears DISCONNECT_CLOSE; the server side is closed
        // afterwards so that no socket stays open.
        assertEquals("disconnected " + Connection.DISCONNECT_CLOSE, clientSide.nextEvent());
        pair[0].close();
    }
}
