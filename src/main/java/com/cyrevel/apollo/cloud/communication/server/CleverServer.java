/*
 * Server contract that takes WebSocket connections and plain HTTP requests from the async HTTP
 * library. It pushes notices to clients picked by id or by tag, optionally naming an
 * acknowledgement notice type. Callers can plug in handlers for incoming notices and
 * acknowledgements, and a single registration callback.
 */
package com.cyrevel.apollo.cloud.communication.server;

import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public interface CleverServer extends AsyncHttpServer.WebSocketRequestCallback, HttpServerRequestCallback {

    void removeAllChannels(String uaid);

    CleverServerConfig config();

    int sendNotice(String uaid, String noticeType, Object data);

    int sendNoticeByTag(String tag, String noticeType, Object data);

    void registerNoticeHandler(NoticeHandler<?, ?> handler);

    void addClientRegisteredCallback(Callback callback);

    void removeClientRegisteredCallback();

    void registerAckNoticeHandler(NoticeHandler<?, ?> handler);

    int sendNoticeByTag(String tag, String noticeType, Object data, String ackNoticeType);

}
