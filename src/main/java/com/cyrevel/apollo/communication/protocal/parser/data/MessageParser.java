/*
 * Converts between bytes and Message by way of UTF-8 text: incoming bytes are decoded and handed
 * to Message.parse, and outgoing messages go through Message.toRawString.
 */
package com.cyrevel.apollo.communication.protocal.parser.data;

import com.cyrevel.apollo.business.communication.protocal.Message;

import java.nio.charset.Charset;

/**
 * Data parser uses {@link Message} as its business data format.
 */

public class MessageParser extends DataParser<Message> {

	private static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Leaves both data and object null.
	 */
	public MessageParser() {
	}

	public MessageParser(byte[] data) {
		super(data);
	}

	public MessageParser(Message message) {
		super(message);
	}

	@Override
	protected Message toObject() {
		// Any parse exception is printed and yields null, which parseObject then treats as no
		// parse.
		try {
			return Message.parse(new String(data, CHARSET));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected byte[] toBytes() {
		return Message.toRawString(object).getBytes(CHARSET);
	}
}
