package com.ralvavex.common.parser;

/**
 * Finite state machine
 */
public class TrieMatcher {
	/**
	 * current and lastValue are left as they were, so call reset before matching.
	 */
	public void load(com.ralvavex.common.parser.Tables.Table item) {
		transitionTables = item.transitionTables;
		stateOffsets = item.stateOffsets;
		classTables = item.classTables;
		start = state = item.startState;
		nextStates = transitionTables[state];
		stride = stateOffsets[state];
		classMap = classTables[state];
		results = item.results;
	}
	public void setState(int newState) {
		if (state != newState) {
			state = newState;
			nextStates = transitionTables[state];
			stride = stateOffsets[state];
			classMap = classTables[state];
		}
	}
	public int getStart() {
		return start;
	}

	/**
	 * @return the current state of the trie matcher
	 */
	public int getState() {
		return state;
	}
	/**
	 * Reset the matcher to beginning state
	 */
	public void reset() {
		current = 0;
		lastValue = -1;
	}

	public int getLastValue() {
		return lastValue;
	}
	/**
	 * Perform matching on a given char buffer with a MatchState
	 * @param x Char array
	 * @param xLength Maximum number of chars to consume
	 * @param chunk MatchState instance
	 * @return Whether matching stopped on a failed transition or at the end of the chunk
	 */
	public boolean match(char[] x, int xLength, MatchState chunk) {
		byte previous = (byte) current;
		boolean ok = true;
		
		while (xLength > 0) {
			char c = x[chunk.index];
			
			// Every char from 128 up shares class 128, so each classMap needs 129 entries.
			if (c >= 128) {
				c = 128;
			}
			
			// nextStates is a flat table with stride columns per state, and the column is the char
			// class. A negative entry marks a failed transition.
			ok = ((current = nextStates[(current * stride) + classMap[c]]) >= 0);
			
			if (ok) {
				previous = (byte) current;
				chunk.remaining--;
				chunk.index++;
				
				if (chunk.remaining == 0) {
					xLength = 0;
				} else {
					xLength--;
				}
			} else {
				break;
			}
		}

		if ((xLength == 0) || (current == -1)) {
			// The last column of the last state that accepted a char holds that state's result
			// value.
			lastValue = nextStates[(previous * stride) + stride-1];
		} else {
			chunk.index++;
			xLength--;
			// The failing char is consumed, and the negative target is folded to a result. For
			// example, current -5 gives lastValue 3.
			lastValue = -2 - current;
		}

		return !ok || (chunk.remaining == 0);
	}

	public Tables.Node getResult(int key) {
		return results[key];
	}
	public static class MatchState {
		public int index;
		public int remaining;
	}

	private int current;
	private int state;
	private int start = 0;
	private byte[] nextStates;
	private int stride;
	private byte[] classMap;
	private int lastValue;
	private byte[][] transitionTables;
	private int[] stateOffsets;
	private byte[][] classTables;
	private Tables.Node[] results;
}
