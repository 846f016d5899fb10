/*
 * Holds each registered callback with a flag that chooses how it is told of events. Subclasses
 * call the notify methods once per callback, and each either posts the call to the main looper or
 * runs it on the calling thread. The map is concurrent, so registering, unregistering and
 * notifying may come from different threads. parseObject turns a received payload into the parser
 * type given at construction by calling that class's public byte[] constructor through reflection.
 */
package com.cyrevel.apollo.communication.common;

import android.os.Handler;
import android.os.Looper;

import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseConnection<T extends DataParser> implements Connection<T> {

	private static final String TAG = BaseConnection.class.getSimpleName();

	protected Handler mMainHandler;
	/**
	 * A ConcurrentHashMap refuses null keys, so registering or notifying with a null callback
	 * throws NullPointerException.
	 */
	protected ConcurrentHashMap<ConnectionCallback<T>, Boolean> mObservers;//the boolean means whether notify on main thread
	private Class<T> mDataParserClass;

	public BaseConnection(Class<T> klass) {
		mMainHandler = new Handler(Looper.getMainLooper());
		mObservers = new ConcurrentHashMap<ConnectionCallback<T>, Boolean>();
		mDataParserClass = klass;
	}

	/**
	 * Returns true only for a new callback. A callback already held as direct is switched to
	 * main-looper delivery, and false is returned.
	 */
	@Override
	public boolean registerCallback(ConnectionCallback<T> callback) {
		if (mObservers.containsKey(callback)) {
			Boolean mainThreadNotifyState = mObservers.get(callback);
			if (!mainThreadNotifyState) {
				mObservers.put(callback, true);
			}
			return false;
		}
		mObservers.put(callback, true);
		return true;
	}

	/**
	 * Mirrors registerCallback with the flag false, so events run on whichever thread raises them.
	 * A callback already held for main-looper delivery is switched to direct.
	 */
	public boolean registerDirectCallback(ConnectionCallback<T> callback) {
		if (mObservers.containsKey(callback)) {
			Boolean mainThreadNotifyState = mObservers.get(callback);
			if (mainThreadNotifyState) {
				mObservers.put(callback, false);
			}
			return false;
		}
		mObservers.put(callback, false);
		return true;
	}

	/**
	 * A true flag posts to the main looper and false calls back at once; a posted event reads
	 * getInfo() when it runs, not when it was raised. A callback unregistered meanwhile, on another
	 * thread, has no flag and is skipped.
	 */
	protected void notifyConnected(final ConnectionCallback<T> callback) {
		Boolean onMain = mObservers.get(callback);
		if (onMain == null) {
			return;
		}
		if (onMain) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onConnected(getInfo());
				}
			});
		} else {
			callback.onConnected(getInfo());
		}
	}

	protected void notifyDisconnected(final ConnectionCallback<T> callback, final int code) {
		Boolean onMain = mObservers.get(callback);
		if (onMain == null) {
			return;
		}
		if (onMain) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onDisconnected(getInfo(), code);
				}
			});
		} else {
			callback.onDisconnected(getInfo(), code);
		}
	}

	protected void notifyRawMessage(final ConnectionCallback<T> callback, final byte[] data) {
		Boolean onMain = mObservers.get(callback);
		if (onMain == null) {
			return;
		}
		if (onMain) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onRawMessage(data);
				}
			});
		} else {
			callback.onRawMessage(data);
		}
	}

	protected void notifyMessage(final ConnectionCallback<T> callback, final T data) {
		Boolean onMain = mObservers.get(callback);
		if (onMain == null) {
			return;
		}
		if (onMain) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMessage(getInfo(), data);
				}
			});
		} else {
			callback.onMessage(getInfo(), data);
		}
	}

	@Override
	public void unregisterCallback(ConnectionCallback<T> callback) {
		mObservers.remove(callback);
	}

	/**
	 * Looks up the parser class's public constructor that takes byte[], since content.getClass()
	 * is byte[].class; a null content throws NullPointerException there. Any reflection failure is
	 * logged and leaves null, including an exception thrown inside the constructor and wrapped as
	 * InvocationTargetException. For example, MessageParser catches its own parse error and keeps
	 * a null object, which the return test below also turns into null.
	 */
	@SuppressWarnings("unchecked")
	protected final T parseObject(byte[] content) {
		if (mDataParserClass == null) {
			return null;
		}
		T object = null;
		try {
			Constructor<T> constructor = mDataParserClass.getConstructor(content.getClass());
			object = constructor.newInstance(content);
		} catch (NoSuchMethodException e) {
			LogUtils.w(TAG, "1", e);
		} catch (IllegalAccessException e) {
			LogUtils.w(TAG, "2", e);
		} catch (InstantiationException e) {
			LogUtils.w(TAG, "3", e);
		} catch (InvocationTargetException e) {
			LogUtils.w(TAG, "4", e);
		}
		// A parser that could not make its object counts as no parse.
		return object == null || object.get() == null ? null : object;
	}
}
