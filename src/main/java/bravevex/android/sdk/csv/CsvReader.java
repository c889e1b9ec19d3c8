/*
 * Parses CSV from a buffered reader one record per readRecord call, keeping one character of
 * lookahead in next so that doubled quotes and CR LF line ends can be recognised. readRecord
 * refills the values list, which getColumnCount and get read until the next call replaces it.
 * close closes the underlying reader.
 */
package bravevex.android.sdk.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 逐条读取CSV记录。字段可用双引号包围，引号内可含分隔符、换行和成对的双引号("")。
 */
public class CsvReader {

    private final Reader reader;
    private final char delimiter;
    private final List<String> values = new ArrayList<>();
    /**
     * -2 means no character is buffered; -1 is already the reader's end-of-stream value, so a
     * distinct sentinel is needed.
     */
    private int next = -2;

    public CsvReader(String fileName, char delimiter, Charset charset) throws IOException {
        this(new InputStreamReader(new FileInputStream(fileName), charset), delimiter);
    }

    public CsvReader(InputStream inputStream, char delimiter, Charset charset) {
        this(new InputStreamReader(inputStream, charset), delimiter);
    }

    private CsvReader(Reader reader, char delimiter) {
        this.reader = new BufferedReader(reader);
        this.delimiter = delimiter;
    }

    /**
     * 读取一段CSV文本，以逗号分隔
     */
    public static CsvReader parse(String text) {
        return new CsvReader(new StringReader(text == null ? "" : text), ',');
    }

    private int peek() throws IOException {
        if (next == -2) {
            next = reader.read();
        }
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        return c;
    }

    /**
     * 读取下一条记录
     *
     * @return 没有更多记录时返回false
     */
    public boolean readRecord() throws IOException {
        values.clear();
        // End of input before any character means there are no more records, so text ending in a
        // line break does not give an extra empty record.
        if (peek() == -1) {
            return false;
        }
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean fieldStart = true;
        while (true) {
            int c = read();
            if (c == -1) {
                values.add(field.toString());
                return true;
            }
            if (quoted) {
                // Inside quotes, a doubled quote becomes one literal quote, and a single quote
                // ends the quoted part; the quoted text "a""b" becomes a"b.
                if (c == '"') {
                    if (peek() == '"') {
                        read();
                        field.append('"');
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"' && fieldStart) {
                quoted = true;
                fieldStart = false;
            } else if (c == delimiter) {
                values.add(field.toString());
                field.setLength(0);
                fieldStart = true;
            } else if (c == '\r' || c == '\n') {
                // CR LF is consumed as one line end; without this, the leftover LF would be read
                // as a separate empty record on the next call.
                if (c == '\r' && peek() == '\n') {
                    read();
                }
                values.add(field.toString());
                return true;
            } else {
                field.append((char) c);
                fieldStart = false;
            }
        }
    }

    public int getColumnCount() {
        return values.size();
    }

    /**
     * 当前记录第index列的值，超出列数时返回空字符串
     */
    public String get(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }

    public void close() throws IOException {
        reader.close();
    }
}
