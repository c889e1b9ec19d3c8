/*
 * Computes MD5 digests as 32-character uppercase hex strings from byte arrays, strings, streams
 * and files. One shared MessageDigest serves every call, so each method that touches it is
 * synchronized on the class and resets it first; the String and File overloads funnel into those.
 */
package bravevex.lonicera.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	private static MessageDigest MD;
	static {
		try {
			MD = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Without MD5 the class fails to initialize, so every later use of it fails too.
			throw new RuntimeException(ex);
		}
	}

	public static synchronized String digest(byte[] input) {
		MD.reset();
		return toHexString(MD.digest(input));
	}

	public static synchronized String digest(byte[] input, int offset, int len) {
		MD.reset();
		MD.update(input, offset, len);
		return toHexString(MD.digest());
	}

	public static String digest(String str) {
		// Uses the platform default charset, so the same text can hash differently between
		// platforms; the Charset overload fixes the encoding.
		return digest(str.getBytes());
	}

	public static String digest(String str, Charset charset) {
		return digest(str.getBytes(charset));
	}

	public static synchronized String digest(InputStream input) throws IOException {
		MD.reset();
		byte[] buf = new byte[4096];
		int len = 0;
		try {
			while ((len = input.read(buf)) != -1) {
				MD.update(buf, 0, len);
			}
		} finally {
			try {
				// The stream is closed even when reading fails; a failure to close is only
				// printed.
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return toHexString(MD.digest());
	}

	public static String digest(File input) throws IOException {
		// The stream opened here is closed by digest(InputStream).
		FileInputStream fin = new FileInputStream(input);
		return digest(fin);
	}

	private static String toHexString(byte[] bytes) {
		StringBuilder b = new StringBuilder(bytes.length * 2);
		for (byte element : bytes) {
			// High nibble first; & 0xf removes sign extension, so byte -1 gives "FF".
			b.append("0123456789ABCDEF".charAt((element >> 4) & 0xf));
			b.append("0123456789ABCDEF".charAt(element & 0xf));
		}
		return b.toString();
	}

}
