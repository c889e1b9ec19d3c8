/*
 * Interior parse-tree node named after a grammar symbol, with an ordered list of CharNode and
 * NameNode children. addChild sets each child's parent and keeps nameChildCount in step, so
 * hasNameChild is only a counter check. getText joins the leaf text in order, flat collapses named
 * subtrees to characters, and postOrder visits children before their parent. toString lays the
 * tree out as text, using stepLength and chlidStepLength for widths and draw to write onto a
 * StringMap.
 */
package bravevex.java.syml.parser;

import java.util.ArrayList;
import java.util.List;

import bravevex.java.syml.rule.Symbol;
import bravevex.java.syml.utils.StringMap;
import bravevex.java.syml.utils.StringUtils;

public class NameNode extends Node {

	public interface Visitor {
		void onVisit(NameNode node, String name, String rule, String text);
	}

	private String name;

	private List<Node> children;

	/**
	 * Only addChild, removeChild and removeAllChildren update this count; changes made through the
	 * list returned by getChildren do not.
	 */
	private int nameChildCount;

	/**
	 * The name must also pass Symbol.isValid.
	 */
	public NameNode(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("name can't be null");
		}

		if (!Symbol.isValid(name)) {
			throw new IllegalArgumentException("Invalid node name:" + name);
		}
		this.name = name;
	}

	public String name() {
		return name;
	}

	/**
	 * index follows List.add, so 0 prepends; the parser relies on this to rebuild children in
	 * order.
	 */
	public void addChild(int index, Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		if (children == null) {
			children = new ArrayList<Node>();
		}
		child.setParent(this);
		if (child instanceof NameNode) {
			nameChildCount++;
		}
		children.add(index, child);
	}

	public void addChild(Node child) {
		addChild(getChildCount(), child);
	}

	public void removeChild(int index) {
		if (children != null) {
			Node child = children.remove(index);
			if (child instanceof NameNode) {
				nameChildCount--;
			}
		}
	}

	public void removeAllChildren() {
		if (children != null) {
			children.clear();
			nameChildCount = 0;
		}
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * Requires index < getChildCount(); the list exists only after the first addChild.
	 */
	public Node getChild(int index) {
		return children.get(index);
	}

	public NameNode getChild(String name) {
		for (int i = 0; i < getChildCount(); i++) {
			Node child = getChild(i);
			if (child instanceof NameNode) {
				if (((NameNode) child).name().equals(name)) {
					return (NameNode) child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no child has been added.
	 */
	public List<Node> getChildren() {
		return children;
	}

	public boolean hasNameChild() {
		return nameChildCount > 0;
	}

	public boolean containsName(String name) {
		if (name == null || "".equals(name)) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			Node child = getChild(i);
			if (child instanceof NameNode) {
				if (((NameNode) child).name().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsChar(char c) {
		if (c <= 0) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			Node child = getChild(i);
			if (child instanceof CharNode) {
				if (((CharNode) child).value() == c) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each node named name gets all its children replaced by one CharNode per character of its
	 * text; other nodes are searched recursively. Nodes without NameNode children are skipped,
	 * which stops the descent there. Example: number(digit(1), digit(2)) becomes number('1','2').
	 */
	public void flat(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException();
		}
		if (!hasNameChild()) {
			return;
		}
		if (name.equals(this.name)) {
			String text = getText();
			if (text == null || "".equals(text)) {
				return;
			}
			removeAllChildren();
			for (int i = 0; i < text.length(); i++) {
				addChild(new CharNode(text.charAt(i)));
			}
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				Node child = getChild(i);
				if (child instanceof NameNode) {
					((NameNode) child).flat(name);
				}
			}
		}
	}

	@Override
	public String getText() {
		// Children with null or empty text add nothing; a childless node returns null rather than
		// "".
		if (getChildCount() > 0) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < getChildCount(); i++) {
				String text = getChild(i).getText();
				if (text != null && !"".equals(text)) {
					buffer.append(text);
				}
			}
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Width a subtree needs: its leaf widths plus childSpace between children, but never less than
	 * the name. Example: children "a" and "bc" with a space of 1 give 1+1+2 = 4.
	 */
	private int stepLength(int childSpace) {
		int count = getChildCount();
		if (count > 0) {
			int sl = 0;
			for (int i = 0; i < count; i++) {
				Node child = getChild(i);
				if (child instanceof CharNode) {
					sl += child.getText().length();
				} else {
					sl += ((NameNode) child).stepLength(childSpace);
				}
			}
			return Math.max((count - 1) * childSpace + sl, name.length());
		}
		return name.length();
	}

	/**
	 * The same sum without the name floor, used to centre children under a wider parent.
	 */
	private int chlidStepLength(int childSpace) {
		int count = getChildCount();
		if (count > 0) {
			int sl = 0;
			for (int i = 0; i < count; i++) {
				Node child = getChild(i);
				if (child instanceof CharNode) {
					sl += child.getText().length();
				} else {
					sl += ((NameNode) child).stepLength(childSpace);
				}
			}
			return (count - 1) * childSpace + sl;
		}
		return 0;
	}

	/**
	 * Writes the name centred, a "|" below it, and the children two rows down, each in a slot as
	 * wide as its stepLength.
	 */
	private void draw(StringMap map, int row, int left, int width, int childSpace) {
		map.write(row, left, StringUtils.bothAlign(name, width));
		map.write(row + 1, left, StringUtils.bothAlign("|", width));

		int count = getChildCount();
		if (count > 0) {
			int childTotalLenth = chlidStepLength(childSpace);
			// Centres the children block; a width of 10 with children totalling 4 starts at
			// left+3.
			int l = width > childTotalLenth ? left + (width - childTotalLenth) / 2 : left;
			for (int i = 0; i < count; i++) {
				Node child = getChild(i);
				if (child instanceof CharNode) {
					int childStep = child.getText().length();
					map.write(row + 2, l, StringUtils.bothAlign(child.getText(), childStep));
					l += childStep + childSpace;
				} else {
					NameNode nameNode = (NameNode) child;
					int childStep = nameNode.stepLength(childSpace);
					nameNode.draw(map, row + 2, l, childStep, childSpace);
					l += childStep + childSpace;
				}
			}
		}
	}

	public String toString() {
		StringMap map = new StringMap();
		draw(map, 0, 0, stepLength(1), 1);
		return map.toString();
	}

	/**
	 * CharNode children are not visited, and a null visitor only walks the tree.
	 */
	public void postOrder(Visitor v) {
		int count = getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				Node child = getChild(i);
				if (child instanceof NameNode) {
					((NameNode) child).postOrder(v);
				}
			}
			if (v != null) {
				v.onVisit(this, name, getRuleString(), getText());
			}
		} else {
			if (v != null) {
				v.onVisit(this, name, getRuleString(), getText());
			}
		}
	}

	/**
	 * Joins child names and characters, so children expr, '+', term give "expr+term".
	 */
	public String getRuleString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getChildCount(); i++) {
			Node child = getChild(i);
			if (child instanceof NameNode) {
				sb.append(((NameNode) child).name());
			} else {
				sb.append(child.getText());
			}
		}
		return sb.toString();
	}
}
