package com.ralvavex.common.cache;

/** Style actions of the tags, read by TextStyle.applyTag. */
public class TagRules
{
	/** Columns of ACTIONS. */
	public static final int COL_STATE = 0, COL_SIZE = 1, SIZE_DELTA = 2, COL_BOLD = 3, BOLD_VALUE = 4,
		COL_ITALIC = 5, ITALIC_VALUE = 6, COL_UNDERLINE = 7, UNDERLINE_VALUE = 8, COL_ATTRIBUTE = 9;

	public static final byte[][] ACTIONS = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, // 0 block: align
		{5, 0, 0, 3, 1, 0, 0, 0, 0, 2}, // 1 bold
		{5, 0, 0, 0, 0, 3, 1, 0, 0, 2}, // 2 italic
		{5, 0, 0, 0, 0, 0, 0, 3, 1, 2}, // 3 underline
		{5, 3, 3, 0, 0, 0, 0, 0, 0, 2}, // 4 big
		{5, 3, 1, 0, 0, 0, 0, 0, 0, 2}, // 5 small
		{5, 3, 5, 3, 1, 0, 0, 0, 0, 1}, // 6 h1
		{5, 3, 4, 3, 1, 0, 0, 0, 0, 1}, // 7 h2
		{5, 3, 3, 3, 1, 0, 0, 0, 0, 1}, // 8 h3
		{5, 4, 0, 3, 1, 0, 0, 0, 0, 1}, // 9 h4
		{5, 3, 1, 3, 1, 0, 0, 0, 0, 1}, // 10 h5
		{5, 3, 0, 3, 1, 0, 0, 0, 0, 1}, // 11 h6
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, // 12 font: color
	};

	/** Opcode to ACTIONS row, -1 = none. */
	public static final short[] ROWS_BY_CODE = new short[141];

	static
	{
		// opcode, row
		short[] pairs = {31, 0, 81, 0, 137, 0, 34, 0, 35, 0, 36, 0, 40, 0, 43, 0, 13, 1, 21, 1, 14, 2, 20, 2, 140, 2, 22, 2,
			26, 2, 15, 3, 79, 3, 18, 4, 19, 5, 28, 5, 29, 5, 7, 6, 8, 7, 9, 8, 10, 9, 11, 10, 12, 11, 30, 12};
		for (int i = 0; i < ROWS_BY_CODE.length; i++)
			ROWS_BY_CODE[i] = -1;
		for (int i = 0; i < pairs.length; i += 2)
			ROWS_BY_CODE[pairs[i]] = pairs[i + 1];
	}
}
