/*
 * Gzip-compresses and decompresses whole byte arrays in memory. Both methods return null, not an
 * empty array, for null or empty input, and stream errors such as invalid gzip data surface as
 * IOException.
 */
package bravevex.lonicera.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtils {

	public static byte[] compress(byte[] data) throws IOException {
		byte[] result = null;
		if (data != null && data.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data, 0, data.length);
			gzip.flush();
			// close finishes the gzip stream and writes its trailer, so toByteArray has to come
			// after it.
			gzip.close();
			result = out.toByteArray();
		}
		return result;
	}

	public static byte[] uncompress(byte[] data) throws IOException {
		if (data != null && data.length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			int temp = 0;
			byte[] buffer = new byte[4192];
			// Reads 4192-byte chunks until end of stream; the output buffer grows as needed.
			while ((temp = gzip.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, temp);
			}
			out.flush();
			out.close();
			gzip.close();
			return out.toByteArray();
		}
		return null;
	}

}
