package com.ralvavex.common.parser;

/** Input of a ParserState; ParserState.truncate forwards to it. */
public interface ParserInput {
	void truncate(int start);
}
