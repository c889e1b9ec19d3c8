/*
 * Builds and parses a flat text record: the write methods append fields to a buffer, and the read
 * methods consume them from the front through the pos cursor. The cursor starts at 0 and moves
 * past each field's separator. A Parcelable writes its fields here, and its Creator reads them
 * back in the same order and type. toString gives the text to store, and the String constructor
 * reloads it for reading.
 */
package bravevex.java.syml.utils;

/**
 * Text encoding: each value is written in its string form followed by '|', and read back up to the
 * next single '|' (a string's own '|' is written doubled). Values must be read in the order they
 * were written.
 */
public class Parcel {
	/**
	 * null值用字符串NULL代替
	 */
	public static final String NULL = "NULL";
	/**
	 * 各个字段之间的分隔符
	 */
	public static final char separator = '|';
	private StringBuffer buffer;
	private int pos;

	public Parcel(String content) {
		this.buffer = new StringBuffer(content);
	}

	public Parcel() {
		this.buffer = new StringBuffer(1024);
	}

	public void writeBoolean(boolean val) {
		this.buffer.append(val);
		this.buffer.append(separator);

	}

	public final void writeByte(byte val) {
		this.buffer.append(val);
		this.buffer.append(separator);
	}

	public final void writeInt(int val) {
		this.buffer.append(val);
		this.buffer.append(separator);
	}

	public final void writeLong(long val) {
		this.buffer.append(val);
		this.buffer.append(separator);
	}

	public final void writeFloat(float val) {
		this.buffer.append(val);
		this.buffer.append(separator);
	}

	public final void writeDouble(double val) {
		this.buffer.append(val);
		this.buffer.append(separator);
	}

	/**
	 * 将字符串添加到parcel中，把分隔符替换成两个分隔符
	 * 
	 * @param val
	 */
	public final void writeString(String val) {
		if (val == null) {
			this.buffer.append(NULL);
			this.buffer.append(separator);
			return;
		}
		// Doubling lets readString tell a literal separator from the end of the field.
		String s = val.contains(val) ? val.replace("" + separator, ""
				+ separator + separator) : val;
		this.buffer.append(s);
		this.buffer.append(separator);
	}

	public final boolean readBoolean() {
		return Boolean.valueOf(readString());
	}

	public final byte readByte() {
		return Byte.valueOf(readString());
	}

	public final int readInt() {
		return Integer.valueOf(readString());
	}

	public final long readLong() {
		return Long.valueOf(readString());
	}

	public final float readFloat() {
		return Float.valueOf(readString());
	}

	public final double readDouble() {
		return Double.valueOf(readString());
	}

	public String readString() {
		// Trace for a field written as a||b|: the doubled pair is skipped two characters at a
		// time, and the scan stops at the lone separator, giving "a|b" and leaving pos just after
		// it. Reading beyond the last field throws from charAt.
		int end = this.pos;
		while (this.buffer.charAt(end) != separator
				|| (end + 1 < this.buffer.length() && this.buffer.charAt(end + 1) == separator)) {
			end += this.buffer.charAt(end) == separator ? 2 : 1;
		}
		String result = this.buffer.substring(pos, end).replace("" + separator + separator,
				"" + separator);
		// 结束位置放的是分隔符的位置,所以往后退一位
		pos = end + 1;
		// Any field that reads as NULL, including a written string with that text, comes back as
		// null.
		return NULL.equals(result) ? null : result;
	}

	public String toString() {
		return this.buffer.toString();
	}

	public static void main(String[] args) {
		Parcel p = new Parcel();
		IntervalSet set = new IntervalSet();
		set.writeToParcel(p);
		System.out.println(set);
		System.out.println(IntervalSet.CREATOR.createFromParcel(p));
	}
}
