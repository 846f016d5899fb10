/*
 * Inherits raw framing unchanged, adding only a private tag constant.
 */
package com.cyrevel.apollo.communication.protocal.parser.frame;

public class IPCFrame extends RawFrame {
	private static final String TAG = IPCFrame.class.getSimpleName();
}
