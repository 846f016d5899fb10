/*
 * Adds no framing: bytes are written as given, and a read returns whatever one stream read
 * delivers, up to 1024 bytes, so message boundaries are not kept.
 */
package com.cyrevel.apollo.communication.protocal.parser.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class RawFrame implements FrameParser {
	
    private static final String TAG = RawFrame.class.getSimpleName();
    private byte[] mBuffer;

    public RawFrame() {
        mBuffer = new byte[1024];
    }

    @Override
    public byte[] read(InputStream in) throws IOException {
        int length = in.read(mBuffer);
        // End of stream (-1) and a zero-byte read both give null.
        if(length <= 0) {
            return null;
        }
        // The copy keeps the returned array apart from the buffer, which the next read overwrites.
        return Arrays.copyOfRange(mBuffer, 0, length);
    }

    @Override
    public void write(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }
}
