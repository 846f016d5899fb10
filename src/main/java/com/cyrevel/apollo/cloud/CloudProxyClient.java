/*
 * Keeps one cloud connection open for the device. The constructor builds a CyrevelClient keyed by
 * the device serial number, subscribes the hotfix handler and listens for connection changes. Each
 * time the link comes up, the client registers itself and a ping loop starts on the Android
 * Handler. close discards the client, which also ends that loop at its next tick. Further notice
 * handlers can be added through register while the client is open.
 */
package com.cyrevel.apollo.cloud;

import android.content.Context;
import android.os.Handler;

import com.cyrevel.apollo.cloud.business.handler.HotfixHandler;
import com.cyrevel.apollo.cloud.communication.client.CyrevelClient;
import com.cyrevel.apollo.cloud.communication.client.Config;
import com.cyrevel.apollo.cloud.communication.client.ConnectionCallback;
import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Message;
import com.cyrevel.apollo.cloud.communication.protocol.MessageType;
import com.cyrevel.apollo.utils.Constants;
import com.cyrevel.apollo.utils.Utils;

public class CloudProxyClient implements ConnectionCallback {

    private static final String TAG = CloudProxyClient.class.getSimpleName();

    /**
     * While true, the test WebSocket and HTTP URLs replace whatever Config.create set for every
     * client built here.
     */
    private static final boolean IS_TEST_VERSION = true;

    //接口地址
    private static final String WS_URL = "ws://cloud.example/app/sockjs/notification";
    private static final String SYNCHRO_URL = "http://cloud.example/app/sockjs/execCommand";

    //测试地址
    private static final String WS_URL_TEST = "ws://cloud.example/app_test/sockjs/notification";
    private static final String SYNCHRO_URL_TEST = "http://cloud.example//app_test/sockjs/execCommand";

    private static final int DELAY_HEART_BEAT = Constants.HALF_MINUTE;

    private Context mContext;
    private CyrevelClient mClient;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so construction
     * must happen on a thread that has one; heartbeats then run on that thread.
     */
    private Handler mHandler = new Handler();

    public CloudProxyClient(Context context) {
        mContext = context;

        connectCloud();
    }

    private void connectCloud() {
        // Closing any previous client first keeps at most one client open and listening.
        disconnectCloud();

        Config config = Config.create(
                Config.Mode.REMOTE,
                Utils.getSerialNumber());

        if (IS_TEST_VERSION) {
            config.setWebsocketUrl(WS_URL_TEST);
            config.setHttpUrl(SYNCHRO_URL_TEST);
        }

        mClient = new CyrevelClient(mContext, config);
        mClient.subscribe(new HotfixHandler());
        mClient.addConnectionCallback(this);
    }

    private void disconnectCloud() {
        if (mClient != null) {
            // Callbacks are removed before close, so onStateChange hears nothing more from the old
            // client.
            mClient.removeAllConnectionCallback();
            mClient.close();
            mClient = null;
        }
    }

    /**
     * Requires an open client: after close, mClient is null and this call throws
     * NullPointerException.
     */
    public void register(NoticeHandler<?, ?> handler) {
        mClient.subscribe(handler);
    }

    public void close() {
        disconnectCloud();
    }

    @Override
    public void onStateChange(boolean isConnected, Config config) {
        if (isConnected) {
            // Registration repeats on every reconnect, not only the first connection.
            mClient.registerClient();
            // One heartbeat loop at a time, however often the connection comes back.
            mHandler.removeCallbacks(mHeartBeater);
            mHandler.postDelayed(mHeartBeater, DELAY_HEART_BEAT);
        }
    }

    private final Runnable mHeartBeater = new Runnable() {

        @Override
        public void run() {
            // After close, the pending run finds no client and returns without rescheduling, which
            // ends the loop.
            if (mClient == null) {
                return;
            }

            Message msg = Message.create()
                    .boardNumber(Utils.getSerialNumber())
                    .messageType(MessageType.PING)
                    .build();
            mClient.sendMessage(msg);
            // Each ping schedules the next, so pings follow every DELAY_HEART_BEAT, with the first
            // coming one delay after connecting.
            mHandler.postDelayed(this, DELAY_HEART_BEAT);
        }
    };

}
