package com.ralvavex.common.parser;

import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;

import java.io.IOException;

/**
 * Base class for parser states. truncate forwards to input, so a subclass must set input before
 * truncate is called.
 */
public abstract class ParserState {
	public static final int dirty = 0;
	public static final int fresh = 1;
	public static final int found = 2;
	public static final int lonely = 3;
	public static final int active = 4;

	protected ParserInput input;

	public abstract boolean tryMatch(int state, boolean start, TextStyle flags);
	public abstract void process(int iNextState, int end, TextStyle stack, ShortStack eol, ElementStack pStack);
	public void truncate(int start) {
		input.truncate(start);
	}
	public abstract int getStart();
	public abstract TagStack getAttributes();
	public abstract int getEnd();
	public abstract int getDepth();
	public abstract TextBuffer getBuffer();
	public abstract short readToken(boolean[] colon, boolean[] slash);
	public abstract TextStyle getFlags();
	public abstract byte[] saveState() throws IOException;
	public abstract void restoreState(byte[] data) throws IOException;
}
