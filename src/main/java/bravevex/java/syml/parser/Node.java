/*
 * Base for parse-tree nodes: each gives its text and has a parent that cannot be set to null.
 */
package bravevex.java.syml.parser;

public abstract class Node {
	private NameNode parent;

	public NameNode getParent() {
		return parent;
	}

	public void setParent(NameNode parent) {
		if (parent == null) {
			throw new NullPointerException("Parent can't be null");
		}
		this.parent = parent;
	}

	public abstract String getText();
}
