package bravevex.java.syml.parser;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1l;

	/**
	 * Appends the position, e.g. " (at line 3,column 7)".
	 */
	public ParseException(String detailMessage, int line, int column) {
		super(detailMessage + " (at line " + line + "," + "column " + column + ")");
	}

	public ParseException(String message) {
		super(message);
	}
}
