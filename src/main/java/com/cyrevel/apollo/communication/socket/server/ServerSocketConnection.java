/*
 * Adapts one accepted socket, held in a ServerSocketWrapper, to the connection interface. open()
 * registers this object as the wrapper's callback and starts its reader. The wrapper then calls
 * back with raw bytes, connects and disconnects, and each of these is fanned out to every observer
 * in mObservers. Outgoing objects are turned into bytes and handed to the wrapper's writer. The
 * identity is fixed at construction from the socket's remote address and port.
 */
package com.cyrevel.apollo.communication.socket.server;

import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.socket.SocketConnection;
import com.cyrevel.apollo.communication.socket.SocketWrapper;
import com.cyrevel.apollo.utils.LogUtils;

public class ServerSocketConnection<T extends DataParser> extends SocketConnection<T>
    implements SocketWrapper.SocketCallback {

  private static final String TAG = ServerSocketConnection.class.getSimpleName();

  private final ServerSocketWrapper mDecorSocket;
  /**
   * Built once in the constructor. tag and host both hold the peer's IP text, so two connections
   * from one host share a tag.
   */
  private ConnectionInfo mIdentify;

  public ServerSocketConnection(ServerSocketWrapper socket, Class<T> dataParser) {
    super(dataParser);
    mDecorSocket = socket;
    mIdentify = new ConnectionInfo();
    mIdentify.type = TYPE_SOCKET;
    mIdentify.tag = socket.getHost();
    mIdentify.host = socket.getHost();
    mIdentify.port = socket.getPort();
  }

  @Override
  public void open() {
    mDecorSocket.setCallback(this);
    mDecorSocket.startListen();
  }

  @Override
  public void close() {
    // The queued disconnect takes the callback off itself, after observers see onDisconnected.
    mDecorSocket.abandonListen();
  }

  @Override
  public boolean isAlive() {
    return mDecorSocket.isAlive();
  }

  @Override
  public ConnectionInfo getInfo() {
    return mIdentify;
  }

  @Override
  public int send(T content) {
    mDecorSocket.sendMessage(content.getBytes());
    // Always returns 0. The write runs later on the wrapper's writer, so its outcome is never
    // reported here.
    return CODE_SEND_SUCCEED;
  }

  @Override
  public void onByteAvailable(byte[] data) {
    // Each chunk is parsed once. A chunk that yields null is logged and dropped, so observers
    // never see raw bytes from this connection.
    T parsedData = parseObject(data);
    if (parsedData == null) {
      LogUtils.e(TAG, "can not parse object");
    } else {
      for (ConnectionCallback<T> callback : mObservers.keySet()){
        notifyMessage(callback, parsedData);
      }
    }
  }

  @Override
  public void onConnected() {
    for (ConnectionCallback<T> callback : mObservers.keySet()){
      notifyConnected(callback);
    }
  }

  @Override
  public void onDisconnected(int reason) {
    for (ConnectionCallback<T> callback : mObservers.keySet()){
      notifyDisconnected(callback, reason);
    }
  }
}
