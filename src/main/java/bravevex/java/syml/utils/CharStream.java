/*
 * Loads all input into a char array up front, then walks it one character at a time: consume
 * advances, peek returns the current character, and reset rewinds. Each constructor calls consume
 * once, so peek returns the first character right after construction. Line and column track the
 * current character and change only inside consume.
 */
package bravevex.java.syml.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * 输入流，将输入字符串转换成字符数组
 * 
 */
public class CharStream {

	/**
	 * 输入流结束标记
	 */
	public static final char EOF = 0;

	/**
	 * 代表字符在buff中的位置
	 */
	private int pos = -1;
	/**
	 * 当前行号
	 */
	private int line = 1;
	/**
	 * 列号
	 */
	private int column = 0;
	/**
	 * 下一个字符
	 */
	private char next = EOF;

	/**
	 * 数据
	 */
	private final char[] data;

	/**
	 * 数据长度
	 */
	private final int size;

	/**
	 * @param reader
	 *            输入字符流
	 * @throws IOException
	 *             读取异常
	 */
	public CharStream(Reader reader) throws IOException {
		if (reader == null) {
			throw new NullPointerException("reader can't be null.");
		}
		try {
			char[] buff = new char[1024 * 2];

			int offset = 0;
			int n = 0;
			while ((n = reader.read(buff, offset, 1024)) != -1) {
				offset += n;
				// Grows the buffer while fewer than 1025 slots remain past offset, so the next
				// read of up to 1024 chars always fits.
				if (buff.length <= offset + 1024 + 1) {
					// 长度不够，扩哦容量乘以2
					char[] newBuff = Arrays.copyOf(buff, buff.length * 2);
					buff = newBuff;
				}
			}

			this.data = buff;
			this.size = offset;// 实际读取的字符数
			consume();
		} finally {
			reader.close();
		}
	}

	/**
	 * @param str
	 *            待解析字符串
	 */
	public CharStream(String str) {
		if (str == null) {
			throw new NullPointerException("str can't be null.");
		}
		this.data = str.toCharArray();
		this.size = str.length();
		consume();
	}

	public CharStream(InputStream inputStream) throws IOException {
		this(new InputStreamReader(inputStream));
	}

	/**
	 * 消化当前字符，向后移动一位
	 */
	public void consume() {
		if (pos + 1 >= size) {// 已读到末尾
			if (next != EOF) {// 消耗字符至尾部，需要向下标加1
				next = EOF;
				column++;
			}

			return;
		}

		// 下标向右移动一位
		next = data[++pos];
		// 换行为\n或者\r或者\r\n，调整换行符为\n
		if (next == '\r') {
			next = '\n';
			if (pos + 1 < size && data[pos + 1] == '\n') {
				pos++;
			}
		}
		if (next == '\n') {// 换行
			line++;
			column = 0;
		} else if (next != EOF) {// 没有换行，下一个字符为合法字符
			column++;
		}
	}

	/**
	 * 查看当前字符是什么
	 * 
	 * @return 当前字符
	 */
	public char peek() {
		return next;
	}

	/**
	 * @return 是否读完了整个流
	 */
	public boolean isEOF() {
		return next == EOF;
	}

	/**
	 * 将流的读取位置重新定位到开头
	 */
	public void reset() {
		this.pos = -1;
		this.line = 1;
		this.column = 0;
		this.next = EOF;
		consume();
	}

	/**
	 * @return 字符总数
	 */
	public int size() {
		return size;
	}

	/**
	 * 返回当前字符所在的行号
	 * 
	 * @return 当前字符所在的行号
	 */
	public int getLineNumber() {
		return line;
	}

	/**
	 * 返回当前字符所在的列号
	 * 
	 * @return 当前字符所在的列号
	 */
	public int getColumnNumber() {
		return column;
	}

	public String toString() {
		return new String(this.data, 0, this.size);
	}

}
