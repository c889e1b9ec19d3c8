/*
 * Parses input one character at a time with a StateTable. states and nodes are stacks kept in
 * step: a shift pushes the target state and a CharNode and appends to input. A reduce pops depth
 * entries from both into a NameNode and pushes the goto state. ACCEPT at EOF folds the remaining
 * nodes into the root and sets isEnded. Each accepted character records undo closures in its own
 * trigger stack on rollbackTriggers, so rollback() takes back one character along with the reduces
 * it caused. reset() must run before the first accept, since only it pushes the start state.
 */
package bravevex.java.syml.parser;

import java.util.Stack;

import bravevex.java.syml.compiler.StateTable;
import bravevex.java.syml.compiler.StateTable.Action;

public class LALRParser {
	/**
	 * Character 0 marks end of input; CharNode rejects it, so it is never shifted.
	 */
	public static final char EOF = 0;

	/**
	 * Serialized table text read by the no-argument constructor, which throws if this is still
	 * null.
	 */
	protected static String STATE_TABLE = null;
	private Stack<Integer> states = new Stack<Integer>();
	private Stack<Node> nodes = new Stack<Node>();
	/**
	 * One entry per accepted character, holding the undo actions that character caused, newest on
	 * top.
	 */
	private Stack<Stack<OnRollbackTrigger>> rollbackTriggers = new Stack<Stack<OnRollbackTrigger>>();
	private StringBuilder input = new StringBuilder();
	private volatile boolean isEnded = false;
	private StateTable table;

	public LALRParser() {
		if (STATE_TABLE == null) {
			throw new NullPointerException("StateTable is null.");
		}
		this.table = StateTable.compile(STATE_TABLE);
	}

	public LALRParser(StateTable table) {
		if (table == null) {
			throw new NullPointerException("StateTable is null.");
		}
		this.table = table;
	}

	public int getLastChar() {
		return getLastChar(0);
	}

	/**
	 * index counts back from the end: 0 is the last character and 1 the one before it; out of
	 * range gives -1.
	 */
	public int getLastChar(int index) {
		return getChar(input.length() - 1 - index);
	}

	public int getChar(int index) {
		return input.length() > 0 && index < input.length() && index >= 0 ? input.charAt(index) : -1;
	}

	public String getText() {
		return input.toString();
	}

	public boolean isEmpty() {
		return input.length() <= 0;
	}

	public int length() {
		return input.length();
	}

	/**
	 * Gives the tree only after ACCEPT, when the node stack holds just the root NameNode.
	 */
	public NameNode getTree() {
		return isEnded ? (NameNode) nodes.peek() : null;
	}

	public void reset() {
		states.clear();
		states.push(table.getStartState());
		nodes.clear();
		rollbackTriggers.clear();
		input.delete(0, input.length());
		isEnded = false;
	}

	public boolean isEnded() {
		return isEnded;
	}

	public boolean rollbackAndEnd() {
		return rollbackAndAccept(EOF);
	}

	/**
	 * Replaces the last accepted character with c, undoing the EOF step first if the parse had
	 * ended. On failure it re-accepts the saved character and EOF. Example: with input "ab" and a
	 * rejected 'x', the input is "a" after the rollback, and then 'b' is accepted again.
	 */
	public boolean rollbackAndAccept(char c) {
		int lastChar = -1;
		if (input.length() > 0) {
			lastChar = input.charAt(input.length() - 1);
		}
		boolean wasEnded = isEnded;
		if (wasEnded) {
			rollback();
		}
		rollback();
		boolean result = accept(c);
		boolean success;
		if (!result) {
			if (lastChar != -1) {
				accept((char) lastChar);
			}
			if (wasEnded) {
				accept(EOF);
			}
			success = false;
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Same as the char form, but the replacement is a whole string, which accept(String) takes
	 * back entirely if any character fails.
	 */
	public boolean rollbackAndAccept(String text) {
		int lastChar = -1;
		if (input.length() > 0) {
			lastChar = input.charAt(input.length() - 1);
		}
		boolean wasEnded = isEnded;
		if (wasEnded) {
			rollback();
		}
		rollback();
		boolean result = accept(text);
		boolean success;
		if (!result) {
			if (lastChar != -1) {
				accept((char) lastChar);
			}
			if (wasEnded) {
				accept(EOF);
			}
			success = false;
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Runs one character's triggers newest first, so its reduces are reversed before its shift.
	 * With nothing recorded, it does nothing.
	 */
	public void rollback() {
		if (rollbackTriggers == null || rollbackTriggers.isEmpty()) {
			return;
		}
		Stack<OnRollbackTrigger> triggers = rollbackTriggers.pop();
		while (!triggers.isEmpty()) {
			triggers.pop().onRollback();
		}
	}

	public void rollback(int n) {
		for (int i = 0; i < n; i++) {
			rollback();
		}
	}

	public boolean end() {
		return isEnded ? true : accept(EOF);
	}

	/**
	 * All-or-nothing: doAccept already undoes the failing character i, and rollback(i) removes the
	 * i characters before it. For "abc" with 'c' rejected, the parser is left as it was before
	 * 'a'.
	 */
	public boolean accept(String text) {
		boolean accepted = false;
		if (text == null || "".equals(text)) {
			return accepted;
		}
		for (int i = 0; i < text.length(); i++) {
			boolean result = accept(text.charAt(i));
			if (!result) {
				rollback(i);
				return accepted;
			}
		}
		return true;
	}

	public boolean accept(char c) {
		return doAccept(c, new Stack<LALRParser.OnRollbackTrigger>());
	}

	/**
	 * A reduce recurses with the same character and trigger stack until a shift, an accept or a
	 * failure happens; the stack is registered only on shift or accept.
	 */
	private boolean doAccept(char c, final Stack<OnRollbackTrigger> triggerStack) {
		Action action = table.getAction(states.peek(), c);
		boolean accepted;
		if (action == null) {
			// No action: the reduces already done for this character are undone.
			pullback(triggerStack);
			accepted = false;
		} else {
			switch (action.op()) {
			case Action.SHIFT:
				int target = action.state();
				states.push(target);
				nodes.push(new CharNode(c));
				input.append(c);

				triggerStack.push(new OnRollbackTrigger() {

					@Override
					public void onRollback() {
						nodes.pop();
						states.pop();
						if (input.length() > 0) {
							input.deleteCharAt(input.length() - 1);
						}
					}
				});
				rollbackTriggers.push(triggerStack);
				return true;

			case Action.REDUCE:
				final Stack<Node> reduceNodeCopys = new Stack<Node>();
				final Stack<Integer> stateCopys = new Stack<Integer>();
				NameNode nameNode = new NameNode(action.header());
				for (int i = 0; i < action.depth(); i++) {
					Node node = nodes.pop();
					// Children are inserted at 0 because they are popped in reverse; for a stack
					// [..., x, y] and depth 2, the children end up as x, y.
					nameNode.addChild(0, node);
					int state = states.pop();

					// The saved entries are kept in pop order, so the trigger can push them back
					// in their original order.
					reduceNodeCopys.push(node);
					stateCopys.push(state);
				}
				nodes.push(nameNode);

				// The goto comes from the state uncovered after the pops.
				target = table.getTransition(states.peek(), action.header());
				states.push(target);

				triggerStack.push(new OnRollbackTrigger() {

					@Override
					public void onRollback() {
						nodes.pop();
						while (!reduceNodeCopys.isEmpty()) {
							nodes.push(reduceNodeCopys.pop());
						}

						states.pop();
						while (!stateCopys.isEmpty()) {
							states.push(stateCopys.pop());
						}
					}
				});
				return doAccept(c, triggerStack);

			case Action.ACCEPT:
				// ACCEPT applies only at EOF; any other character is rejected, with its reduces
				// undone.
				if (c != EOF) {
					pullback(triggerStack);
					accepted = false;
				} else {
					// Unlike a reduce, no states are popped here, so this trigger restores only
					// the nodes and clears isEnded.
					NameNode rootNode = new NameNode(action.header());
					final Stack<Node> nodeCopys = new Stack<Node>();
					for (int i = 0; i < action.depth(); i++) {
						Node node = nodes.pop();
						rootNode.addChild(0, node);

						nodeCopys.push(node);
					}
					nodes.push(rootNode);

					triggerStack.push(new OnRollbackTrigger() {

						@Override
						public void onRollback() {
							isEnded = false;
							nodes.pop();
							while (!nodeCopys.isEmpty()) {
								nodes.push(nodeCopys.pop());
							}
						}
					});
					rollbackTriggers.push(triggerStack);

					// After folding, the root must be the only node left on the stack.
					if (nodes.isEmpty() || nodes.size() != 1) {
						throw new IllegalStateException("Node stack data error");
					}
					isEnded = true;
					return true;
				}
				break;

			default:
				pullback(triggerStack);
				accepted = false;
			}
		}

		return accepted;
	}

	/**
	 * Runs the pending undo actions in reverse and unregisters the stack if it had already been
	 * pushed.
	 */
	private void pullback(Stack<OnRollbackTrigger> triggerStack) {
		while (!triggerStack.isEmpty()) {
			triggerStack.pop().onRollback();
		}

		if (rollbackTriggers.contains(triggerStack)) {
			rollbackTriggers.remove(triggerStack);
		}
	}

	private interface OnRollbackTrigger {

		void onRollback();
	}
}
