package com.cyrevel.apollo.communication.socket;

import com.cyrevel.apollo.communication.protocal.exception.CloseException;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SocketWrapper {
	private static final String TAG = SocketWrapper.class.getSimpleName();
	/**
	 * One pool shared by every wrapper: connect, read loops and heartbeats run as tasks here.
	 */
	protected static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(50);

	/**
	 * Writes and the disconnect queued after them run here one at a time, in the order they were
	 * asked for, so a message sent just before the close still goes out. The thread ends when idle.
	 */
	protected final ThreadPoolExecutor mWriter = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	protected Socket mSocket;

	protected SocketCallback mCallback;

	protected final FrameParser mFrameParser;

	public SocketWrapper(FrameParser frameParser) {
		mFrameParser = frameParser;
	}

	public void setCallback(SocketCallback callback) {
		mCallback = callback;
	}

	/**
	 * Requires connect() to have created mSocket first.
	 */
	public boolean isAlive() {
		return mSocket.isConnected() && !mSocket.isClosed();
	}

	public abstract String getHost();

	public abstract int getPort();

	private byte[] read() throws IOException {
		return mFrameParser.read(mSocket.getInputStream());
	}

	private void write(byte[] data) throws IOException {
		OutputStream os = mSocket.getOutputStream();
		mFrameParser.write(os, data);
	}

	/**
	 * Each call replaces mSocket with a new socket; timeout is in milliseconds. Returns true or
	 * throws.
	 */
	protected boolean connect(final SocketAddress address, final int timeout) throws IOException {
		mSocket = new Socket();
		mSocket.connect(address, timeout);
		return true;
	}

	/**
	 * Returns whether the socket was alive before closing. Shutdown failures are only logged so
	 * the socket is still closed.
	 */
	public boolean disconnect() {
		boolean ret = isAlive();
		if (!ret) {
			LogUtils.d(TAG, "close when socket has not established");
		}
		try {
			mSocket.shutdownInput();
		} catch (IOException e) {
			LogUtils.w(TAG, "", e);
		}
		try {
			mSocket.shutdownOutput();
		} catch (IOException e) {
			LogUtils.w(TAG, "", e);
		}
		Utils.closeSilently(mSocket);
		return ret;
	}

	protected abstract void onClosed();

	protected final Runnable mReaderRunnable = new Runnable() {
		@Override
		public void run() {
			// A CloseException, or a plain IOException such as a reset, reaches onClosed(), after
			// which isAlive() is false and the loop ends.
			while (isAlive()) {

				try {
					byte[] data = read();
					// A null frame is not passed on; it may mean the peer is gone.
					if (data == null) {
						LogUtils.w(TAG, "empty read result");
						// probe the connection; a failure means the peer is gone
						try {
							mSocket.sendUrgentData(0xFF);
						} catch (IOException e) {
							throw new CloseException("closed");
						}
					} else {
						Utils.printHexByteArray(TAG, data);
						if (mCallback != null) {
							mCallback.onByteAvailable(data);
						}
					}
				} catch (CloseException | IOException e) {
					LogUtils.w(TAG, "read thread exception", e);
					onClosed();
				}
			}
			LogUtils.i(TAG, "socket exit, suspend read thread");
		}
	};

	/**
	 * Write failures are only logged, so the sender is never told.
	 */
	protected final class WriteRunnable implements Runnable {
		private final byte[] data;

		public WriteRunnable(byte[] data) {
			this.data = data;
		}

		@Override
		public void run() {
			try {
				write(data);
			} catch (IOException e) {
				LogUtils.w(TAG, "", e);
			}
		}
	}

	public interface SocketCallback {
		void onByteAvailable(byte[] data);

		void onConnected();

		void onDisconnected(int code);
	}

}
