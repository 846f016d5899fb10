/*
 * Runs CloudProxyClient against a DefaultCleverServer hosted on a loopback websocket, whose
 * subclass reports heartbeats and whose callback reports registrations into one queue. nextEvent
 * idles the main looper until an event arrives, so the assertions read events in the order the
 * client produced them. The test walks the client's life: registration on construction, a notice
 * no handler takes, a heartbeat after 30 s of looper time, delivery to a registered NoticeHandler,
 * and close, after which nothing stays scheduled and no event is left over.
 */
package com.cyrevel.apollo.cloud;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Message;
import com.cyrevel.apollo.cloud.communication.protocol.Response;
import com.cyrevel.apollo.cloud.communication.server.Callback;
import com.cyrevel.apollo.cloud.communication.server.DefaultCleverServer;
import com.cyrevel.apollo.utils.Utils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud is played by DefaultCleverServer on 127.0.0.1:80, which the test hosts file names cloud.example. */
@RunWith(RobolectricTestRunner.class)
public class CloudProxyClientTest {

    /**
     * Holds strings for server-side events and JSONObjects for notices the client handled; the
     * closing isEmpty check makes any extra delivery fail the test.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();
    private final ShadowLooper mMainLooper = shadowOf(Looper.getMainLooper());

    @Test
    public void connectsRegistersPingsTakesNoticesAndCloses() throws Exception {
        DefaultCleverServer cloud = new DefaultCleverServer() {
            @Override
            public Response<?> handleHeartbeat(Message heartbeat) {
                mEvents.add("PING " + heartbeat.headerWapper().getBoardNumber());
                return super.handleHeartbeat(heartbeat);
            }
        };
        cloud.addClientRegisteredCallback(new Callback() {
            @Override
            public void onClientRegistered(List<String> tags) {
                mEvents.add("REGISTER " + tags);
            }
        });
        AsyncServer asyncServer = new AsyncServer();
        AsyncHttpServer httpServer = new AsyncHttpServer();
        httpServer.websocket("/app_test/sockjs/notification", cloud);
        // The listener and reactor are stopped in finally, so a failed assertion does not leave
        // port 80 bound.
        AsyncServerSocket listener = asyncServer.listen(InetAddress.getByName("127.0.0.1"), 80,
                httpServer.getListenCallback());
        try {
            CloudProxyClient client = new CloudProxyClient(RuntimeEnvironment.getApplication());
            // Constructing the client alone connects and registers it; the empty list shows that
            // it sent no tags.
            assertEquals("REGISTER []", nextEvent());
            // Addressed by the device's serial number, the notice counts one recipient even though
            // the client has no handler for its type yet; the final isEmpty check shows it never
            // became an event.
            assertEquals(1, cloud.sendNotice(Utils.getSerialNumber(), "nobody takes this", "held"));

            // 30 s of looper time lets the client's scheduled heartbeat run; the server reports it
            // with the board number, which must equal the serial number.
            mMainLooper.idleFor(Duration.ofSeconds(30));
            assertEquals("PING " + Utils.getSerialNumber(), nextEvent());

            client.register(new NoticeHandler<JSONObject, Void>("order") {
                @Override
                protected Response<Void> onSuccess(JSONObject notice) {
                    mEvents.add(notice);
                    return null;
                }
            });
            // The unhandled notice is sent first, so the next event being the order with id 7
            // shows the unhandled one was dropped.
            cloud.sendNotice(null, "nobody takes this", new JSONObject().fluentPut("id", 1));
            cloud.sendNotice(null, "order", new JSONObject().fluentPut("id", 7));
            assertEquals(7, ((JSONObject) nextEvent()).getIntValue("id"));

            client.close();
            long deadline = System.currentTimeMillis() + 10000;
            // Closing takes effect asynchronously; sendNotice is retried every 50 ms until the
            // server counts no recipients, for at most 10 s.
            while (cloud.sendNotice(null, "order", "closed") != 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(0, cloud.sendNotice(null, "order", "closed"));
            // Another 30 s of looper time after close must leave no task scheduled, so no
            // heartbeat is still pending.
            mMainLooper.idleFor(Duration.ofSeconds(30));
            assertEquals(Duration.ZERO, mMainLooper.getNextScheduledTaskTime());
            assertTrue(mEvents.isEmpty());
        } finally {
            listener.stop();
            asyncServer.stop();
        }
    }

    /** Idles the main looper, where the client reports, until an event comes or 10 s pass. */
    private Object nextEvent() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        Object event = null;
        while (event == null && System.currentTimeMillis() < deadline) {
            // Runs pending main-looper work, where the client reports, then waits 20 ms on the
            // queue; after 10 s it returns null, which fails the caller's assertEquals.
            mMainLooper.idle();
            event = mEvents.poll(20, TimeUnit.MILLISECONDS);
        }
        return event;
    }
}
