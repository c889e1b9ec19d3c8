/*
 * Holds the parse tables for a table-driven shift-reduce parser: an action table keyed by state
 * and character set, a goto table keyed by state and nonterminal header, and a start state. It is
 * saved to and loaded from a Parcel. writeToParcel writes the start state, then the action-cell
 * count and each cell, then the transition count and each cell. CREATOR reads them back in that
 * same order, and compile runs CREATOR over a serialized string. Both sides must change together,
 * field by field.
 */
package bravevex.java.syml.compiler;

import java.io.Serializable;
import java.util.List;

import bravevex.java.syml.utils.IntervalSet;
import bravevex.java.syml.utils.Parcel;
import bravevex.java.syml.utils.Parcelable;
import bravevex.java.syml.utils.RowColumnTable;

public class StateTable implements Serializable, Parcelable {
	private static final long serialVersionUID = -2152874246754003608L;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misaligns every later read.
	 */
	public static Parcelable.Creator<StateTable> CREATOR = new Creator<StateTable>() {
		public StateTable createFromParcel(Parcel source) {
			StateTable table = new StateTable();
			table.startState = source.readInt();

			// A count comes before each table, so the loop knows how many (row, column, value)
			// triples follow.
			int actionSize = source.readInt();
			table.actions = new RowColumnTable<>();
			for (int i = 0; i < actionSize; i++) {
				int key = source.readInt();
				IntervalSet column = IntervalSet.CREATOR.createFromParcel(source);
				Action value = Action.CREATOR.createFromParcel(source);
				table.actions.put(key, column, value);
			}

			int tSize = source.readInt();
			table.transitions = new RowColumnTable<>();
			for (int i = 0; i < tSize; i++) {
				int key = source.readInt();
				String column = source.readString();
				int value = source.readInt();
				table.transitions.put(key, column, value);
			}
			return table;
		}

	};

	/**
	 * Builds a table from the text made by toSerializedString; compile(t.toSerializedString())
	 * gives back the same start state and cells.
	 */
	public static StateTable compile(String serialized) {
		Parcel parcel = new Parcel(serialized);
		return StateTable.CREATOR.createFromParcel(parcel);
	}

	/**
	 * Row is a state number and column a character set; a cell says what to do when a character
	 * from that set arrives in that state.
	 */
	private RowColumnTable<Integer, IntervalSet, Action> actions = new RowColumnTable<>();

	/**
	 * Goto table: row is a state, column a nonterminal header, and value the state entered after
	 * reducing to that header.
	 */
	private RowColumnTable<Integer, String, Integer> transitions = new RowColumnTable<>();

	private int startState;

	public int getStartState() {
		return startState;
	}

	public void setStartState(int startState) {
		this.startState = startState;
	}

	public void addAction(int state, IntervalSet inset, Action op) {
		actions.put(state, inset, op);
	}

	/**
	 * The first set in columnKeys order that contains c and has a cell in this state's row decides
	 * the action, so overlapping sets depend on that order. Returns null when the state has no row
	 * or no set matches.
	 */
	public Action getAction(int state, char c) {
		Action action = null;
		if (actions.containsRow(state)) {
			List<IntervalSet> insets = actions.columnKeys();
			for (int i = 0; i < insets.size(); i++) {
				IntervalSet inset = insets.get(i);
				if (inset.contains(c)) {
					Action found = actions.get(state, inset);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return action;
	}

	public void addTransition(int state, String header, int targetState) {
		transitions.put(state, header, targetState);
	}

	/**
	 * The cell is unboxed to int, so the (state, name) pair needs an entry in the goto table.
	 */
	public int getTransition(int state, String name) {
		return transitions.get(state, name);
	}

	public String toSerializedString() {
		Parcel parcel = new Parcel();
		writeToParcel(parcel);
		return parcel.toString();
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("start at:").append(startState).append("\n");
		buffer.append("action table:\n").append(actions.toString());
		buffer.append("\n");
		buffer.append("goto table:\n").append(transitions.toString());
		return buffer.toString();
	}

	/**
	 * The IntervalSet and the Action of each cell write their own fields inline, right after the
	 * row number.
	 */
	@Override
	public void writeToParcel(Parcel dest) {
		dest.writeInt(startState);

		List<RowColumnTable.Cell<Integer, IntervalSet, Action>> cells = actions.cells();
		dest.writeInt(cells.size());
		for (int i = 0; i < cells.size(); i++) {
			RowColumnTable.Cell<Integer, IntervalSet, Action> cell = cells.get(i);
			dest.writeInt(cell.getRowKey().intValue());
			cell.getColumnKey().writeToParcel(dest);
			cell.getValue().writeToParcel(dest);
		}

		List<RowColumnTable.Cell<Integer, String, Integer>> tcells = transitions.cells();
		dest.writeInt(tcells.size());
		for (int i = 0; i < tcells.size(); i++) {
			RowColumnTable.Cell<Integer, String, Integer> cell = tcells.get(i);
			dest.writeInt(cell.getRowKey().intValue());
			dest.writeString(cell.getColumnKey());
			dest.writeInt(cell.getValue().intValue());
		}
	}

	/**
	 * One parse step. SHIFT uses only state; REDUCE and ACCEPT use header and depth, which is the
	 * number of stack entries folded into the new node. Unused fields keep their defaults (0 or
	 * null) but are still written and compared.
	 */
	public static class Action implements Serializable, Parcelable {
		private static final long serialVersionUID = -897987286446560540L;

		public static final int SHIFT = 1;

		public static final int REDUCE = 2;

		public static final int ACCEPT = 3;

		/**
		 * Mirrors Action.writeToParcel: op, state, header, depth.
		 */
		public static Parcelable.Creator<Action> CREATOR = new Creator<Action>() {
			public Action createFromParcel(Parcel source) {
				Action action = new Action();
				action.op = source.readInt();
				action.state = source.readInt();
				action.header = source.readString();
				action.depth = source.readInt();
				return action;
			}

		};

		private int op;

		private int state;

		private String header;

		private int depth;

		public static Action createAccept(String header, int depth) {
			Action action = new Action();
			action.op = ACCEPT;
			action.header = header;
			action.depth = depth;
			return action;
		}

		public static Action createShift(int state) {
			Action action = new Action();
			action.op = SHIFT;
			action.state = state;
			return action;
		}

		public static Action createReduce(String header, int depth) {
			Action action = new Action();
			action.op = REDUCE;
			action.header = header;
			action.depth = depth;
			return action;
		}

		public int op() {
			return op;
		}

		public int state() {
			return state;
		}

		public String header() {
			return header;
		}

		public int depth() {
			return depth;
		}

		/**
		 * hashCode and equals use all four fields, so two actions are equal only when op, state,
		 * header and depth all match.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + depth;
			result = prime * result + ((header == null) ? 0 : header.hashCode());
			result = prime * result + op;
			result = prime * result + state;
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
			Action other = (Action) obj;
			if (depth != other.depth) {
				return false;
			}
			if (header == null) {
				if (other.header != null) {
					return false;
				}
			} else if (!header.equals(other.header)) {
				return false;
			}
			if (op != other.op) {
				return false;
			}
			if (state != other.state) {
				return false;
			}
			return true;
		}

		/**
		 * A reduce to "expr" over 3 symbols prints R(expr,3) and a shift to state 7 prints S(7);
		 * any other op prints ACCEPT.
		 */
		public String toString() {
			return op == REDUCE ? "R(" + header + "," + depth + ")" : op == SHIFT ? "S(" + state + ")"
					: "ACCEPT";
		}

		@Override
		public void writeToParcel(Parcel dest) {
			dest.writeInt(op);
			dest.writeInt(state);
			dest.writeString(header);
			dest.writeInt(depth);
		}
	}

}
