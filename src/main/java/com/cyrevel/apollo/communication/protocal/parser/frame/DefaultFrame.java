package com.cyrevel.apollo.communication.protocal.parser.frame;

import com.cyrevel.apollo.communication.protocal.exception.CloseException;
import com.cyrevel.apollo.utils.LogUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Default frame parser.
 */

public class DefaultFrame implements FrameParser {

	private static final String TAG = DefaultFrame.class.getSimpleName();
	private static final int POS_FIN = 7;
    private static final int FIN = 1;
    private static final int POS_MASK = 7;
    private static final int HAVE_MASK = 1;
    private static final int MASK_OPERATION = 0x0f;
    private static final int FRAME_CONTINUATION = 0;
    private static final int FRAME_BYTE = 1;
    private static final int FRAME_BINARY = 2;
    private static final int FRAME_TEXT = 4;
    private static final int FRAME_CLOSE = 8;
    private static final int FRAME_PING = 9;
    private static final int FRAME_PONG = 10;
    private static final int LENGTH_TWO_BIT = 126;
	private static final int LENGTH_EIGHT_BIT = 127;
	
	private byte[] mBuffer;
	private byte[] mTwoBitBuffer;
	private byte[] mEightBitBuffer;
	
	public DefaultFrame() {
		mBuffer = new byte[1024];
		mTwoBitBuffer = new byte[2];
		mEightBitBuffer = new byte[8];
	}
	
	
	@Override
	public byte[] read(InputStream in) throws IOException {
        int frameHead = in.read();
        if(frameHead < 0) {
        	LogUtils.e(TAG, "frameHead EOF");
        	return null;
        }
        // A frame that is not final, or of another kind, is still read whole and then dropped, so
        // the next read starts at the next frame.
        boolean drop = false;
        // frameHead is 0..255 here, so shifting by 7 leaves only the top bit.
        if((frameHead >> POS_FIN) != FIN) {
        	LogUtils.e(TAG, "frameHead not FIN");
        	drop = true;
        }
        int op = frameHead & MASK_OPERATION;
        if(op == FRAME_CLOSE) {
        	throw new CloseException("closed");
        }else if(op != FRAME_BYTE) {
        	LogUtils.e(TAG, "frameHead not byte");
        	// Only the frame kinds named here are read past. Any other head is no frame, such as
        	// a connection probe's 0xFF that arrives in line, and nothing more is read for it.
        	if (op != FRAME_CONTINUATION && op != FRAME_BINARY && op != FRAME_TEXT
        			&& op != FRAME_PING && op != FRAME_PONG) {
        		return null;
        	}
        	drop = true;
        }
        int payloadHead = in.read();
        if (payloadHead < 0) {
        	LogUtils.d(TAG, "payloadHead error");
        	return null;
        }
		int payloadLength = 0;
		// The top bit of the length byte is dropped; 0..125 is the length itself, 126 means two
		// length bytes follow and 127 eight.
		int byteCount = payloadHead & 0x7f;
		if (byteCount == LENGTH_EIGHT_BIT) {
			// Big-endian; DataInputStream reads just these eight bytes from the stream. A length
			// past an int's range can't be a frame of this format.
			long length = new DataInputStream(in).readLong();
			if (length < 0 || length > Integer.MAX_VALUE) {
				throw new IOException("frame length out of range: " + length);
			}
			payloadLength = (int) length;
        } else if (byteCount == LENGTH_TWO_BIT) {
            int read = 0;
			do {
				int count = in.read(mTwoBitBuffer, read, 2 - read);
				if (count < 0) {
					throw new EOFException("stream ended while reading payload length");
				}
				read += count;
			} while (read != 2);
			LogUtils.v(TAG, "read " + read + " bytes[" + mTwoBitBuffer[0] + "|" + mTwoBitBuffer[1] + "]");
			// Big-endian, masked because Java bytes are signed: 0x01, 0x2C gives 256 + 44 = 300.
			payloadLength = ((0xff & mTwoBitBuffer[0]) << 8) | (0xff & mTwoBitBuffer[1]);
        } else {
        	payloadLength = byteCount;
        }
        LogUtils.v(TAG, "payload len = " + payloadLength);

        // grow the buffer so payloads larger than it can be read
        if (payloadLength > mBuffer.length) {
        	// The buffer only grows and is reused across calls, so one instance must not be read
        	// from two threads at once.
        	mBuffer = new byte[payloadLength];
        }

        int read = 0;
		while (read != payloadLength) {
			int count = in.read(mBuffer, read, payloadLength - read);
			if (count < 0) {
				throw new EOFException("stream ended while reading payload");
			}
			read += count;
		}
		
		LogUtils.v(TAG, "read actually = " + read);
		
		if (read > 0 && !drop) {
			// Copied out because the next read overwrites mBuffer.
			return Arrays.copyOfRange(mBuffer, 0, read);
		} else {
			return null;
		}
	}

	@Override
	public void write(OutputStream out, byte[] bytes) throws IOException {
		int length = bytes.length;
        // 1 << 7 | 1 = 0x81: a final frame with the byte opcode, and no mask bit.
        int first = 1 << POS_FIN | FRAME_BYTE;
        
		out.write(first);
		// Up to 125 bytes fit the length byte; up to 65535 sends 126 then two big-endian bytes, e.g.
		// 300 gives 126, 0x01, 0x2C; larger sends 127 then eight big-endian bytes.
		if (length < LENGTH_TWO_BIT) {
			out.write(length);

		} else if (length <= 0xffff) {
			out.write(LENGTH_TWO_BIT);
			out.write(bytes.length >> 8);
			out.write(bytes.length & 0xff);
		} else {
			out.write(LENGTH_EIGHT_BIT);
			new DataOutputStream(out).writeLong(bytes.length);
		}

		out.write(bytes);
		out.flush();
	}
}
