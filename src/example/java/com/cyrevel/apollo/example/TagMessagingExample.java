/*
 * Runs as a Robolectric test. It builds a server that has a "playlist" handler and a client that
 * asks for that server by name. Then playTheNetwork stands in for mDNS by calling the client's
 * discovery and resolve listeners directly. Two latches set the order of steps: the send waits for
 * the server to see the client's tag registered, and shutdown waits for the handler to have run,
 * whether it read the PlayList or failed. Each wait is capped at 10 seconds and its result is not
 * checked, so the run goes on after a timeout; output is printed only, with no assertion.
 */
package com.cyrevel.apollo.example;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.cyrevel.apollo.business.communication.BusinessHandler;
import com.cyrevel.apollo.business.communication.SimpleTagClient;
import com.cyrevel.apollo.business.communication.SimpleTagServer;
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

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a SimpleTagServer, connects a SimpleTagClient to it, sends a PlayList and prints what the
 * server's handler received. Run it with: mvn -P example test
 *
 * Under Robolectric, NsdManager records the announcement and the discovery but carries nothing
 * between them, so this class plays the network's part: it tells the client's discovery that the
 * server's name was found and answers the resolve with 127.0.0.1 and the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class TagMessagingExample {

    /**
     * The server announces this name and the client requests it, and playTheNetwork reuses it so
     * the found and resolved services match that request.
     */
    private static final String SERVER_NAME = "apollo-example";

    @Test
    public void sendAPlayList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A port that is free right now, or 0 when none could be found; it goes both to the server
        // and to the faked resolve, so the client dials the server's port.
        int port = Utils.getServerSocketPort();
        // Counted down by onTagRegistered, once the client's tag has reached the server.
        final CountDownLatch registered = new CountDownLatch(1);
        // Counted down on success and on error alike, so the wait below ends in both cases.
        final CountDownLatch received = new CountDownLatch(1);

        SimpleTagServer server = new SimpleTagServer(SERVER_NAME, port, new SimpleTagServer.RemoteConnectionListener() {
            @Override
            public void onTagRegistered(ConnectionInfo connectionInfo) {
                System.out.println("server: client registered with tag " + connectionInfo.tag);
                registered.countDown();
            }

            @Override
            public void onTagUnregistered(ConnectionInfo connectionInfo) {
                System.out.println("server: client unregistered tag " + connectionInfo.tag);
            }

            @Override
            public void onConnectionEstablished(ConnectionInfo connectionInfo) {
                System.out.println("server: connection from " + connectionInfo.host);
            }

            @Override
            public void onConnectionLost(ConnectionInfo connectionInfo, int errorCode) {
                System.out.println("server: connection lost, code " + errorCode);
            }
        }, new NsdServerManager(context));
        // The "playlist" key matches the one client.send uses below.
        server.registerBusinessHandler(new BusinessHandler<PlayList, Void>("playlist") {
            @Override
            protected Response<Void> onSuccess(PlayList playList) {
                System.out.println("server's handler received PlayList " + playList.getId() + " \""
                        + playList.getDescription() + "\", every " + playList.getInterval() + " s");
                for (MissionChain chain : playList.getMissionChainList()) {
                    System.out.println("  chain, repeated " + chain.getRepeatCount() + " times:");
                    for (MissionModel mission : chain.getMissionModels()) {
                        System.out.println("    " + mission);
                    }
                }
                received.countDown();
                return null;
            }

            @Override
            protected void onError(PlayList playList, Throwable e) {
                System.out.println("server's handler could not read the PlayList: " + e);
                received.countDown();
            }
        });

        SimpleTagClient client = new SimpleTagClient("pad", new SimpleTagClient.RemoteConnectionListener() {
            @Override
            public void onDiscoverServiceFailed(String tag, int errorCode) {
                System.out.println("client: discovery of " + tag + " failed, code " + errorCode);
            }

            @Override
            public void onConnectionEstablished(ConnectionInfo connectionInfo) {
                System.out.println("client: connected to " + connectionInfo.host + ":" + connectionInfo.port);
            }

            @Override
            public void onConnectionLost(ConnectionInfo connectionInfo, int errorCode) {
                System.out.println("client: connection lost, code " + errorCode);
            }
        }, new NsdClientManager(context));
        // Starts discovery of SERVER_NAME; under Robolectric nothing is found until playTheNetwork
        // calls the listeners this registers.
        client.requestConnection(SERVER_NAME);
        // Must follow requestConnection, because it can only reach listeners already registered
        // with the shadow NsdManager.
        playTheNetwork(context, port);
        // send reports how many servers took the message, so waiting here gives the connection and
        // tag registration time to finish first.
        registered.await(10, TimeUnit.SECONDS);

        MissionModel song = new MissionModel();
        song.setType(MissionModel.TYPE_PLAY_MP3_MISSION);
        song.setId(1L);
        song.setName("Morning song");
        song.setMp3FileName("morning.mp3");
        MissionModel dance = new MissionModel();
        dance.setType(MissionModel.TYPE_DANCE_MISSION);
        dance.setId(2L);
        dance.setName("Wave");
        dance.setMotionFileName("wave.motion");
        MissionChain chain = new MissionChain();
        chain.setRepeatCount(2);
        chain.setMissionModels(new MissionModel[]{song, dance});
        PlayList playList = new PlayList();
        playList.setId(7);
        playList.setDescription("Morning show");
        playList.setInterval(30);
        playList.setMissionChainList(Arrays.asList(chain));
        System.out.println("client: sent to " + client.send("playlist", playList) + " server(s)");
        // Keeps the test running until the handler has run, for at most 10 seconds.
        received.await(10, TimeUnit.SECONDS);

        client.suspend();
        server.suspend();
    }

    /** Hands the client's discovery the server's name, and answers its resolve with 127.0.0.1. */
    private void playTheNetwork(Context context, int port) throws Exception {
        // The shadow of the app's NsdManager holds the discovery and resolve listeners that
        // NsdClientManager registered.
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(SERVER_NAME);
        found.setServiceType(ComData.SERVICE_TYPE);
        // Every discovery listener for ComData.SERVICE_TYPE hears that the server was found; the
        // resolve listener read below exists only if one of these calls makes the client resolve
        // found.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(ComData.SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(SERVER_NAME);
        resolved.setServiceType(ComData.SERVICE_TYPE);
        // Client and server run in the same process, so the loopback address reaches the server on
        // port.
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(found);
        // The last listener is taken as the newest resolve; when none was registered, get(-1)
        // throws IndexOutOfBoundsException.
        resolves.get(resolves.size() - 1).onServiceResolved(resolved);
    }
}
