package com.cyrevel.apollo.communication.protocal.parser.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Define a parser which can perform how to read a frame and how to write one.
 */

public interface FrameParser {
	
	/**
	 * Returns one frame's payload, or null when nothing usable was read.
	 */
	byte[] read(InputStream in) throws IOException;
	
	void write(OutputStream out, byte[] bytes) throws IOException;

}
