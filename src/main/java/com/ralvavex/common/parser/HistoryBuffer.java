package com.ralvavex.common.parser;

/**
 * A buffer to store the history of the parser
 */
public class HistoryBuffer {
	/**
	 * Constructor
	 * @param size Size of the buffer
	 */
	public HistoryBuffer(int size) {
		// size must be at least 1. With 0, the first push indexes -1 and throws.
		items = new CodeBuffer[size];
		offsets = new int[size];
		pageNumbers = new int[size];
		count = 0;
		data = new byte[size][];
	}
	/**
	 * Add a node to buffer; when full, the oldest entry is dropped
	 * @param item The opcode node added
	 * @param offset Current offset of the parser
	 * @param pageNumber Page number
	 * @param data Data if any
	 */
	public void push(CodeBuffer item, int offset, int pageNumber, byte[] data) {
		// When full, every entry shifts down one slot and the oldest at index 0 is dropped, so a
		// push costs O(size).
		if (count >= items.length) {
			for (int i = 1; i < items.length; i++) {
				items[i - 1] = items[i];
				this.offsets[i - 1] = this.offsets[i];
				this.pageNumbers[i - 1] = this.pageNumbers[i];
				this.data[i - 1] = this.data[i];
			}

			count = items.length - 1;
		}

		items[count] = new CodeBuffer(item);
		this.offsets[count] = offset;
		this.pageNumbers[count] = pageNumber;
		// data is stored by reference, not copied.
		this.data[count] = data;
		count++;
	}
	/**
	 * @return The top one CodeBuffer from the buffer
	 */
	public CodeBuffer peek() {
		// On empty, the peek methods return null or 0 rather than throwing.
		return (count > 0 ? items[count - 1] : null);
	}
	/**
	 * @return The top one offset from the buffer
	 */
	public int peekOffset() {
		return (count > 0 ? offsets[count - 1] : 0);
	}
	/**
	 * @return The top one page number from the buffer
	 */
	public int peekPageNumber() {
		return (count > 0 ? pageNumbers[count - 1] : 0);
	}
	/**
	 * @return The top one data from the buffer
	 */
	public byte[] peekData() {
		return (count > 0 ? data[count - 1] : null);
	}

	public void pop() {
		// Popping an empty buffer leaves count at 0. Popped slots stay referenced until they are
		// overwritten.
		count--;

		if (count < 0) {
			count = 0;
		}
	}

	public void clear() {
		count = 0;
	}

	public int size() {
		return count;
	}

	private CodeBuffer[] items;
	private int[] offsets;
	private int[] pageNumbers;
	private int count;
	private byte[][] data;
}
