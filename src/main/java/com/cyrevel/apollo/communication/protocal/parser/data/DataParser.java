package com.cyrevel.apollo.communication.protocal.parser.data;

/**
 * Defines a parser which parse the upper layer business data from the raw data.
 */

public abstract class DataParser<T> {

	protected byte[] data;

	protected T object;

	/**
	 * Leaves both data and object null.
	 */
	public DataParser() {

	}

	/**
	 * The converters run before the subclass constructor body, so overrides must not depend on
	 * subclass fields.
	 */
	public DataParser(byte[] data) {
		this.data = data;
		object = toObject();
	}

	public DataParser(T object) {
		this.object = object;
		data = toBytes();
	}

	public final T get() {
		return object;
	}

	public final byte[] getBytes() {
		return data;
	}

	protected abstract T toObject();

	protected abstract byte[] toBytes();
}
