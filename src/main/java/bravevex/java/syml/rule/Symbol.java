/*
 * Represents a grammar symbol that is either a terminal, holding a non-empty character set without
 * the EOF marker, or a nonterminal, holding a name that passes isValid; exactly one of the two
 * fields is non-null, and isCharset and isNamed test which. Static helpers check candidate names
 * against Java identifier rules and against the reserved-name set built once in the static block.
 * Equality and hashing cover both fields, so two terminals with equal sets, or two nonterminals
 * with equal names, are interchangeable as map keys.
 */
package bravevex.java.syml.rule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import bravevex.java.syml.utils.CharStream;
import bravevex.java.syml.utils.IntervalSet;

/**
 * 文法符号，终结符/非终结符
 * 
 */
public class Symbol {
	/**
	 * 所有系统保留字
	 */
	private static final Set<String> systemNames;

	static {
		Set<String> set = new HashSet<String>();
		// START is a compile-time constant, so reading it here, before its declaration below,
		// still yields its value.
		String[] keywords = { Symbol.START };
		for (String keyword : keywords) {
			set.add(keyword);
		}

		systemNames = Collections.unmodifiableSet(set);
	}

	/**
	 * @param name
	 *            待检查的名称
	 * @return 名称合法返回true，否则返回false
	 */
	public static boolean isValid(String name) {
		if (name.length() == 0) {
			return false;
		}
		// Works on Unicode code points rather than chars, so a supplementary character counts as
		// one character, and the loop steps by charCount. For example "_start" and "a1" pass,
		// while "1a" fails the start check.
		int codePoint = name.codePointAt(0);
		if (!Character.isJavaIdentifierStart(codePoint)) {
			return false;
		}
		for (int i = Character.charCount(codePoint); i < name.length(); i += Character
				.charCount(codePoint)) {
			codePoint = name.codePointAt(i);
			if (!Character.isJavaIdentifierPart(codePoint)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param name
	 *            待检查的名称
	 * @return 如果是系统关键字返回true，否则返回false
	 */
	public static boolean isSystemName(String name) {
		return systemNames.contains(name);
	}

	/**
	 * 开始符号 ,不匹配任何字符
	 */
	public static final String START = "_start";

	private final IntervalSet charset;

	private final String name;

	/**
	 * @param c
	 *            符号单个字符
	 */
	public Symbol(char c) {
		this(c, c);
	}

	/**
	 * @param a
	 *            符号范围 a~b
	 * @param b
	 *            符号范围 a~b，如果b小于a则生成 b~a
	 */
	public Symbol(char a, char b) {
		this(new IntervalSet(a, b));
	}

	/**
	 * @param charset
	 *            符号字符集
	 */
	public Symbol(IntervalSet charset) {
		if (charset == null || charset.isEmpty()) {
			throw new IllegalArgumentException("Charset can't be null");
		}
		// EOF is the end marker that CharStream.peek returns, so a terminal matching it could not
		// be told apart from end of input.
		if (charset.contains(CharStream.EOF)) {
			throw new IllegalArgumentException("Charset can't contains eof");
		}

		this.charset = charset;
		this.name = null;
	}

	/**
	 * @param name
	 *            非终结符名称
	 */
	public Symbol(String name) {
		if (name == null || "".equals(name)) {
			throw new IllegalArgumentException("Symbol name can't be null");
		}
		if (!isValid(name)) {
			throw new IllegalArgumentException("Invalid symbol name:" + name);
		}

		this.charset = null;
		this.name = name;
	}

	/**
	 * @return 如果是终结符返回true，否则返回false
	 */
	public boolean isCharset() {
		return charset != null;
	}

	/**
	 * @return 如果是非终结符返回true，否则返回false
	 */
	public boolean isNamed() {
		return name != null;
	}

	/**
	 * 返回终结符的字符集
	 * 
	 * @return 终结符的字符集，当且仅当是终结符时有定义
	 */
	public IntervalSet charset() {
		return charset;
	}

	/**
	 * 返回非终结符的名称
	 * 
	 * @return 非终结符的名称，当且仅当是非终结符号时有定义
	 */
	public String name() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((charset == null) ? 0 : charset.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		Symbol other = (Symbol) obj;
		if (charset == null) {
			if (other.charset != null) {
				return false;
			}
		} else if (!charset.equals(other.charset)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return name != null ? name : charset.toString();
	}

}
