/*
 * Abstract contract for a parser state: subclasses match and process text at a position, read
 * tokens, expose buffer, attributes and style, and save or restore their state as bytes, sharing
 * the protected input.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;

import java.io.IOException;

public abstract class ParserState {
	protected ParserInput input;

	public abstract boolean tryMatch(int position, boolean checkTags, TextStyle base);
	public abstract void process(int position, int restoredPosition, TextStyle base, ShortStack savedTags, ElementStack savedStyles);
	/**
	 * Forwards to the shared input, so a subclass must assign input before this is called.
	 */
	public void truncate(int start) {
		input.truncate(start);
	}
	public abstract int getStart();
	public abstract TagStack getAttributes();
	public abstract int getEnd();
	public abstract int getDepth();
	public abstract TextBuffer getBuffer();
	public abstract short readToken(boolean[] isClosing, boolean[] isSelfClosing);
	public abstract TextStyle getFlags();
	public abstract byte[] saveState() throws IOException;
	public abstract void restoreState(byte[] data) throws IOException;
}
