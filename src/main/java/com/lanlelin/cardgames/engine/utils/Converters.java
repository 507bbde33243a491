package com.lanlelin.cardgames.engine.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Converters {
	/**
	 * Reads the stream to its end as UTF-8 text, bufSize characters at a time.
	 */
	public static String slurp(InputStream is, int bufSize) {
		StringBuilder out = new StringBuilder();
		char[] buffer = new char[bufSize];
		try {
			Reader in = new InputStreamReader(is, "UTF-8");
			for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;) {
				out.append(buffer, 0, n);
			}
		} catch (IOException ex) {
			// what was read so far is returned
		}
		return out.toString();
	}
}
