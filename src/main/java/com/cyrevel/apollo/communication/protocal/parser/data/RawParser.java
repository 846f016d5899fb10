/*
 * Keeps data and object as the same array: the constructors and setters assign both directly, and
 * toObject and toBytes just return data.
 */
package com.cyrevel.apollo.communication.protocal.parser.data;

/**
 * Data parser uses raw byte[] data as its business data format.
 */

public class RawParser extends DataParser<byte[]> {

	public RawParser(byte[] data) {
		super();
		this.data = data;
		object = data;
	}

	public RawParser() {
		super();
	}

	/**
	 * Returns data, which equals object as long as only this class's setters change them.
	 */
	public byte[] getObject() {
		return data;
	}

	public void setObject(byte[] object) {
		this.data = object;
		this.object = object;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		object = data;
	}

	@Override
	protected byte[] toObject() {
		return data;
	}

	@Override
	protected byte[] toBytes() {
		return data;
	}

}
