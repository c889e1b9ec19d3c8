/*
 * Closed integer range [start, end] with start no greater than end, used as the building block of
 * IntervalSet, which reads and mutates the public fields in place. Besides membership and size, it
 * prints ranges with non-printable values shown by number, and it writes itself to a Parcel as
 * start then end, which CREATOR reads back in the same order.
 */
package bravevex.java.syml.utils;

import java.io.Serializable;

/**
 * 区间，区间范围为[start,end]
 * 
 */
public class Interval implements Serializable, Parcelable {

	private static final long serialVersionUID = -1818875961769984681L;

	/**
	 * 起始点
	 */
	public int start;

	/**
	 * 结束点>=start，如果<start会交换start和end
	 */
	public int end;

	/**
	 * @param start
	 *            起始点
	 * @param end
	 *            结束点>=start，如果<start会交换start和end
	 */
	public Interval(int start, int end) {
		// Arguments are put in order here, so new Interval(5, 2) holds [2, 5].
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
	}

	/**
	 * 浅拷贝构造
	 * 
	 * @param in
	 *            待拷贝区间
	 */
	public Interval(Interval in) {
		this.start = in.start;
		this.end = in.end;
	}

	/**
	 * @param value
	 *            值
	 * @return 如果包含该值，返回true/false
	 */
	public boolean contains(int value) {
		return this.start <= value && this.end >= value;
	}

	/**
	 * @param start
	 *            起始点
	 * @param end
	 *            结束点>=start
	 * @return 如果包含该区间返回true，否则返回false
	 */
	public boolean containsAll(int start, int end) {
		return this.start <= start && this.end >= end;
	}

	/**
	 * @param in
	 *            待包含的区间
	 * @return 如果包含该区间返回true，否则返回false
	 */
	public boolean containsAll(Interval in) {
		return this.start <= in.start && this.end >= in.end;
	}

	/**
	 * @return 区间大小
	 */
	public int size() {
		// Both ends count: [97, 99] holds three values.
		return this.end - this.start + 1;
	}

	/**
	 * 获取区间中的某个值
	 * 
	 * @param index
	 *            值在区间中的位置，起始位置为0，次数小于size
	 * @return 区间中的某个值
	 */
	public int get(int index) {
		// Index counts from start: on [10, 12], get(2) returns 12 and get(3) throws.
		if (index >= this.end - this.start + 1) {
			throw new IndexOutOfBoundsException("Invalid index " + index
					+ ", size is " + (this.end - this.start + 1));
		}
		return this.start + index;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + end;
		result = prime * result + start;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Interval other = (Interval) obj;
		if (end != other.end) {
			return false;
		}
		if (start != other.start) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// A single-value range prints as one character, otherwise as first-last, for example a-z.
		return this.start == this.end ? graphic(this.start) : graphic(start)
				+ "-" + graphic(end);
	}

	/**
	 * 返回全的值
	 * 
	 * @return
	 */
	public String toLongString() {
		// Lists every value of the range, so the output length grows with size.
		if (this.start == this.end) {
			return graphic(start);
		}

		StringBuilder sb = new StringBuilder();
		for (int i = this.start; i <= this.end; i++) {
			sb.append(graphic(i));
		}
		return sb.toString();
	}

	/**
	 * Values that fail isGraphic are wrapped in percent signs around their decimal code, so a
	 * newline prints as %10%.
	 */
	private String graphic(int c) {
		return this.isGraphic(c) ? String.valueOf((char) c) : "%"
				+ String.valueOf(c) + "%";
	}

	private boolean isGraphic(int c) {
		// Space, line and paragraph separators, and the unassigned, control, format and surrogate
		// categories, count as non-graphic.
		int gc = Character.getType(c);
		// 是空格或者没有表示信息或者是控制字符返回false，否则true
		return gc != Character.SPACE_SEPARATOR
				&& gc != Character.LINE_SEPARATOR
				&& gc != Character.PARAGRAPH_SEPARATOR
				&& gc != Character.UNASSIGNED && gc != Character.CONTROL
				&& gc != Character.FORMAT && gc != Character.SURROGATE;
	}

	@Override
	public void writeToParcel(Parcel dest) {
		dest.writeInt(start);
		dest.writeInt(end);
	}

	
      public static Parcelable.Creator<Interval> CREATOR=new Parcelable.Creator<Interval>() {

		@Override
		public Interval createFromParcel(Parcel source) {
			int start=source.readInt();
			int end=source.readInt();
			return new Interval(start,end);
		}
	};
}
