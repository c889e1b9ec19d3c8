/*
 * Partitions characters into disjoint classes so that automaton edges can be labelled by class
 * number instead of by character. makeClass splits existing classes against each new set, so every
 * set passed in ends up as a union of whole classes. getClassCode maps one character to its class
 * index, and getClassCodes lists the classes that a set overlaps. Indices are list positions and
 * stay stable, because classes are only appended or shrunk in place.
 */
package bravevex.java.syml.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 字符类集合。所有的字符类无交集，这样可以有效的缩小DFA的边转移数量，在编码时，通过判断当前输入字符属于哪个字符类，然后根据该类别的编号进行跳转。字符类中的字符集表示大多是程序自己维护的，不用用户指定。
 * 需要测试
 * 
 */
public class CharClasses implements Serializable {

	private static final long serialVersionUID = 35963090664162746L;

	private List<IntervalSet> classes = new ArrayList<IntervalSet>();

	public void makeClass(int c) {
		makeClass(new IntervalSet(c));
	}

	public void makeClass(int a, int b) {
		makeClass(new IntervalSet(a, b));
	}

	public void makeClass(String str) {
		for (int i = 0; i < str.length(); i++) {
			makeClass(str.charAt(i));
		}
	}

	/**
	 * Example from main: [a-n] then [h-x] yields [a-g], [h-n] and [o-x]; then 'k' shrinks class 1
	 * to h-j and l-n and appends 'k' as class 3. The loop bound is re-read, so classes appended
	 * during the scan are also compared, and they are disjoint from what remains of newSet.
	 */
	public void makeClass(IntervalSet charset) {
		IntervalSet newSet = new IntervalSet(charset);
		for (int i = 0; i < classes.size(); i++) {
			IntervalSet oldSet = classes.get(i);
			if (oldSet.equals(newSet)) {
				return;
			}
			IntervalSet inter = oldSet.intersects(newSet);
			if (inter.isEmpty()) {
				continue;
			}
			if (oldSet.equals(inter)) {// 旧的被完整包含了
				newSet.removeAll(inter);
			} else if (newSet.equals(inter)) {// 新的被完整包含了
				oldSet.removeAll(inter);
				classes.add(inter);
				return;
			} else {// 部分相交
				newSet.removeAll(inter);
				oldSet.removeAll(inter);
				classes.add(inter);
			}
		}

		// 还要考虑 newSet已经空了的情况， warning
		classes.add(newSet);
	}

	public int getClassCode(int c) {
		for (int i = 0; i < classes.size(); i++) {
			IntervalSet is = classes.get(i);
			if (is.contains(c)) {
				return i;
			}
		}
		return -1;
	}

	public int[] getClassCodes(IntervalSet charset) {
		int[] temp = new int[classes.size()];
		int pos = 0;
		for (int i = 0; i < classes.size(); i++) {
			IntervalSet is = classes.get(i);
			if (!charset.intersects(is).isEmpty()) {
				temp[pos++] = i;
			}
		}

		int[] result = new int[pos];
		System.arraycopy(temp, 0, result, 0, pos);
		return result;
	}

	public int size() {
		return classes.size();
	}

	public IntervalSet get(int code) {
		return classes.get(code);
	}

	public void clear() {
		classes.clear();
	}

	public String toString() {
		StringBuffer result = new StringBuffer("CharClasses");
		result.append("{");
		for (int i = 0; i < classes.size(); i++) {
			result.append(i + ":" + classes.get(i));

			if (i < classes.size() - 1) {
				result.append(",");
			}
		}
		result.append("}");
		return result.toString();
	}

	public static void main(String[] args) {
		CharClasses classes = new CharClasses();
		classes.makeClass('a', 'n');
		classes.makeClass('h', 'x');
		classes.makeClass('k');
		classes.makeClass('z');
		System.out.println(classes);
	}

}
