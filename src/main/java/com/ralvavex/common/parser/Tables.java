package com.ralvavex.common.parser;

/**
 * Tokenizer tables for TrieMatcher: HANDLER_FULL splits markup, HANDLER_PLAIN splits plain text.
 * Each sub-table is described by its char classes (class 0 = every other char, including all chars
 * from 128 up) and one string per row, one char per class and then the row's result:
 * '0'-'9' = accept the char and go to that row, '.' = stop before the char (in the result column:
 * no token), 'A'... = consume the char and finish with that result (in the result column: the
 * result the row ends with).
 */
public interface Tables {
	/** flags 0 = token, 1 = token + autoRemove, 2 = ignored; | 0x20 = switch to sub-table next. */
	final class Node {
		int flags;
		int next;
		int value;

		Node(int flags, int next, int value) {
			this.flags = flags;
			this.next = next;
			this.value = value;
		}
	}

	final class Table {
		byte[][] transitionTables;
		int[] stateOffsets;
		byte[][] classTables;
		int startState;
		Node[] results;

		Table(String[][] classes, String[][] rows, Node[] results, int startState) {
			int n = rows.length;
			transitionTables = new byte[n][];
			stateOffsets = new int[n];
			classTables = new byte[n][];
			this.results = results;
			this.startState = startState;
			for (int s = 0; s < n; s++) {
				int stride = classes[s].length + 2;
				byte[] map = new byte[129];
				for (int c = 0; c < classes[s].length; c++) {
					for (int i = 0; i < classes[s][c].length(); i++) {
						map[classes[s][c].charAt(i)] = (byte) (c + 1);
					}
				}
				byte[] cells = new byte[rows[s].length * stride];
				for (int i = 0; i < cells.length; i++) {
					char x = rows[s][i / stride].charAt(i % stride);
					int k = x - 'A';
					cells[i] = (byte) (x == '.' ? -1 : x <= '9' ? x - '0' : i % stride == stride - 1 ? k : -2 - k);
				}
				transitionTables[s] = cells;
				stateOffsets[s] = stride;
				classTables[s] = map;
			}
		}
	}

	String WS = " \t\r\n";
	String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	String DIGITS = "0123456789";

	/** The PLAIN sub-table. */
	int SCAN_STATE = 0;
	/** FULL sub-tables; StreamParser names 0-3 by number. */
	int SKIP = 0, TAG = 1, ATTR_SKIP = 2, TAG_SKIP = 3, START_STATE = 4, VALUE = 5, COMMENT = 6;

	/** 13 space run, 14 run with a tab, 15 newline, 17 word. */
	Table HANDLER_PLAIN = new Table(
		new String[][] {{" ", "\t", "\n", "\r"}},
		new String[][] {{
			// other space tab \n \r result
			"412C3.", // 0
			".12..A", // 1 spaces
			".22..B", // 2 spaces and tabs
			"...C.C", // 3 \r
			"4....D", // 4 word
		}},
		new Node[] {new Node(0, 0, 13), new Node(0, 0, 14), new Node(0, 0, 15), new Node(0, 0, 17)},
		SCAN_STATE);

	Table HANDLER_FULL = new Table(
		new String[][] {
			{"<", "/"},
			{WS, LETTERS, DIGITS + ":_.-", "=", "\"", "'", ">", "/"},
			{WS, "=", "\"", "'", ">"},
			{">", "/"},
			{WS, "<", "&", "!", "-", "/", "?", "#", ";", LETTERS, DIGITS},
			{WS, "\"", "'", ">"},
			{"-", ">"},
		},
		new String[][] {{
			// SKIP: other < / result
			"212N", // 0
			"2.CN", // 1 <
			"2.2N", // 2 raw text
		}, {
			// TAG: other ws letter name-char = " ' > / result
			"6126F34A5.", // 0
			".1.......N", // 1 white space
			"..22.....E", // 2 name
			"33333G333G", // 3 "..."
			"444444G44G", // 4 '...'
			".......B.I", // 5 /
			"6..6.....I", // 6 junk
		}, {
			// ATTR_SKIP: other ws = " ' > result
			".01...O", // 0 white space
			"41423.O", // 1 =
			"222O22O", // 2 "..."
			"3333O3O", // 3 '...'
			"4.444.O", // 4 unquoted
		}, {
			// TAG_SKIP: other > / result
			"0A1N", // 0
			"0B1N", // 1 /
		}, {
			// START: other ws < & ! - / ? # ; letter digit result
			"213622222222.", // 0
			".1..........M", // 1 white space
			"2...22222222K", // 2 word
			"2K3242C.22.2D", // 3 <
			".....5......D", // 4 <!
			".....Q......D", // 5 <!-
			"........7L77L", // 6 &
			".........L77L", // 7 entity name
		}, {
			// VALUE: other ws " ' > result
			"4123.O", // 0
			".1...N", // 1 white space
			"22H22H", // 2 "..."
			"333H3H", // 3 '...'
			"4.44.J", // 4 unquoted
		}, {
			// COMMENT: other - > result
			"010N", // 0
			"020N", // 1 -
			"02PN", // 2 --
		}},
		new Node[] {
			new Node(0x20, START_STATE, 1), // A >
			new Node(0x20, START_STATE, 9), // B />
			new Node(0x20, TAG, 4), // C </
			new Node(0x20, TAG, 5), // D <
			new Node(0, 0, 11), // E name
			new Node(0x20, VALUE, 8), // F =
			new Node(0, 0, 7), // G quoted value
			new Node(0x20, TAG, 7), // H quoted value
			new Node(0, 0, 10), // I junk
			new Node(0x20, TAG, 10), // J unquoted value
			new Node(0, 0, 6), // K text
			new Node(0, 0, 16), // L entity
			new Node(0, 0, 18), // M white space
			new Node(2, 0, 0), // N ignored
			new Node(0x22, TAG, 0), // O ignored, back to the tag
			new Node(0x22, START_STATE, 0), // P end of a comment
			new Node(0x22, COMMENT, 0), // Q start of a comment
		},
		START_STATE);
}
