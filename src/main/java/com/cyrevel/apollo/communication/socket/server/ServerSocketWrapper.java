package com.cyrevel.apollo.communication.socket.server;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.communication.socket.SocketWrapper;

import java.net.Socket;

/**
 * Wraps an already-accepted socket. The reader is queued on the shared EXECUTOR, and writes and the
 * disconnect on this wrapper's writer, so these calls return before the work runs.
 */
public class ServerSocketWrapper extends SocketWrapper {

  private static final String TAG = ServerSocketWrapper.class.getSimpleName();

  /**
   * Set once this side's own close begins, so the reader that the close wakes stops after one
   * probe at most, as ClientSocketWrapper's state does for its reader.
   */
  private volatile boolean mClosing;

  public ServerSocketWrapper(Socket socket, FrameParser protocol) {
    super(protocol);
    mSocket = socket;
  }

  public void startListen() {
    EXECUTOR.submit(mReaderRunnable);
  }

  public void abandonListen() {
    mWriter.submit(mDisconnectRunnable);
  }

  public void sendMessage(byte[] data) {
    mWriter.submit(new SocketWrapper.WriteRunnable(data));
  }

  @Override public boolean isAlive() {
    return !mClosing && super.isAlive();
  }

  @Override public String getHost() {
    return mSocket.getInetAddress().getHostAddress();
  }

  @Override public int getPort() {
    return mSocket.getPort();
  }

  /**
   * Reports DISCONNECT_CLOSE when the socket was alive, otherwise DISCONNECT_UNKNOWN. The callback
   * is taken off before the socket closes, so the reader, which the close wakes, reports nothing
   * more.
   */
  private final Runnable mDisconnectRunnable = new Runnable() {
    @Override public void run() {
      SocketCallback callback = mCallback;
      mCallback = null;
      // disconnect() asks isAlive(), which the flag denies from here on, so it is asked first.
      boolean isClosed = isAlive();
      mClosing = true;
      disconnect();
      if (callback != null) {
        callback.onDisconnected(isClosed ? Connection.DISCONNECT_CLOSE : Connection.DISCONNECT_UNKNOWN);
      }
    }
  };

  /**
   * This path always reports 1005, whatever disconnect() returns.
   */
  @Override protected void onClosed() {
    disconnect();
    if (mCallback != null) {
      mCallback.onDisconnected(Connection.DISCONNECT_REMOTE_LOST);
    }
  }
}
