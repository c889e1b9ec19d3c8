/*
 * Leaf tree node holding one shifted input character; the constructor rejects 0, which LALRParser
 * uses as EOF.
 */
package bravevex.java.syml.parser;

public class CharNode extends Node {

	private char c;

	public CharNode(char c) {
		if (c <= 0) {
			throw new IllegalArgumentException("c must more than 0");
		}
		this.c = c;
	}

	public char value() {
		return c;
	}

	@Override
	public String getText() {
		return String.valueOf(c);
	}

	@Override
	public String toString() {
		return String.valueOf(c);
	}

}
