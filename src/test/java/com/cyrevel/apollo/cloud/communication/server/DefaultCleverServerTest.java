package com.cyrevel.apollo.cloud.communication.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyrevel.apollo.cloud.communication.common.NetworkConstant;
import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Message;
import com.cyrevel.apollo.cloud.communication.protocol.MessageType;
import com.cyrevel.apollo.cloud.communication.protocol.Response;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultCleverServerTest {

    /**
     * Used for both the websocket and the POST URLs, so it has to match the port hostServer
     * listens on.
     */
    private static final String HOST = "127.0.0.1:" + NetworkConstant.LISTEN_PORT;

    private final AsyncServer mAsyncServer = new AsyncServer();
    /**
     * JUnit creates a new instance for each test method, so every test gets a server without
     * earlier handlers or sessions.
     */
    private final DefaultCleverServer mServer = new DefaultCleverServer();
    private AsyncServerSocket mListener;

    @Before
    public void hostServer() throws Exception {
        AsyncHttpServer httpServer = new AsyncHttpServer();
        // One server object answers both websocket upgrades and plain POSTs, on the paths
        // NetworkConstant defines.
        httpServer.websocket(NetworkConstant.REGEX_WEBSOCKET, mServer);
        httpServer.post(NetworkConstant.REGEX_HTTP, mServer);
        mListener = mAsyncServer.listen(InetAddress.getByName("127.0.0.1"), NetworkConstant.LISTEN_PORT,
                httpServer.getListenCallback());
    }

    @After
    public void stopServer() {
        // As an @After method this runs even when a test fails, so the next test can listen on the
        // same port.
        mListener.stop();
        mAsyncServer.stop();
    }

    @Test
    public void deviceRegistersPingsAndGetsNotices() throws Exception {
        final BlockingQueue<List<String>> registered = new LinkedBlockingQueue<List<String>>();
        mServer.addClientRegisteredCallback(new Callback() {
            @Override
            public void onClientRegistered(List<String> tags) {
                registered.add(tags);
            }
        });
        Device device = new Device();

        // Registration is answered with JSON whose code is 200, and the callback gets the
        // comma-separated Tags header split into a list: "t1,t2" becomes [t1, t2].
        assertEquals(200, device.register("B1", "t1,t2").getIntValue("code"));
        assertEquals("[t1, t2]", String.valueOf(registered.poll(10, TimeUnit.SECONDS)));

        // The heartbeat reply's result must be at least the time taken just before sending, so it
        // has to be a timestamp taken at or after receipt.
        long before = System.currentTimeMillis();
        device.send(Message.create().boardNumber("B1").messageType(MessageType.PING).build());
        assertTrue(device.next().getLongValue("result") >= before);

        // Addressed by board number B1, the notice reaches the one registered device and arrives
        // as a NOTIFICATION whose Notice-Type header holds the type and whose body holds the JSON
        // text.
        assertEquals(1, mServer.sendNotice("B1", "order", new JSONObject().fluentPut("id", 7)));
        Message notice = Message.parse(device.nextText());
        assertTrue(notice.is(MessageType.NOTIFICATION));
        assertEquals("order", notice.headerWapper().getNoticeType());
        assertEquals("{\"id\":7}", notice.getBody());
    }

    @Test
    public void noticesAndAcksReachTheHandlersOfTheirNoticeType() throws Exception {
        final BlockingQueue<String> acks = new LinkedBlockingQueue<String>();
        // The notice handler's response for "order" goes back to the sender, while the ack handler
        // for the same type is held separately and receives only ACK messages.
        mServer.registerNoticeHandler(new NoticeHandler<JSONObject, String>("order") {
            @Override
            protected Response<String> onSuccess(JSONObject notice) {
                return new Response<String>("got " + notice.getIntValue("id"));
            }
        });
        mServer.registerAckNoticeHandler(new NoticeHandler<JSONObject, Void>("order") {
            @Override
            protected Response<Void> onSuccess(JSONObject ack) {
                acks.add(ack.getString("state"));
                return null;
            }
        });
        Device device = new Device();
        // Built once as raw text, so the same notice can be sent over the websocket and then over
        // POST.
        String order = Message.toRawString(Message.create().messageType(MessageType.NOTIFICATION)
                .header("Notice-Type", "order").json(new JSONObject().fluentPut("id", 7)).build());

        // Sent without a REGISTER first; the server still routes the notice and answers with a
        // result field.
        device.webSocket.send(order);
        assertEquals("got 7", device.next().getString("result"));

        Message ack = Message.create().messageType(MessageType.ACK).header("Notice-Type", "order")
                .json(new JSONObject().fluentPut("state", "printed")).build();
        device.send(ack);
        assertEquals("printed", acks.poll(10, TimeUnit.SECONDS));

        // Over POST, a notice is answered with a Message whose body is the handler's String as
        // JSON, hence the quotes; an ack gets a plain JSON reply with code 200, and text that is
        // not a Message gets code 500.
        assertEquals("\"got 7\"", Message.parse(post(order)).getBody());
        assertEquals(200, JSON.parseObject(post(Message.toRawString(ack))).getIntValue("code"));
        assertEquals("printed", acks.poll(10, TimeUnit.SECONDS));
        assertEquals(500, JSON.parseObject(post("not a message")).getIntValue("code"));
    }

    @Test
    public void noticesByTagOrClientReachOnlyThemAndClosedSessionsAreDropped() throws Exception {
        // Two sessions with different board numbers and tags, each registered before any notice is
        // sent.
        Device red = new Device();
        Device blue = new Device();
        red.register("R", "red");
        blue.register("B", "blue");

        // By tag reaches one session and by board number reaches one, while a null target reaches
        // every registered session, hence 2.
        assertEquals(1, mServer.sendNoticeByTag("red", "paint", "red only"));
        assertEquals(1, mServer.sendNotice("B", "paint", "blue only"));
        assertEquals(2, mServer.sendNotice(null, "paint", "all"));
        // Each device gets its targeted notice before the broadcast one, in send order, with the
        // string bodies JSON-encoded.
        assertEquals("\"red only\"", Message.parse(red.nextText()).getBody());
        assertEquals("\"all\"", Message.parse(red.nextText()).getBody());
        assertEquals("\"blue only\"", Message.parse(blue.nextText()).getBody());
        assertEquals("\"all\"", Message.parse(blue.nextText()).getBody());

        red.webSocket.close();
        long deadline = System.currentTimeMillis() + 10000;
        // The server notices the close asynchronously; the broadcast is retried every 50 ms until
        // only blue counts, for at most 10 s.
        while (mServer.sendNotice(null, "paint", "left") != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, mServer.sendNotice(null, "paint", "left"));
        // The closed session's tag no longer matches any session.
        assertEquals(0, mServer.sendNoticeByTag("red", "paint", "nobody"));
    }

    private String post(String text) throws Exception {
        // Posts raw text to the HTTP path and returns the response body, waiting at most 10 s.
        AsyncHttpPost request = new AsyncHttpPost("http://" + HOST + NetworkConstant.REGEX_HTTP);
        request.setBody(new StringBody(text));
        return new AsyncHttpClient(mAsyncServer).executeString(request, null).get(10, TimeUnit.SECONDS);
    }

    /** A device on the server's websocket that queues what the server sends it. */
    private class Device {
        /**
         * Filled from the websocket's string callback and drained by nextText on the test thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final WebSocket webSocket;

        Device() throws Exception {
            // Blocks for up to 10 s on the websocket handshake before the callback is attached.
            webSocket = new AsyncHttpClient(mAsyncServer)
                    .websocket("ws://" + HOST + NetworkConstant.REGEX_WEBSOCKET, null, null)
                    .get(10, TimeUnit.SECONDS);
            webSocket.setStringCallback(new WebSocket.StringCallback() {
                @Override
                public void onStringAvailable(String text) {
                    received.add(text);
                }
            });
        }

        /**
         * Sends REGISTER with the board number and the comma-separated Tags header, then returns
         * the server's JSON reply.
         */
        JSONObject register(String boardNumber, String tags) throws Exception {
            send(Message.create().boardNumber(boardNumber).messageType(MessageType.REGISTER)
                    .header("Tags", tags).build());
            return next();
        }

        void send(Message message) {
            webSocket.send(Message.toRawString(message));
        }

        /**
         * Fails the test with a message instead of returning null when nothing arrives within 10
         * s.
         */
        String nextText() throws Exception {
            String text = received.poll(10, TimeUnit.SECONDS);
            assertTrue("nothing came in 10 s", text != null);
            return text;
        }

        JSONObject next() throws Exception {
            return JSON.parseObject(nextText());
        }
    }
}
