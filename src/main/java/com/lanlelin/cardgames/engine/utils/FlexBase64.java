package com.lanlelin.cardgames.engine.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Base64 text of saved game states.
 */
public class FlexBase64 {
	/**
	 * Encodes the buffer's remaining bytes; with wrap, in lines of 76 characters.
	 */
	public static String encodeString(ByteBuffer source, boolean wrap) throws IOException {
		ByteBuffer copy = source.duplicate();
		byte[] bytes = new byte[copy.remaining()];
		copy.get(bytes);
		return (wrap ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(bytes);
	}

	public static ByteBuffer decode(String source) throws IOException {
		try {
			return ByteBuffer.wrap(Base64.getMimeDecoder().decode(source));
		} catch (IllegalArgumentException ex) {
			throw new IOException(ex);
		}
	}
}
