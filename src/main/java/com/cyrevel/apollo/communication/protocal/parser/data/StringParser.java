/*
 * Converts between bytes and String using UTF-8 in both directions.
 */
package com.cyrevel.apollo.communication.protocal.parser.data;

import java.nio.charset.Charset;

/**
 * Data parser uses String as its business data format.
 */

public class StringParser extends DataParser<String> {

	private static final String TAG = StringParser.class.getSimpleName();
	private static final Charset CHARSET = Charset.forName("UTF-8");

	public StringParser(byte[] data) {
		super(data);
	}

	public StringParser(String string) {
		super(string);
	}

	@Override
	protected String toObject() {
		// Malformed UTF-8 sequences are replaced with the replacement character rather than
		// throwing.
		return new String(data, CHARSET);
	}

	@Override
	protected byte[] toBytes() {
		// A null string here throws NullPointerException during construction.
		return object.getBytes(CHARSET);
	}
}
