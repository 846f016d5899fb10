/*
 * Wraps AndroidAsync's websocket. connect starts an asynchronous connect; when it completes, the
 * callback stores the socket and wires its text, pong and close events to the listener. send and
 * isDisconnected read the stored socket, so text sent before the connect completes is dropped and
 * send returns false. close sets a flag that the connect callback checks, so a close that comes
 * during connecting also ends the socket once it arrives.
 */
package com.cyrevel.apollo.cloud.communication.client;

import com.cyrevel.apollo.utils.LogUtils;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

/**
 * A WebSocketClient on AndroidAsync's websocket client. The listener hears from AndroidAsync's
 * thread.
 */
public class AsyncWebSocketClient implements WebSocketClient {

    private static final String TAG = AsyncWebSocketClient.class.getSimpleName();

    private final String mUrl;
    private final WebSocketListener mListener;
    /**
     * Written on AndroidAsync's thread and read by callers of send and close, hence volatile; it
     * stays null until a connect succeeds.
     */
    private volatile WebSocket mWebSocket;
    /**
     * Never cleared, so after close any later connect closes its new socket at once.
     */
    private volatile boolean mClosed;

    public AsyncWebSocketClient(String url, WebSocketListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void connect() {
        // The null argument requests no subprotocol.
        AsyncHttpClient.getDefaultInstance().websocket(mUrl, null,
                new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                if (ex != null) {
                    // A failed connect is reported as a disconnect; onConnect is not called for
                    // it.
                    mListener.onDisconnect("connect " + mUrl, ex);
                    return;
                }
                // A close() that came while connecting ends the new socket.
                if (mClosed) {
                    webSocket.close();
                    return;
                }
                mWebSocket = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String text) {
                        mListener.onMessage(text);
                    }
                });
                webSocket.setPongCallback(new WebSocket.PongCallback() {
                    @Override
                    public void onPongReceived(String text) {
                        mListener.onHeartbeat();
                    }
                });
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        mListener.onDisconnect("closed", ex);
                    }
                });
                // Called after the callbacks are set, so messages from here on reach the listener.
                mListener.onConnect();
            }
        });
    }

    @Override
    public boolean send(String text) {
        if (isDisconnected()) {
            LogUtils.w(TAG, "not connected, dropped " + text);
            return false;
        }
        mWebSocket.send(text);
        return true;
    }

    @Override
    public boolean isDisconnected() {
        WebSocket webSocket = mWebSocket;
        // True before the first connect, after a failed one and once the socket has closed.
        return webSocket == null || !webSocket.isOpen();
    }

    @Override
    public void close() {
        mClosed = true;
        // A local copy, so the null check and the close act on the same socket.
        WebSocket webSocket = mWebSocket;
        if (webSocket != null) {
            webSocket.close();
        }
    }
}
