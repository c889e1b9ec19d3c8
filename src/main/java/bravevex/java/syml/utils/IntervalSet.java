/*
 * Stores a set of integers, typically characters, as a LinkedList of sorted Interval objects that
 * neither overlap nor touch, with size caching the count of values. add merges a new range with
 * every neighbour it overlaps or adjoins, while removeAll and the iterator split or trim intervals
 * in place. intersects and removeAll walk two sorted lists in step. The sorted, non-adjacent form
 * lets binarySearch find a value's interval and lets equals compare sets by their interval lists;
 * Parcel support writes the interval count followed by each interval.
 */
package bravevex.java.syml.utils;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 一组区间，字符集，该区间集合内的区间无重复，无邻接，拿取值时按从小到大遍历，主要用来节约内存空间，避免单个的放进set中
 * 
 */
public class IntervalSet implements Iterable<Integer>, Serializable, Parcelable {

	private static final long serialVersionUID = 7251429579820641870L;

	/**
	 * Kept sorted ascending with a gap of at least one value between neighbours; each method that
	 * edits it also adjusts size.
	 */
	private List<Interval> ins = new LinkedList<Interval>();
	private int size = 0;

	public IntervalSet() {
	}

	/**
	 * @param inSet
	 *            集合
	 */
	public IntervalSet(List<Interval> inSet) {
		for (int i = 0; i < inSet.size(); i++) {
			add(inSet.get(i));
		}
	}

	/**
	 * @param in
	 *            待添加至集合中的区间
	 */
	public IntervalSet(Interval in) {
		// The given Interval object itself is stored, so later edits by this set change the
		// caller's object.
		ins.add(in);
		this.size = in.size();
	}

	/**
	 * @param inset
	 *            区间集合
	 */
	public IntervalSet(IntervalSet inset) {
		for (int i = 0; i < inset.ins.size(); i++) {
			ins.add(new Interval(inset.ins.get(i)));
		}
		this.size = inset.size;
	}

	public IntervalSet(int c) {
		this(c, c);
	}

	/**
	 * @param c1
	 * @param c2
	 */
	public IntervalSet(int c1, int c2) {
		this(new Interval(c1, c2));
	}

	public IntervalSet add(int c) {
		return add(new Interval(c, c));
	}

	/**
	 * 将区间[c1,c2]添加到区间集合
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	public IntervalSet add(int c1, int c2) {
		return add(new Interval(c1, c2));
	}

	/**
	 * 将区间添加到区间集合中，同时合并区间
	 * 
	 * @param in
	 *            区间
	 * @return
	 */
	public IntervalSet add(Interval in) {
		// Trace: on {[1,3],[10,12]}, adding [4,9] merges [1,3] into [1,9] because 3 + 1 reaches 4,
		// then widens it over [10,12] to [1,12]. Both old intervals are removed with their sizes,
		// so the result is {[1,12]} with size 12.
		if (this.ins.isEmpty()) {
			this.ins.add(in);
			this.size += in.size();
			return this;
		}
		Interval newIn = null;
		for (int i = 0; i < this.ins.size(); i++) {
			Interval m = this.ins.get(i);

			// Intervals ending at least two below in.start neither overlap nor touch it, so they
			// stay.
			if (m.end + 1 < in.start) {
				continue;
			}

			// The first interval starting more than one past in.end marks the insert position, and
			// anything merged so far is inserted there.
			if (m.start > in.end + 1) {// 该区间比较大
				this.ins.add(i, newIn == null ? in : newIn);
				this.size += newIn == null ? in.size() : newIn.size();
				return this;
			}

			// 此时m和in两个区间相交或邻接(即 in.start<=m.start && in.end+1>=m.start)

			if (newIn == null) {
				newIn = new Interval(Math.min(in.start, m.start), Math.max(
						in.end, m.end));

			} else {
				newIn.end = Math.max(in.end, m.end);
			}

			// i is stepped back because the removal shifts the next interval into slot i.
			this.ins.remove(i);
			// 被合并的区间会随合并结果重新计入
			this.size -= m.size();
			i--;
		}

		// Reached when no later interval lies beyond the new range, so appending keeps the order.
		this.ins.add(newIn == null ? in : newIn);
		this.size += newIn == null ? in.size() : newIn.size();

		return this;
	}

	/**
	 * 合并区间集合
	 * 
	 * @param inSet
	 *            元素不重复，不邻接
	 * @return
	 */
	public IntervalSet addAll(IntervalSet inSet) {
		for (int i = 0; i < inSet.ins.size(); i++) {
			// Each interval is copied first, because add may store the object it receives and
			// later mutate it.
			add(new Interval(inSet.ins.get(i)));
		}

		return this;
	}

	/**
	 * 删除单个字符
	 * 
	 * @param c
	 */
	public void remove(int c) {
		// Removing a value inside an interval splits the interval in two, and removing one at an
		// end trims that boundary; absent values leave the set unchanged.
		int index = binarySearch(c);
		if (index != -1) {// 在区间中
			Interval in = this.ins.get(index);
			if (in.start == c && in.end == c) {// 只有单个字符
				this.ins.remove(index);
			} else if (in.start == c) {
				in.start++;
			} else if (in.end == c) {
				in.end--;
			} else {// 区间中间某点的字符
				this.ins.remove(index);
				this.ins.add(index, new Interval(in.start, c - 1));
				this.ins.add(index + 1, new Interval(c + 1, in.end));
			}
			this.size--;
		}
	}

	public void remove(int c1, int c2) {
		removeAll(new IntervalSet(c1, c2));
	}

	/**
	 * 删除区间
	 * 
	 * @param in
	 */
	public void remove(Interval in) {
		removeAll(new IntervalSet(in));
	}

	/**
	 * 删除区间集合
	 * 
	 * @param inSet
	 */
	public void removeAll(IntervalSet inSet) {
		// Two-pointer sweep over both sorted lists. Trace: removing {[3,4],[7,8]} from {[1,10]}
		// splits off [5,10] and cuts [1,10] to [1,2], then splits [5,10] into [5,6] and [9,10],
		// leaving size 6.
		int index = 0;
		int inSetIndex = 0;
		while (index < this.ins.size() && inSetIndex < inSet.ins.size()) {
			Interval m = this.ins.get(index);
			Interval n = inSet.ins.get(inSetIndex);
			if (m.end < n.start) {
				index++;
				continue;
			}
			if (n.end < m.start) {
				inSetIndex++;
				continue;
			}

			int start = Math.max(m.start, n.start);
			int end = Math.min(m.end, n.end);
			assert end >= start;

			// remove m
			if (m.start == start && m.end == end) {
				this.ins.remove(index);
			} else {
				// The right remainder of m may still overlap the next interval of inSet, so index
				// is not advanced.
				if (m.start == start) {// 区间m在右部相交
					m.start = end + 1;
				} else if (m.end == end) { // 区间m在左部相交
					m.end = start - 1;
					index++;
				} else {// 区间[m]被完整包含
					ins.add(index + 1, new Interval(end + 1, m.end));
					m.end = start - 1;
					index++;
				}
			}
			this.size -= end - start + 1;

			// n is dropped only once fully handled; if it reaches past m, it must be checked
			// against the next interval of this set.
			if (end >= n.end) {
				inSetIndex++;
			}
		}
	}

	/**
	 * 是否包含字符c
	 * 
	 * @param c
	 *            字符
	 * @return 是否包含c
	 */
	public boolean contains(int c) {
		return binarySearch(c) != -1;
	}

	/**
	 * 是否包含区间[c1,c2]
	 * 
	 * @param c1
	 * @param c2
	 * @return
	 */
	public boolean contains(int c1, int c2) {
		// Because neighbours never touch, a range spanning two intervals would include a gap
		// value, so the range is contained only if the interval holding c1 also reaches c2.
		int index = binarySearch(c1);
		return index != -1 && this.ins.get(index).end >= c2;
	}

	/**
	 * 是否包含区间in
	 * 
	 * @param in
	 * @return
	 */
	public boolean contains(Interval in) {
		return contains(in.start, in.end);
	}

	/**
	 * 是否包含另一个区间集合
	 * 
	 * @param inSet
	 * @return
	 */
	public boolean containsAll(IntervalSet inSet) {
		if (ins.isEmpty() && inSet.isEmpty()) {
			return true;
		}

		for (int i = 0; i < inSet.ins.size(); i++) {
			if (!contains(inSet.ins.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取与字符集u的补集，字符集u包含this
	 * 
	 * @param u
	 *            全集
	 * @return 补集
	 */
	public IntervalSet complement(IntervalSet u) {
		// Works on a copy of u; values of this that lie outside u have no effect.
		IntervalSet comset = new IntervalSet(u);
		comset.removeAll(this);
		return comset;
	}

	/**
	 * 取c与该字符集的交集
	 * 
	 * @param c
	 * @return 交集
	 */
	public IntervalSet intersects(int c) {
		return binarySearch(c) != -1 ? new IntervalSet(c) : new IntervalSet();
	}

	/**
	 * 取[start,end]与该字符集的交集
	 * 
	 * @param start
	 *            起始点
	 * @param end
	 *            结束点>=start
	 * @return 交集
	 */
	public IntervalSet intersects(int start, int end) {
		return intersects(new IntervalSet(start, end));
	}

	/**
	 * @param in
	 *            字符区间
	 * @return 交集
	 */
	public IntervalSet intersects(Interval in) {
		return intersects(new IntervalSet(in));
	}

	/**
	 * 取inSet与该字符集的交集
	 * 
	 * @param inSet
	 *            字符集
	 * @return 交集
	 */
	public IntervalSet intersects(IntervalSet inSet) {
		// Each step advances whichever interval ends first. Pieces come out ascending and
		// disjoint, so they are appended directly without merging. Example: {[1,5],[8,9]} with
		// {[4,8]} gives {[4,5],[8,8]}, size 3.
		IntervalSet result = new IntervalSet();
		int i = 0;
		int j = 0;
		while (i < ins.size() && j < inSet.ins.size()) {
			final Interval x = ins.get(i);
			final Interval y = inSet.ins.get(j);

			if (x.end < y.start) {
				i++;
			} else if (y.end < x.start) {
				j++;
			} else if (x.end >= y.end) {
				Interval inter = new Interval(Math.max(x.start, y.start), Math
						.min(x.end, y.end));
				result.ins.add(inter);
				result.size += inter.size();
				j++;
			} else if (y.end >= x.end) {
				Interval inter = new Interval(Math.max(x.start, y.start), Math
						.min(x.end, y.end));
				result.ins.add(inter);
				result.size += inter.size();
				i++;
			}
		}

		return result;
	}

	/**
	 * 是否是空集
	 * 
	 * @return 是否是空集
	 */
	public boolean isEmpty() {
		return ins.isEmpty();
	}

	/**
	 * 返回所有数据的个数总和
	 * 
	 * @return
	 */
	public int size() {
		return this.size;
	}

	/**
	 * 获取该集合中的某个元素
	 * 
	 * @param index
	 *            从0开始，小于size
	 * @return 元素
	 */
	public int get(int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Invalid index " + index
					+ ", size is " + this.size);
		}
		// Subtracts each interval's size until the index falls inside one: on {[1,3],[10,12]},
		// get(4) passes [1,3] with index 1 left and returns 11.
		for (int i = 0; i < this.ins.size(); i++) {
			Interval in = this.ins.get(i);
			if (index < in.size()) {
				return in.get(index);
			}

			index -= in.size();
		}
		// 理论上不会执行到这个位置
		throw new InternalError();
	}

	/**
	 * @return 第一个值
	 */
	public int getFirst() {
		if (this.ins.isEmpty()) {
			throw new NoSuchElementException();
		}
		return this.ins.get(0).start;
	}

	/**
	 * @return 最后一个值
	 */
	public int getLast() {
		if (this.ins.isEmpty()) {
			throw new NoSuchElementException();
		}
		return this.ins.get(this.ins.size() - 1).end;
	}

	/**
	 * 获取该区间集合的位图形式
	 * 
	 * @return
	 */
	public BitSet getBitSet() {
		BitSet bset = new BitSet();
		for (int i = 0; i < this.ins.size(); i++) {
			Interval in = this.ins.get(i);
			for (int j = in.start; j <= in.end; j++) {
				bset.set(j);
			}
		}
		return bset;
	}

	/**
	 * 对区间数组进行二分搜索
	 * 
	 * @param c
	 * @return
	 */
	private int binarySearch(int c) {
		// Returns the list position of the interval holding c, or -1, and depends on the list
		// being sorted and non-overlapping.
		if (this.ins.isEmpty()) {
			return -1;
		}

		int low = 0;
		int high = this.ins.size() - 1;

		while (low <= high) {
			int mid = low + (high - low) / 2;
			Interval midVal = this.ins.get(mid);

			if (c < midVal.start) {
				high = mid - 1;
			} else if (c > midVal.end) {
				low = mid + 1;
			} else {
				return mid;
			}

		}
		return -1; // key not found.
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Sets in the normalized form that hold the same values have identical interval lists, so
		// list equality matches set equality.
		result = prime * result + ((ins == null) ? 0 : ins.hashCode());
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
		IntervalSet other = (IntervalSet) obj;
		if (ins == null) {
			if (other.ins != null) {
				return false;
			}
		} else if (!ins.equals(other.ins)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// A one-value set prints quoted, like 'a'; otherwise the intervals are joined inside
		// brackets, like [a-z0-9], and an empty set prints [].
		if (this.size != 1) {
			StringBuffer result = new StringBuffer("[");
			for (int i = 0; i < this.ins.size(); i++) {
				Interval in = this.ins.get(i);
				result.append(in);
			}

			result.append("]");
			return result.toString();
		} else {
			return "'" + this.ins.get(0).toString() + "'";
		}
	}

	/**
	 * 所有数据的toString拼接
	 * 
	 * @return
	 */
	public String toLongString() {
		if (this.size != 1) {
			StringBuffer result = new StringBuffer("[");
			for (int i = 0; i < this.ins.size(); i++) {
				Interval in = this.ins.get(i);
				result.append(in.toLongString());
			}

			result.append("]");
			return result.toString();
		} else {
			return "'" + this.ins.get(0).toString() + "'";
		}
		
	}

	@Override
	public Iterator<Integer> iterator() {
		return new InSetIterator();
	}

	/**
	 * 字符集和迭代器
	 * 
	 */
	private final class InSetIterator implements Iterator<Integer> {

		/**
		 * 下一个区间索引
		 */
		private int bucketIndex;
		/**
		 * 下一个数值在区间中的位置
		 */
		private int valueIndex;

		/**
		 * 上次访问区间索引，无法访问时为-1
		 */
		private int lastBucketIndex;

		/**
		 * 上一个未删除数值
		 */
		private int lastValue;

		public InSetIterator() {
			reset();
		}

		private void reset() {
			bucketIndex = 0;
			valueIndex = 0;
			lastBucketIndex = -1;
		}

		/**
		 * bucketIndex and valueIndex name the value that next will return; stepping past an
		 * interval's end moves to the start of the following interval.
		 */
		private void advance() {
			Interval in = ins.get(bucketIndex);
			// valueIndex从0开始
			if (in.start + valueIndex + 1 <= in.end) {
				valueIndex++;
			} else {// 该区间范围全取完取完
				bucketIndex++;
				valueIndex = 0;
			}
		}

		@Override
		public boolean hasNext() {
			return bucketIndex < ins.size();
		}

		@Override
		public Integer next() {
			if (bucketIndex >= ins.size()) {
				throw new NoSuchElementException();
			}
			Interval interval = ins.get(bucketIndex);
			int value = interval.start + valueIndex;
			lastValue = value;
			lastBucketIndex = bucketIndex;
			advance();
			return value;
		}

		@Override
		public void remove() {
			// remove must realign bucketIndex and valueIndex with the edited list so that the next
			// value stays the same. Example: in [1,5], after next returns 3 the cursor points at
			// 4; removing 3 splits the interval into [1,2] and [4,5], and bucketIndex++ with
			// valueIndex 0 makes next return 4.
			if (lastBucketIndex == -1) {// 还没调用next或者已经被删除
				throw new IllegalStateException();
			}
			Interval in = ins.get(lastBucketIndex);
			// 当lastBucketIndex<bucketIndex的时候，表示advance已经移到了下一个区间
			if (lastBucketIndex < bucketIndex) {
				if (in.start == in.end) {// 只有单个字符
					ins.remove(lastBucketIndex);
					bucketIndex--;// 那个元素已经被删除，所以需要前进一位才能到bucketIndex
				} else if (in.start == lastValue) {// 0
					in.start++;
				} else if (in.end == lastValue) {// bucketIndex -1
					in.end--;
				} else {// 区间中间某点的字符
					ins.remove(lastBucketIndex);
					ins.add(lastBucketIndex, new Interval(in.start,
							lastValue - 1));
					ins.add(lastBucketIndex + 1, new Interval(lastValue + 1,
							in.end));// bucketIndex
					bucketIndex++;
				}
			} else {
				// 此时advance仍停留在同一区间，bucketIndex == lastBucketIndex
				if (in.start == lastValue) {// 0
					in.start++;
					// Raising start shifts every later value down one position, so valueIndex
					// drops to keep pointing at the same next value.
					valueIndex--;
				} else if (in.start < lastValue) {// x~y lastValue<y x<lastValue
					ins.remove(lastBucketIndex);
					ins.add(lastBucketIndex, new Interval(in.start,
							lastValue - 1));
					ins.add(lastBucketIndex + 1, new Interval(lastValue + 1,
							in.end));// bucketIndex
					bucketIndex++;
					valueIndex = 0;
				}
			}
			size--;
			// Cleared so that a second remove without an intervening next throws.
			lastBucketIndex = -1;
		}
	}

	@Override
	public void writeToParcel(Parcel dest) {
		// Format: the interval count, then start and end of each interval; {[1,3],[7,7]} writes
		// 2|1|3|7|7|.
		if(ins.isEmpty()){
			dest.writeInt(0);
		}else{
			dest.writeInt(ins.size());
			for(int i=0;i<ins.size();i++){
				ins.get(i).writeToParcel(dest);
			}
		}
	}
	
	 public static Parcelable.Creator<IntervalSet> CREATOR=new Parcelable.Creator<IntervalSet>() {

			@Override
			public IntervalSet createFromParcel(Parcel source) {
				IntervalSet intervalSet;
				int size=source.readInt();
				if(size<= 0){
					intervalSet=new IntervalSet();
				}else{
					intervalSet=new IntervalSet();
					// size为区间个数，元素个数按读入的区间累加
					for(int i=0;i<size;i++){
						Interval in=Interval.CREATOR.createFromParcel(source);
						// Intervals are appended as read, so the parcel must list them sorted and
						// non-adjacent, as writeToParcel produces them.
						intervalSet.ins.add(in);
						intervalSet.size += in.size();
					}
				}
				return intervalSet;
			}
		};
}
