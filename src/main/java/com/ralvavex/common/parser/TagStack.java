package com.ralvavex.common.parser;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.cache.TextStyle;

/**
 * TagStack is a stack that fits for the html tag process
 */
public class TagStack {
	/**
	 * Constructor, default size is set to 8
	 */
	public TagStack() {
		entries = new Entry[8];
		size = 0;
	}
	/**
	 * Grow the entries when the stack is nearly full
	 */
	private void resize() {
		// Doubles the array while one slot is still free. push(short, int) relies on that free slot.
		if (size >= entries.length - 1) {
			Entry[] tempEntries = new Entry[entries.length * 2];

			for (int i = 0; i < entries.length; i++) {
				tempEntries[i] = entries[i];
			}

			entries = tempEntries;
		}
	}

	public void push(short kind) {
		// empty turns false on the first push, and neither pop nor clear sets it back.
		empty = false;
		resize();
		entries[size++] = new Entry(kind);
	}

	public void push(short kind, int value) {
		empty = false;
		// This writes before resizing. That is sound only because every push leaves at least one
		// free slot.
		entries[size++] = new Entry(kind, value);
		resize();
	}

	public void pop() {
		size--;
	}

	public void clear() {
		size = 0;
	}

	public com.ralvavex.common.parser.TextBuffer peekText() {
		// Entries made by push(short, int) have null text.
		return entries[size - 1].text;
	}

	public short peekKind() {
		return entries[size - 1].kind;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Find the topmost entry of a given kind and resolve its value
	 * @param kind Kind searched
	 * @return The resolved value, or -1 if no entry has that kind
	 */
	public int lookupIndex(short kind) {
		// The search runs from the top, so the innermost entry of that kind wins.
		for (int i = size - 1; i >= 0; i--) {
			if (entries[i].kind == kind) {
				return resolve(entries[i]);
			}
		}

		return -1;
	}

	public String lookupText(short kind) {
		for (int i = size - 1; i >= 0; i--) {
			if (entries[i].kind == kind) {
				// Only entries made by push(short) have text. A push(short, int) entry of this kind throws
				// NullPointerException.
				return entries[i].text.toString();
			}
		}

		return null;
	}

	int resolveTop() {
		return resolve(entries[size - 1]);
	}
	/**
	 * Resolve a stack entry
	 * @param entry An entry from the stack
	 * @return Value of the entry, -1 if it can't be resolved
	 */
	private static int resolve(Entry entry) {
		if (entry.text == null) {
			return entry.value;
		} else {
			short[] values = new short[] { -1 };

			// Trims the stored text in place. The copy below shares the chars, so setLength on it
			// does not shorten the entry.
			entry.text.trim(true, true);

			com.ralvavex.common.parser.TextBuffer value = new com.ralvavex.common.parser.TextBuffer(entry.text);

			switch (entry.kind) {
			case 37:
			case 58:
			case 61:
			case 62:
			case 63:
			case 89:
			case 90:
			case 110:
			case 128:
			case 129:
			case 130:
			case 131:
			case 135:
				return value.parseDecimal();

			case 51:
				if (!Scanner.lookupKeyword(value, values)) {
					return -1;
				}

				return values[0];

			case 52:
			case 53:
			case 136: {
				if (((value.getLength() == 4) || (value.getLength() == 7)) && (value.charAt(0) == '#')) {
					int color = 0;

					if (value.getLength() == 4) {
						int r, g, b;

						r = CharClass.hexValue(value.charAt(1));
						g = CharClass.hexValue(value.charAt(2));
						b = CharClass.hexValue(value.charAt(3));

						if ((r == -1) || (g == -1) || (b == -1)) {
							return -1;
						}

						// #rgb doubles each digit. For example, #1a3 gives 0x11AA33.
						color = (r << 16) | (r << 20) | (g << 8) | (g << 12) | (b << 0) | (b << 4);
					} else {
						int r, g, b;

						r = CharClass.hexValue(value.charAt(1));
						g = CharClass.hexValue(value.charAt(2));
						b = CharClass.hexValue(value.charAt(3));

						if ((r == -1) || (g == -1) || (b == -1)) {
							return -1;
						}

						// #rrggbb reads six digits in order. For example, #12ab34 gives 0x12AB34.
						color = (r << 20) | (g << 16) | (b << 12);
						r = CharClass.hexValue(value.charAt(4));
						g = CharClass.hexValue(value.charAt(5));
						b = CharClass.hexValue(value.charAt(6));

						if ((r == -1) || (g == -1) || (b == -1)) {
							return -1;
						}

						color |= (r << 8) | (g << 4) | b;
					}

					return color;
				} else {
					if (!Scanner.lookupKeyword(value, values)) {
						return -1;
					}

					// Keyword values 1 to 16 select palette entries 0 to 15.
					if ((values[0] < 1) || (values[0] > 16)) {
						return -1;
					}

					return palette[values[0] - 1];
				}
			}

			case 54:
			case 55:
			case 124:
			case 125:
			case 126:
			case 127: {
				int len = value.getLength();
				int i;

				// A %, pt or em suffix is removed. % and em set a flag in the result, and pt sets
				// none. Example: "50%" gives 50 | FLAG_BIT_29.
				boolean percent = (len != 0) && (value.charAt(len - 1) == '%');
				boolean pt = (len >= 2) && (Character.toLowerCase(value.charAt(len - 2)) == 'p') && (Character.toLowerCase(value.charAt(len - 1)) == 't');
				boolean em = (len >= 2) && (Character.toLowerCase(value.charAt(len - 2)) == 'e') && (Character.toLowerCase(value.charAt(len - 1)) == 'm');

				value.setLength(percent ? (len - 1) : (pt || em ? (len - 2) : len));
				// Drops blanks between the number and its unit, as in "12 pt".
				value.trim(false, true);

				i = value.parseDecimal();

				if (percent) {
					// A failed parse stays -1, because OR-ing -1 with any flag is still -1.
					i |= TextStyle.FLAG_BIT_29;
				} else if (em) {
					i |= TextStyle.FLAG_BIT_28;
				}

				return i;
			}

			case 59:
				// An empty value, a leading 'X', or a leading sign all give -1.
				if ((value.getLength() == 0) || (value.charAt(0) == 'X')) {
					return -1;
				} else if ((value.charAt(0) == '+') || (value.charAt(0) == '-')) {
					return -1;
				} else {
					return value.parseDecimal();
				}

			case 91:
			case 123: {
				if (!com.ralvavex.common.parser.Scanner.lookupKeyword(value, values)) {
					return -1;
				}

				// kind 123 accepts only the values 0 and 2
				switch (values[0]) {
				// Keyword values 23 to 26 map to 0 to 3.
				case 23:
					return 0;

				case 24:
					return (entry.kind != 123) ? 1 : -1;

				case 25:
					return 2;

				case 26:
					return (entry.kind != 123) ? 3 : -1;

				default:
					return -1;
				}
			}

			default:
				return -1;
			}
		}
	}
	/**
	 * Entry represents an entry in the stack, it contains the kind and either a text or an int value
	 */
	private static class Entry {
		/**
		 * Constructor when type is string
		 * @param kind The type of the entry
		 */
		private Entry(short kind) {
			this.kind = kind;
			// A text entry starts with an empty buffer, which the caller fills through peekText.
			text = new TextBuffer();
		}
		/**
		 * Contructor when type is int
		 * @param kind The type of the entry
		 * @param value Integer value of the entry
		 */
		private Entry(short kind, int value) {
			this.kind = kind;
			this.value = value;
			text = null;
		}

		short kind;
		TextBuffer text;
		int value = -1;
	}

	private static final int[] palette = { 0, 0xC0C0C0, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080, 0xFF00FF, 0x8000, 0xFF00, 0x808000, 0xFFFF00, 0x80, 0x00FF, 0x8080, 0xFFFF };
	private Entry[] entries;
	private int size;
	public boolean empty = true;
}
