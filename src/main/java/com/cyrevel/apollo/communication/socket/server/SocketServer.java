/*
 * Listens on one TCP port and hands each accepted socket to a listener as a
 * ServerSocketConnection. start() binds the server socket and queues the accept loop on a cached
 * thread pool, and the loop runs until the server socket is closed. stop() clears the listener
 * first and then closes the socket, so a socket accepted in between is closed instead of offered.
 */
package com.cyrevel.apollo.communication.socket.server;

import com.cyrevel.apollo.communication.common.ServerEventListener;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer<T extends DataParser> {

  private static final String TAG = SocketServer.class.getSimpleName();
  private ExecutorService mExecutor = Executors.newCachedThreadPool();
  private final int mPort;
  private ServerEventListener mListener;
  private final Class<T> mDataParser;
  private final FrameParser mFrameParser;
  private ServerSocket mServer;

  public SocketServer(int port, ServerEventListener listener, Class<T> dataParser, FrameParser frameParser) {
    // Port 0 is accepted and lets the system pick any free port. Negative ports and 65536 or above
    // are refused.
    if (port < 0 || port > 0xFFFF) {
      throw new IllegalArgumentException("port out of range: " + port);
    }
    mPort = port;
    mListener = listener;
    mDataParser = dataParser;
    mFrameParser = frameParser;
  }

  public boolean start() {

    if (mServer != null) {
      LogUtils.w(TAG, "socket server existed");
    }

    try {
      // Reuse is set before the bind, where it takes effect, so a restart may bind at once.
      mServer = new ServerSocket();
      mServer.setReuseAddress(true);
      mServer.bind(new InetSocketAddress(mPort));
    } catch (IOException e) {
      LogUtils.e(TAG, "", e);
      return false;
    }
    mExecutor.submit(mAcceptRunnable);
    LogUtils.i(TAG, "start socket server");
    return true;
  }

  /**
   * Returns false when start() never bound a socket or the socket is already closed, so a second
   * stop() does nothing.
   */
  public boolean stop() {
    if (mServer != null && !mServer.isClosed()) {
      LogUtils.i(TAG, "stop socket server");
      mListener = null;
      Utils.closeSilently(mServer);
      return true;
    }
    return false;
  }

  private final Runnable mAcceptRunnable = new Runnable() {
    @Override public void run() {
      // Closing the server socket from stop() makes a blocked accept() throw. The exception is
      // logged, and the next isClosed() check ends the loop.
      while (!mServer.isClosed()) {
        try {
          Socket socket = mServer.accept();

          LogUtils.i(TAG, "establish new connection from " + socket.getInetAddress() + ":" + socket.getPort());

          ServerSocketWrapper socketWrapper = new ServerSocketWrapper(socket, mFrameParser);
          // A socket accepted while no listener is set is closed. The listener is read once, since
          // stop() may clear it meanwhile.
          ServerEventListener listener = mListener;
          if (listener != null) {
            ServerSocketConnection<T> decor = new ServerSocketConnection<>(socketWrapper, mDataParser);
            listener.onNewConnection(decor);
          } else {
            Utils.closeSilently(socket);
          }
        } catch (IOException e) {
          // An error from one accept is logged, and the loop tries again while the socket stays
          // open.
          LogUtils.e(TAG, "", e);
        }
      }

      LogUtils.i(TAG, "server hunt");
    }
  };

}
