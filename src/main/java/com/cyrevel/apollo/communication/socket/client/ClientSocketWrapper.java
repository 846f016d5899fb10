package com.cyrevel.apollo.communication.socket.client;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.protocal.parser.frame.FrameParser;
import com.cyrevel.apollo.communication.socket.SocketWrapper;
import com.cyrevel.apollo.utils.Constants;
import com.cyrevel.apollo.utils.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * States cycle UNKNOWN, CONNECTING, CONNECTED, DISCONNECTING, back to UNKNOWN; connecting runs on
 * the shared pool and disconnecting on this wrapper's writer, after the writes queued before it.
 */
public class ClientSocketWrapper extends SocketWrapper {
	private static final String TAG = ClientSocketWrapper.class.getSimpleName();

	/**
	 * Seconds, used as both the first delay and the gap between heartbeats.
	 */
	private static final int HEART_BEAT_DELAY = 10;

	/**
	 * onDisconnected codes: 1000 stop while alive, 1001 stop while dead, 1002 connect threw, 1003
	 * heartbeat failed, 1004 connect returned false, 1005 reader found the peer closed.
	 */
	private static final int STATE_UNKNOWN = -1;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCONNECTING = 3;

	/**
	 * Volatile because pool threads write it while callers read it.
	 */
	private volatile int mState = STATE_UNKNOWN;
	private InetSocketAddress mServerAddress;
	private int mConnectTimeOut;

	private ScheduledFuture mHeartBeatTask;

	private final Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Skips a queued task that stop() has already ended.
			if (mState != STATE_CONNECTING) {
				mState = STATE_UNKNOWN;
				return;
			}
			LogUtils.d(TAG, "start execute connect task");
			LogUtils.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			try {
				boolean ret = connect();
				if (ret) {
					LogUtils.d(TAG, "connect result TRUE");
					// A stop() made while connecting is carried out now, as for a connected socket.
					synchronized (ClientSocketWrapper.this) {
						if (mState == STATE_DISCONNECTING) {
							mWriter.submit(mDisconnectRunnable);
							return;
						}
						// Must be CONNECTED before the reader starts, or its isAlive() loop exits at
						// once.
						mState = STATE_CONNECTED;
					}
					EXECUTOR.submit(mReaderRunnable);
					if (mCallback != null) {
						mCallback.onConnected();
					}
					scheduleHeartBeatTask();

				} else {
					LogUtils.d(TAG, "connect result FALSE");
					mState = STATE_UNKNOWN;
					disconnect();
					if (mCallback != null) {
						mCallback.onDisconnected(Connection.DISCONNECT_CONNECTION_EXIST);
					}
				}

			} catch (IOException e) {
				LogUtils.w(TAG, "", e);
				mState = STATE_UNKNOWN;
				disconnect();
				if (mCallback != null) {
					mCallback.onDisconnected(Connection.DISCONNECT_TARGET_UNREACHABLE);
				}
			}
			LogUtils.d(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			LogUtils.d(TAG, "end execute connect task");
		}
	};

	private void scheduleHeartBeatTask() {
		// Only one heartbeat per wrapper; a previous one is cancelled first.
		cancelHeartBeatTask();
		mHeartBeatTask = EXECUTOR.scheduleWithFixedDelay(mHeartBeat, HEART_BEAT_DELAY, HEART_BEAT_DELAY,
				TimeUnit.SECONDS);
	}

	private void cancelHeartBeatTask() {
		if (mHeartBeatTask != null) {
			mHeartBeatTask.cancel(false);
		}
	}

	protected final Runnable mHeartBeat = new Runnable() {
		@Override
		public void run() {
			if (isAlive()) {
				try {
					mSocket.sendUrgentData(0xFF);
				} catch (IOException e) {
					LogUtils.e(TAG, "", e);
					mState = STATE_UNKNOWN;
					cancelHeartBeatTask();
					disconnect();
					if (mCallback != null) {
						mCallback.onDisconnected(Connection.DISCONNECT_HEART_BEAT_TIME_OUT);
					}
				}
			}
		}
	};

	private final Runnable mDisconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (mState != STATE_DISCONNECTING) {
				return;
			}
			// disconnect() asks isAlive(), which the state already denies, so the socket is asked.
			boolean result = ClientSocketWrapper.super.isAlive();
			mState = STATE_UNKNOWN;
			disconnect();
			if (mCallback != null) {
				mCallback.onDisconnected(result ? Connection.DISCONNECT_CLOSE : Connection.DISCONNECT_UNKNOWN);
			}
			cancelHeartBeatTask();
		}
	};

	public ClientSocketWrapper(final InetSocketAddress address, FrameParser frameParser) {
		// Default connect timeout: 3 minutes.
		this(address, Constants.DEFAULT_SOCKET_TIME_OUT, frameParser);
	}

	public ClientSocketWrapper(final InetSocketAddress address, final int timeout, FrameParser frameParser) {
		super(frameParser);
		if (address == null) {
			throw new NullPointerException("Socket address should not be null");
		}
		mServerAddress = address;
		mConnectTimeOut = timeout;
	}

	public void start() {
		// Only legal from UNKNOWN; calling it while connecting, connected or disconnecting throws.
		if (mState == STATE_UNKNOWN) {
			mState = STATE_CONNECTING;
			EXECUTOR.submit(mConnectRunnable);
		} else {
			throw new IllegalStateException("start client socket occur error " + mState);
		}

	}

	@Override
	public boolean isAlive() {
		return mState == STATE_CONNECTED && super.isAlive();
	}

	@Override
	public String getHost() {
		return mServerAddress.getAddress().getHostAddress();
	}

	@Override
	public int getPort() {
		return mServerAddress.getPort();
	}

	/**
	 * A close that stop() or a failed heartbeat started is reported there; only a loss that the
	 * reader finds while connected is reported here.
	 */
	@Override
	protected void onClosed() {
		if (mState != STATE_CONNECTED) {
			return;
		}
		mState = STATE_UNKNOWN;
		cancelHeartBeatTask();
		disconnect();
		if (mCallback != null) {
			mCallback.onDisconnected(Connection.DISCONNECT_REMOTE_LOST);
		}
	}

	public void sendMessage(byte[] content) {
		mWriter.submit(new WriteRunnable(content));
	}

	public synchronized void stop() {
		// A stop while connecting is left to the connect task, which closes the socket once it is
		// up; otherwise it has no effect unless connected.
		if (mState == STATE_CONNECTING) {
			mState = STATE_DISCONNECTING;
		} else if (mState == STATE_CONNECTED) {
			mState = STATE_DISCONNECTING;
			mWriter.submit(mDisconnectRunnable);
		}
	}

	private boolean connect() throws IOException {
		// Returning false here is reported as code 1004.
		if (isAlive()) {
			LogUtils.w(TAG, "attempt to connect when socket is alive!");
			return false;
		}
		if (mSocket != null && mSocket.getInetAddress() != null
				&& assetAddress(mSocket.getInetAddress(), mServerAddress.getAddress())) {
			LogUtils.w(TAG, "new socket address is same as old socket address " + getHost());
		}

		return connect(mServerAddress, mConnectTimeOut);
	}

	/**
	 * Compares textual host addresses case-insensitively, so IPv6 hex digits match in either case.
	 */
	public static boolean assetAddress(InetAddress src, InetAddress dest) {
		return src.getHostAddress().equalsIgnoreCase(dest.getHostAddress());
	}

}
