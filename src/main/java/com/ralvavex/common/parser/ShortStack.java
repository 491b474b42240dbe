package com.ralvavex.common.parser;

public class ShortStack {
	private short[] items;

	private int size;

	public ShortStack() {
		items = new short[16];
		size = 0;
	}

	public ShortStack(ShortStack item) {
		size = item.size;

		if (size > 0) {
			items = new short[size];
		} else {
			items = new short[2];
		}

		for (int i = 0; i < size; i++) {
			items[i] = item.items[i];
		}
	}

	public void push(short item) {
		// Doubles the array while one slot is still free. A copy made by the copy constructor is
		// exactly full, so its first push grows it.
		if (size >= items.length - 1) {
			short[] newItems = new short[items.length * 2];

			for (int i = 0; i < items.length; i++) {
				newItems[i] = items[i];
			}

			items = newItems;
		}

		items[size++] = item;
	}
	/**
	 * Pop the top element out of stack
	 */
	public void pop() {
		// pop and peek do not check for empty. pop can drive size negative, and peek then throws.
		size--;
	}

	public void clear() {
		size = 0;
	}
	/**
	 * Check the top most element in the stack
	 * @return The item on the top of the stack
	 */
	public short peek() {
		return items[size - 1];
	}

	public short peekAt(int pos) {
		// peekAt(0) is the top. Positions past the bottom return 0 instead of throwing.
		return ((size - pos - 1) < 0) ? 0 : items[size - pos - 1];
	}

	public short getAt(int pos) {
		return ((pos >= size) || (pos < 0)) ? 0 : items[pos];
	}

	public int getSize() {
		return size;
	}
}
