package com.ralvavex.common.parser;

/**
 * This static class gives information about opcodes.
 * They have properties (Flags)
 */
class OpcodeTable {
	public static final short levelInline = 0;
	public static final short levelParagraph = 1;
	public static final short levelHead = 2;
	public static final short levelBody = 3;
	public static final short levelCell = 4;
	public static final short levelRow = 5;
	public static final short levelRowGroup = 6;
	public static final short levelTable = 7;
	public static final short levelHtml = 8;
	public static final short levelDefList = 9;
	public static final short levelDefItem = 10;
	public static final short levelList = 11;
	public static final short levelListItem = 12;
	public static final short levelDiv = 13;
	public static final short levelForm = 14;
	public static final short levelOption = 15;
	public static final short levelBlockquote = 16;
	public static final short levelScript = 17;
	/**
	 * levelLast equals the highest level, so closeTable and maskTable each need exactly 18 rows,
	 * indexed 0 to 17.
	 */
	public static final short levelLast = 17;

	public static final int flagFirst = 0x0001;
	public static final int flagNew = 0x2;
	public static final int flagDirect = 0x4;
	public static final int flagHidden = 0x8;
	public static final int flagGroup = 0x10;
	public static final int flagKnownTag = 0x20;
	public static final int flagAutoClose = 0x40;
	public static final int flagVoid = 0x80;
	public static final int flagStringAttribute = 0x100;
	public static final int flagBit9 = 0x200;
	public static final int flagFloat = 0x400;
	public static final int flagWide = 0x800;
	public static final int flagAlign = 0x1000;
	public static final int flagBit13 = 0x2000;
	public static final int flagRange = 0x4000;
	public static final int flagBit15 = 0x8000;
	public static final int flagBit16 = 0x10000;
	public static final int flagBit17 = 0x20000;
	public static final int flagMaskPrimary = 207367;
	public static final int flagMaskSecondary = 54272;
	/**
	 * As an int this is -1, with all 32 bits set.
	 */
	public static final int flagMaskAll = 0xFFFFFFFF;

	/**
	 * Two masks per level, the first used when the flag of inTable is false,
	 * the second when it is true
	 */
	public static final int[][] closeTable = {
		{0, 1}, // levelInline
		{0, 56839}, // levelParagraph
		{0, 4}, // levelHead
		{261879, 261879}, // levelBody
		{261655, 261655}, // levelCell
		{261687, 261687}, // levelRow
		{261751, 261751}, // levelRowGroup
		{0, 261751}, // levelTable
		{0, 0}, // levelHtml
		{0, 261639}, // levelDefList
		{261639, 261639}, // levelDefItem
		{0, 261639}, // levelList
		{0, 4103}, // levelListItem
		{0, 261879}, // levelDiv
		{0, 32768}, // levelForm
		{0, 32768}, // levelOption
		{56839, 56839}, // levelBlockquote
		{0, 131072} // levelScript
	};

	/**
	 * One mask per level, tested by inMask
	 */
	public static final int[] maskTable = {
		-38257, -38257, 131076, -38257, 261767, 16, 32, 96, -38257, 1024, -38257, -34161,
		-38257, -38257, 32768, 32768, -38257, 0
	};

	/**
	 * maxLevel doubles as the mask of the low 5 bits of opcodeFlags, so a level is 0 to 31. The
	 * opcode constants below are the next bits up.
	 */
	public static final short maxLevel = 31;
	public static final short opcodeLeaf = 32;
	public static final short opcodeInline = 64;
	public static final short opcodeContainer = 128;
	public static final short opcodeHidden = 256;

	/**
	 * Flags of each opcode: the low 5 bits hold the level, the higher bits the properties
	 */
	public static final short[] opcodeFlags = {
		0, 40, 35, 162, 162, 291, 35, 33, 33, 33, 33, 33, 33, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 97, 160, 162, 33, 97, 48, 32, 43, 43, 108, 41, 106, 106, 39,
		101, 100, 100, 32, 49, 162, 0, 0, 0, 0, 0, 256, 0, 0, 0, 0, 0, 0, 0, 162, 34, 256, 34, 162, 256, 0, 256,
		256, 102, 102, 102, 34, 162, 32, 32, 35, 45, 174, 174, 46, 47, 111, 46, 430, 0, 0, 0, 256, 256, 0, 0, 256,
		256, 256, 256, 256, 0, 0, 256, 0, 256, 0, 0, 0, 0, 0, 256, 256, 0, 0, 305, 256, 256, 49, 49, 0, 162, 99, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 32, 256, 32, 0, 0, 99, 256, 0, 288, 288, 0, 162, 256, 256, 0, 256, 0
	};

	/**
	 * @param opcode, short
	 * @return boolean whether the opcode is a known tag
	 */
	public static boolean isKnownTag(short opcode) {
		// flagKnownTag has the same value as opcodeLeaf. The next checks pair up the same way:
		// flagVoid with opcodeContainer, flagAutoClose with opcodeInline, flagStringAttribute with opcodeHidden.
		return (opcodeFlags[opcode] & flagKnownTag) != 0;
	}
	/**
	 * @param opcode, short
	 * @return boolean wether the opcode is a void element
	 */
	public static boolean isVoid(short opcode) {
		return (opcodeFlags[opcode] & flagVoid) != 0;
	}
	/**
	 * @param opcode, short
	 * @return boolean whether the given opcode is auto-closing
	 */
	public static boolean isAutoClosing(short opcode) {
		return (opcodeFlags[opcode] & flagAutoClose) != 0;
	}
	/**
	 * @param opcode, short
	 * @return boolean whethre the given opcode is a table part (level 4 to 7)
	 */
	public static boolean isTablePart(short opcode) {
		// For example, level 5 gives 1 << 5 = 0x20, which is inside 0xf0, so the opcode is a
		// table part. Level 8 gives 0x100, which is not.
		return ((1 << getLevel(opcode)) & 0xf0) != 0;
	}
	/**
	 * @param level , byte
	 * @return boolean, whether the given level matches by level (levels 1, 4, 6 and 10)
	 */
	public static boolean matchesByLevel(byte level) {
		// 0x452 has bits 1, 4, 6 and 10 set. An int shift uses the level modulo 32, so level 33
		// tests the same bit as level 1.
		return (((1 << level) & 0x452) != 0);
	}
	/**
	 * @param opcode, short
	 * @return byte, the level of the given opcode
	 */
	public static byte getLevel(short opcode) {
		// The opcode indexes opcodeFlags directly, so a negative or too large opcode throws
		// ArrayIndexOutOfBoundsException.
		return (byte) (opcodeFlags[opcode] & (maxLevel));
	}
	/**
	 * @param opcode, short
	 * @return boolean, whether the given opcode is a string-valued attribute
	 */
	public static boolean isStringAttribute(short opcode) {
		return (opcodeFlags[opcode] & (flagStringAttribute)) != 0;
	}

	public static boolean inMask(byte level, byte flag) {
		// The int mask is sign-extended to long. A negative row such as -38257 therefore also
		// answers true for every flag from 32 to 63.
		return (maskTable[level] & (1L << flag)) != 0;
	}
	public static boolean inTable(boolean preset, byte level, byte flag) {
		// preset picks the column: 0 when false, 1 when true.
		return !preset ? (closeTable[level][0] & (1L << flag)) != 0
			: (closeTable[level][1] & (1L << flag)) != 0;
	}
}
