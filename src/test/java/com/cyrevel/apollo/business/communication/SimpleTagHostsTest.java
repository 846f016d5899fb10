/*
 * Exercises a tag-based server and client over real loopback sockets under Robolectric, with the
 * shadow NsdManager standing in for the network so the test itself drives service discovery and
 * resolution. Events collects both hosts' listener callbacks as short strings and await polls them
 * against a 10 s deadline, while Inbox queues whatever a business handler receives or fails on.
 * connect builds a client, asks for NAME, feeds discovery through findServer and returns only once
 * the server reports the tag as registered, so a server must already listen on the port before
 * connect is called. Each test ends by suspending the hosts it started.
 */
package com.cyrevel.apollo.business.communication;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.cyrevel.apollo.business.communication.protocal.Response;
import com.cyrevel.apollo.business.communication.vo.playlist.MissionChain;
import com.cyrevel.apollo.business.communication.vo.playlist.MissionModel;
import com.cyrevel.apollo.business.communication.vo.playlist.PlayList;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.servicesdiscover.com.ComData;
import com.cyrevel.apollo.servicesdiscover.mdns.client.NsdClientManager;
import com.cyrevel.apollo.servicesdiscover.mdns.server.NsdServerManager;
import com.cyrevel.apollo.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimpleTagHostsTest {

    /**
     * Service name used by both hosts; findServer only ever reports this name, so a client's
     * requestConnection must ask for it.
     */
    private static final String NAME = "apollo-tags";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The shadow records registration, discovery and resolve listeners, so the tests can read what
     * was announced and call those listeners by hand.
     */
    private final ShadowNsdManager mNsd = shadowOf((NsdManager) mContext.getSystemService(Context.NSD_SERVICE));

    /** Hears both hosts' listeners and keeps what they heard as short strings. */
    static class Events implements SimpleTagServer.RemoteConnectionListener, SimpleTagClient.RemoteConnectionListener {
        /**
         * Copy-on-write, so the hosts' threads can append while the test thread scans it in await
         * without any locking.
         */
        final List<String> mSeen = new CopyOnWriteArrayList<>();

        /**
         * Only the tag of a registration is kept, so await("registered:pad") matches whatever else
         * ConnectionInfo holds; established and lost carry no tag, so with several clients they
         * only show that at least one such event happened.
         */
        public void onTagRegistered(ConnectionInfo info) { mSeen.add("registered:" + info.tag); }
        public void onTagUnregistered(ConnectionInfo info) { mSeen.add("unregistered:" + info.tag); }
        public void onConnectionEstablished(ConnectionInfo info) { mSeen.add("established"); }
        public void onConnectionLost(ConnectionInfo info, int code) { mSeen.add("lost"); }
        public void onDiscoverServiceFailed(String tag, int code) { mSeen.add("failed:" + code); }

        /**
         * Polls every 20 ms and fails after 10 s, printing everything seen so far; because the
         * list is never cleared, an event that already happened returns at once.
         */
        void await(String event) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (!mSeen.contains(event)) {
                if (System.currentTimeMillis() > deadline) fail("no " + event + " in " + mSeen);
                Thread.sleep(20);
            }
        }
    }

    /**
     * Business handler that turns each decoded message, or each error, into a queue entry;
     * onSuccess gives back a null response.
     */
    static class Inbox<T> extends BusinessHandler<T, Void> {
        /**
         * Holds both messages and Throwables, so a failure shows up as a non-null entry that a
         * cast such as (PlayList) then rejects.
         */
        final BlockingQueue<Object> mGot = new LinkedBlockingQueue<>();
        Inbox(String type) { super(type); }
        protected Response<Void> onSuccess(T message) { mGot.add(message); return null; }
        protected void onError(T message, Throwable e) { mGot.add(e); }
    }

    /**
     * Carries only the name and ComData.SERVICE_TYPE, with no host or port; it serves both as the
     * lookup key for the shadow's listeners and as the base for the found and resolved services.
     */
    private NsdServiceInfo info(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(ComData.SERVICE_TYPE);
        return info;
    }

    /** Plays the network: the discovery finds NAME, and the resolve answers with 127.0.0.1 and port. */
    private void findServer(int port) throws Exception {
        NsdServiceInfo found = info(NAME);
        // Every discovery listener registered for the type hears the find, so each client that has
        // started discovery sees the service.
        for (NsdManager.DiscoveryListener l : mNsd.getDiscoveryListeners(ComData.SERVICE_TYPE)) {
            l.onServiceFound(found);
        }
        NsdServiceInfo resolved = info(NAME);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        List<NsdManager.ResolveListener> resolves = mNsd.getResolveListeners(found);
        // Only the newest resolve listener is answered, so after a second client calls connect the
        // resolve goes to that client and earlier listeners are not called again.
        resolves.get(resolves.size() - 1).onServiceResolved(resolved);
    }

    private SimpleTagClient connect(String tag, Events events, int port, Events serverEvents) throws Exception {
        SimpleTagClient client = new SimpleTagClient(tag, events, new NsdClientManager(mContext));
        client.requestConnection(NAME);
        findServer(port);
        serverEvents.await("registered:" + tag);
        return client;
    }

    /** The listening socket closes once the accept thread has left accept(). */
    private void awaitRefused(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // A successful connect means the port still accepts; the socket is closed at once
                // and the loop retries every 50 ms until ConnectException returns or the 10 s
                // deadline fails the test.
                new Socket("127.0.0.1", port).close();
            } catch (ConnectException refused) {
                return;
            }
            assertTrue("still listening", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void serverAnnouncesItsNameAndSuspendUnregistersAndStopsListening() throws Exception {
        int port = Utils.getServerSocketPort();
        Events events = new Events();
        SimpleTagServer server = new SimpleTagServer(NAME, port, events, new NsdServerManager(mContext));
        // The machine's address goes into the announcement; without one nothing is registered.
        NsdManager.RegistrationListener registration = mNsd.getRegistrationListener(info(NAME));
        if (ComData.INVALID_IP.equals(Utils.GetIpAddress())) {
            assertNull(registration);
        } else {
            assertEquals(port, mNsd.getRegisteredServiceInfo(registration).getPort());
        }

        // A plain loopback socket, not a SimpleTagClient, is enough for the server to report
        // established.
        Socket socket = new Socket("127.0.0.1", port);
        events.await("established");
        // suspend is checked for three effects below: the NSD registration is withdrawn, the
        // accepted connection is closed (read gives -1, end of stream), and the listening socket
        // stops accepting.
        server.suspend();

        assertNull(mNsd.getRegistrationListener(info(NAME)));
        // Bounds the read at 10 s, so a server that keeps the connection open fails the test
        // instead of hanging it.
        socket.setSoTimeout(10000);
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
        awaitRefused(port);
    }

    @Test
    public void clientFindsTheServerByNameAndRegistersItsTag() throws Exception {
        int port = Utils.getServerSocketPort();
        Events serverEvents = new Events();
        Events clientEvents = new Events();
        SimpleTagServer server = new SimpleTagServer(NAME, port, serverEvents, new NsdServerManager(mContext));

        SimpleTagClient client = connect("pad", clientEvents, port, serverEvents);

        serverEvents.await("established");
        clientEvents.await("established");
        // isAlive is keyed by the server name the client asked for, NAME, not by the client's own
        // tag.
        assertTrue(client.isAlive(NAME));
        client.suspend();
        server.suspend();
    }

    @Test
    public void messagesReachTheirHandlersAndTheClientReconnectsAfterTheServerIsLost() throws Exception {
        int port = Utils.getServerSocketPort();
        Events serverEvents = new Events();
        SimpleTagServer server = new SimpleTagServer(NAME, port, serverEvents, new NsdServerManager(mContext));
        // Server-side handler for type "playlist"; whatever a client sends with that type lands in
        // playLists.mGot.
        Inbox<PlayList> playLists = new Inbox<PlayList>("playlist") { };
        server.registerBusinessHandler(playLists);
        Events padEvents = new Events();
        SimpleTagClient pad = connect("pad", padEvents, port, serverEvents);
        // Second client on the same server; its resolve is answered because findServer picks the
        // newest resolve listener.
        SimpleTagClient tv = connect("tv", new Events(), port, serverEvents);
        // Both clients register a handler for the same type "note", so the routing check below can
        // show that sendByTag reaches only the tv.
        Inbox<String> padNotes = new Inbox<String>("note") { };
        Inbox<String> tvNotes = new Inbox<String>("note") { };
        pad.registerBusinessHandler(padNotes);
        tv.registerBusinessHandler(tvNotes);

        // A playlist with a nested chain whose second model is left empty, to check that nested
        // objects, arrays and an untouched model all survive encoding and decoding.
        MissionModel dance = new MissionModel();
        dance.setType(MissionModel.TYPE_DANCE_MISSION);
        dance.setId(7L);
        dance.setName("wave");
        MissionChain chain = new MissionChain();
        chain.setRepeatCount(2);
        chain.setMissionModels(new MissionModel[]{dance, new MissionModel()});
        PlayList sent = new PlayList();
        sent.setId(3);
        sent.setDescription("morning");
        sent.setRecycling(true);
        sent.setMissionChainList(Arrays.asList(chain));
        // The client's send is expected to return 1 for this single message to its one server.
        assertEquals(1, pad.send("playlist", sent));
        // Waits up to 10 s; a timeout gives null and the next line throws, while an error entry
        // fails the cast.
        PlayList got = (PlayList) playLists.mGot.poll(10, TimeUnit.SECONDS);
        assertEquals(3, got.getId());
        assertEquals("morning", got.getDescription());
        assertTrue(got.isRecycling());
        MissionChain gotChain = got.getMissionChainList().get(0);
        assertEquals(2, gotChain.getRepeatCount());
        // Both array entries arrive, the blank MissionModel included.
        assertEquals(2, gotChain.getMissionModels().length);
        assertEquals(Integer.valueOf(MissionModel.TYPE_DANCE_MISSION), gotChain.getMissionModels()[0].getType());
        assertEquals(Long.valueOf(7), gotChain.getMissionModels()[0].getId());
        assertEquals("wave", gotChain.getMissionModels()[0].getName());

        // Sends in a row reach the client whole and in order.
        for (int i = 1; i <= 20; i++) {
            // 1 means the one connection tagged tv got the note.
            assertEquals(1, server.sendByTag("tv", "note", "for the tv " + i));
        }
        for (int i = 1; i <= 20; i++) {
            assertEquals("for the tv " + i, tvNotes.mGot.poll(10, TimeUnit.SECONDS));
        }
        // Half a second of silence on the pad's handler shows that none of the tv's notes went to
        // the other client with the same handler type.
        assertNull(padNotes.mGot.poll(500, TimeUnit.MILLISECONDS));
        tv.suspend();
        // The server must report the tv's departure as an unregister by tag, not only as a lost
        // link.
        serverEvents.await("unregistered:tv");

        // The server goes away and comes back on the same port; the client tries again after 10 s.
        server.suspend();
        // The pad's own listener reports the loss, and isAlive then turns false.
        padEvents.await("lost");
        assertFalse(pad.isAlive(NAME));
        // The replacement server can bind the same port only after the old listening socket is
        // closed.
        awaitRefused(port);
        Events againEvents = new Events();
        SimpleTagServer again = new SimpleTagServer(NAME, port, againEvents, new NsdServerManager(mContext));
        // The client posts its retry, 10 s ahead on Robolectric's clock, just after it hears the loss.
        for (int i = 0; i < 100 && !againEvents.mSeen.contains("registered:pad"); i++) {
            // Each round moves the main looper's clock by 1 s and gives real threads 100 ms, so
            // the 10 s retry runs within about ten rounds; the loop stops early once pad is
            // registered and gives up after 100 rounds, leaving await to fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        againEvents.await("registered:pad");
        // The retry reconnects under the same server name, so isAlive(NAME) turns true again.
        assertTrue(pad.isAlive(NAME));

        pad.suspend();
        // On the server, suspending the client shows up both as an unregister and as a lost
        // connection.
        againEvents.await("unregistered:pad");
        againEvents.await("lost");
        again.suspend();
    }

    @Test
    public void aClientWithoutDiscoveryConnectsByAddressAndSuspends() throws Exception {
        int port = Utils.getServerSocketPort();
        Events serverEvents = new Events();
        SimpleTagServer server = new SimpleTagServer(NAME, port, serverEvents, new NsdServerManager(mContext));
        // Built without an NsdClientManager; the three-argument requestConnection below supplies
        // address and port directly, so findServer is not needed.
        SimpleTagClient client = new SimpleTagClient("pad", new Events());
        client.requestConnection(NAME, "127.0.0.1", port);
        serverEvents.await("registered:pad");
        client.suspend();
        serverEvents.await("unregistered:pad");
        server.suspend();
    }

    @Test
    public void sendByTagForAnUnknownTagReachesNobody() throws Exception {
        SimpleTagServer server = new SimpleTagServer(NAME, Utils.getServerSocketPort(), new Events(),
                new NsdServerManager(mContext));
        SimpleTagClient client = new SimpleTagClient("pad", new Events(), new NsdClientManager(mContext));
        // The server counts zero recipients for an unknown tag, while this client, which never
        // connected, returns -1.
        assertEquals(0, server.sendByTag("nobody", "note", "hi"));
        assertEquals(-1, client.sendByTag("nobody", "note", "hi"));
        server.suspend();
    }
}
