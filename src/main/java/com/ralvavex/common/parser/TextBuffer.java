package com.ralvavex.common.parser;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A view of count chars starting at offset in chars. The constructors and assign keep the caller's
 * array, so views that share it see each other's writes.
 */
public class TextBuffer {
	public TextBuffer() {
	}
	/**
	 * Constructor, with given size
	 * @param size, int
	 */
	public TextBuffer(int size) {
		chars = new char[size];
	}
	/**
	 * Constructor, with a given char array
	 * @param x
	 */
	public TextBuffer(char[] x) {
		offset = 0;
		count = x.length;
		chars = x;
	}
	public TextBuffer(String text) {
		offset = 0;
		chars = text.toCharArray();
		count = chars.length;
	}
	/**
	 * Constructor with offset and length
	 * @param text, String
	 * @param offset, int
	 * @param length
	 */
	public TextBuffer(String text, int offset, int length) {
		// offset and length are not checked against the string here. A bad range fails later, on
		// access.
		this.offset = offset;
		this.count = length;
		chars = text.toCharArray();
	}
	/**
	 * Constructor with offset and length
	 * @param text, char[]
	 * @param offset, int
	 * @param length
	 */
	public TextBuffer(char[] text, int offset, int length) {
		this.offset = offset;
		this.count = length;
		chars = text;
	}

	public TextBuffer(TextBuffer item) {
		offset = item.offset;
		count = item.count;
		chars = item.chars;
	}
	/**
	 * Splits item at width. item shrinks to the longest prefix that fits, and this view takes the
	 * rest. Example: 10 chars of which 6 fit gives item count 6, and this view gets offset +6 and
	 * count 4.
	 */
	public TextBuffer(TextBuffer item, int width, com.ralvavex.common.drawing.Font font) {
		int n = item.count;

		while (item.count > 0 && font.charsWidth(item.chars, item.offset, item.count) > width) {
			item.count--;
		}

		// At least one char stays in item, so each split consumes a char even when a single char
		// is wider than width. An empty item stays empty.
		if (item.count < 1 && n > 0) {
			item.count = 1;
		}

		offset = item.offset + item.count;
		count = n - item.count;
		chars = item.chars;
	}

	public void assignFrom(TextBuffer item) {
		offset = item.offset;
		count = item.count;
		chars = item.chars;
	}

	public char[] chars;
	public int offset;
	private int count;

	public int getLength() {
		return count;
	}
	/**
	 * Render the width of the buffer within a give font
	 * @param font The font for rendering
	 * @return The width of the buffer
	 */
	public int measure(com.ralvavex.common.drawing.Font font) {
		return font.charsWidth(chars, offset, count);
	}
	/**
	 * Return a char at a given position within buffer
	 * @param i int
	 * @return char
	 * @throws IndexOutOfBoundsException If i is negative or not less than the length of the buffer
	 */
	public char charAt(int i) {
		if (i < 0 || i >= count) {
			throw new IndexOutOfBoundsException();
		}

		return chars[offset + i];
	}
	/**
	 * Find the position of the first occurence of a char within the buffer
	 * @param c Char to search for
	 * @param start Position to start search from
	 * @param end Position to stop search from
	 * @return Position of the first occurence of char in the string. If not found, return -1
	 */
	public int indexOf(char c, int start, int end) {
		// start and end are relative to offset, and end -1 means the end of the buffer. The result
		// is relative too.
		if (end == -1) {
			end = count;
		}

		end += offset;

		for (int i = start + offset; i < end; i++) {
			if (chars[i] == c) {
				return i - offset;
			}
		}

		return -1;
	}
	/**
	 * Reserve a buffer for further append, keeping the current content
	 * @param size Size of the buffer
	 */
	public void reserve(int size) {
		// Always allocates a new array and rebases offset to 0. A size below count still keeps all
		// content.
		char[] buffer = new char[(size < count) ? count : size];

		if (count > 0) {
			System.arraycopy(chars, offset, buffer, 0, count);
		}

		offset = 0;
		chars = buffer;
	}
	/**
	 * Increase the buffer size
	 * @param size The size to increase
	 */
	public void grow(int size) {
		reserve(count + size);
	}

	/**
	 * appendChar, appendChars, appendBuffer and appendRange never grow the array. The caller must
	 * reserve room first, or the write goes out of bounds.
	 */
	public void appendChar(char x) {
		chars[offset + count] = x;
		count++;
	}

	public void appendChars(char[] x, int nCount) {
		System.arraycopy(x, 0, chars, offset + count, nCount);
		count += nCount;
	}

	public void append(char x) {
		// Each call reallocates and copies the whole content.
		grow(1);
		appendChar(x);
	}

	public void appendSlice(TextBuffer item) {
		if (item.getLength() == 0) {
			return;
		}

		grow(item.getLength());
		appendBuffer(item);
	}

	public void appendBuffer(TextBuffer item) {
		if (item.count <= 0) {
			return;
		}

		System.arraycopy(item.chars, item.offset, chars, offset + count, item.count);
		count += item.count;
	}

	public void appendRange(TextBuffer item, int start, int c) {
		System.arraycopy(item.chars, item.offset + start, chars, offset + count, c);
		count += c;
	}
	/**
	 * @return String The string value of the buffer
	 */
	public String toString() {
		return (chars == null ? "" : new String(chars, offset, count));
	}
	/**
	 * Write the chars of the buffer to a DataOutputStream
	 * @param stream The stream to write to
	 */
	public void writeTo(DataOutputStream stream) throws IOException {
		int end = offset + count;
		int i;

		for (i = offset; i < end; i++) {
			// writeChar writes each char as two bytes, high byte first, with no length prefix.
			stream.writeChar(chars[i]);
		}
	}
	/**
	 * Clear the buffer by dropping the chars and setting both offset and count to zero
	 */
	public void clear() {
		chars = null;
		count = 0;
		offset = 0;
	}

	public void assignSlice(TextBuffer item, int start, int c) {
		// A zero-length slice also drops the reference to the shared array.
		if (c == 0) {
			clear();
		} else {
			chars = item.chars;
			offset = item.offset + start;
			count = c;
		}
	}

	public void assign(char[] chars) {
		clear();
		this.chars = chars;
		offset = 0;
		count = chars.length;
	}

	public void setLength(int nLen) {
		count = nLen;
	}

	/**
	 * Trimming only moves offset and count; nothing is copied. Only space, \n, \r and \t count as
	 * blanks.
	 */
	public void trim(boolean bLeft, boolean bRight) {
		if (bLeft) {
			while (count != 0) {
				char c = charAt(0);

				if ((c != ' ') && (c != '\n') && (c != '\r') && (c != '\t')) {
					break;
				}

				offset++;
				count--;
			}
		}

		if (bRight) {
			while (count != 0) {
				char c = charAt(count - 1);

				if ((c != ' ') && (c != '\n') && (c != '\r') && (c != '\t')) {
					break;
				}

				count--;
			}
		}
	}

	/**
	 * Returns -1 both for an empty buffer and for any non-digit, including a sign. More than nine
	 * digits can overflow int and wrap.
	 */
	public int parseDecimal() {
		if (count == 0) {
			return -1;
		}

		int value = 0;
		int i;

		for (i = 0; i < count; i++) {
			char c = charAt(i);

			if ((c < '0') || (c > '9')) {
				return -1;
			}

			value = (value * 10) + (c - '0');
		}

		return value;
	}
}
