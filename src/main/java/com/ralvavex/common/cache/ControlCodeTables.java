package com.ralvavex.common.cache;

/** Layout break actions of the tags, read by the book view when a tag opens or closes. */
public class ControlCodeTables
{
	/** Column read when the tag closes. */
	public static final int COLUMN_ON_CLOSE = 0;
	/** Column read when the tag opens. */
	public static final int COLUMN_ON_OPEN = 1;

	/** Actions: 0 none, 1 paragraph break, 2 paragraph break (indented when a p opens), 3 end of
	    page, 4/5/7 line break, 6 indent. */
	public static final byte[][] TABLE = {
		{2, 2}, // 0 p, h1-h6
		{0, 4}, // 1 br
		{5, 5}, // 2 div, center, address, pre, blockquote, hr, dt
		{5, 6}, // 3 li (and tr), dd
		{1, 1}, // 4 ul (and table), ol, dl
		{0, 3}, // 5 mbp:pagebreak
	};

	/** Opcode to TABLE row, -1 = none. */
	public static final short[] INDEX_MAP = new short[144];

	static
	{
		// opcode, row
		short[] pairs = {31, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 32, 1, 81, 2, 137, 2, 34, 2, 35, 2, 36, 2, 33, 2,
			42, 2, 40, 3, 43, 3, 38, 4, 39, 4, 41, 4, 143, 5};
		for (int i = 0; i < INDEX_MAP.length; i++)
			INDEX_MAP[i] = -1;
		for (int i = 0; i < pairs.length; i += 2)
			INDEX_MAP[pairs[i]] = pairs[i + 1];
	}
}
