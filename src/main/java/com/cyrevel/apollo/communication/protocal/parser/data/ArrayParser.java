/*
 * Parser stub: decoding always yields a null object and encoding an empty array, whatever the
 * input.
 */
package com.cyrevel.apollo.communication.protocal.parser.data;

public class ArrayParser<T> extends DataParser<T> {
	public ArrayParser(byte[] data) {
		super(data);
	}

	public ArrayParser(T object) {
		super(object);
	}

	@Override
	protected T toObject() {
		return null;
	}

	@Override
	protected byte[] toBytes() {
		return new byte[0];
	}
}
