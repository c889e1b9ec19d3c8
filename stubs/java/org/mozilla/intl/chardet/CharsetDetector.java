/*
 * Small replacement for the charset detector that utils/CharsetUtils calls, which no Maven
 * repository serves under this name. It reads the start of the file and answers from the byte
 * order mark, else the first of UTF-8 and GB18030 that decodes the bytes without error, else
 * "nomatch".
 */
package org.mozilla.intl.chardet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class CharsetDetector {

    private static final int MAX_BYTES = 64 * 1024;

    public static String detectCharset(File file) throws IOException {
        byte[] buffer = new byte[MAX_BYTES];
        int length = 0;
        InputStream in = new FileInputStream(file);
        try {
            int n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
        } finally {
            in.close();
        }
        boolean truncated = length == buffer.length;

        if (length >= 3 && (buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB && (buffer[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (length >= 2 && (buffer[0] & 0xFF) == 0xFE && (buffer[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (length >= 2 && (buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        for (String name : new String[]{"UTF-8", "GB18030"}) {
            if (decodes(buffer, length, !truncated, name)) {
                return name;
            }
        }
        return "nomatch";
    }

    /**
     * With endOfInput false, a multi-byte character cut at the end of the buffer is not an error.
     */
    private static boolean decodes(byte[] bytes, int length, boolean endOfInput, String charsetName) {
        CharsetDecoder decoder = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        CharBuffer out = CharBuffer.allocate(length + 1);
        CoderResult result = decoder.decode(ByteBuffer.wrap(bytes, 0, length), out, endOfInput);
        return !result.isError();
    }
}
