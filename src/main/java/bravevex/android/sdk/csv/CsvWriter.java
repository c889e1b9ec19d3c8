/*
 * Writes CSV through a buffered writer: firstColumn decides whether a delimiter goes before the
 * next field, and endRecord writes CR LF and resets it. Output can stay in the buffer until close,
 * which flushes it and closes the stream.
 */
package bravevex.android.sdk.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 逐个字段写CSV记录。含分隔符、双引号或换行的字段用双引号包围，其中的双引号写成两个。
 */
public class CsvWriter {

    private final Writer writer;
    private final char delimiter;
    private boolean firstColumn = true;

    public CsvWriter(OutputStream outputStream, char delimiter, Charset charset) {
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
        this.delimiter = delimiter;
    }

    /**
     * 写入当前记录的下一个字段，null写为空字段
     */
    public void write(String value) throws IOException {
        // A delimiter goes before every field except the first, so a null value still keeps its
        // column; write("a"), write(null), write("b") gives a,,b.
        if (!firstColumn) {
            writer.write(delimiter);
        }
        firstColumn = false;
        if (value == null) {
            return;
        }
        if (value.indexOf(delimiter) >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            writer.write('"');
            writer.write(value.replace("\"", "\"\""));
            writer.write('"');
        } else {
            writer.write(value);
        }
    }

    public void writeValues(String[] values) throws IOException {
        for (String value : values) {
            write(value);
        }
    }

    /**
     * 结束当前记录
     */
    public void endRecord() throws IOException {
        writer.write("\r\n");
        firstColumn = true;
    }

    public void close() throws IOException {
        writer.close();
    }
}
