package com.ralvavex.common;

/**
 * Char utilities: windows-1252 decoding and encoding, char classes and hex digits.
 */
public class CharClass
{
	/** Class of control and other chars. */
	public static final byte OTHER = 0;
	public static final byte LETTER = 1;
	public static final byte DIGIT = 2;
	/** Punctuation and symbols. */
	public static final byte PUNCTUATION = 3;
	public static final byte SPACE = 4;

	/** The chars of the windows-1252 bytes 0x80-0x9F; the other bytes are Latin-1. */
	private static final String WINDOWS_1252 =
		"\u20AC\u0081\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u008D\u017D\u008F"
		+ "\u0090\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u009D\u017E\u0178";

	private CharClass() {}

	public static char[] decodeWindows1252(byte[] data, int offset, int length)
	{
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
		{
			int b = data[offset + i] & 0xFF;
			chars[i] = (b >= 0x80 && b < 0xA0) ? WINDOWS_1252.charAt(b - 0x80) : (char) b;
		}
		return chars;
	}

	public static char[] decode(byte[] data, int offset, int length)
	{
		return decodeWindows1252(data, offset, length);
	}

	/** Encodes to windows-1252; chars it cannot hold become '?'. */
	public static byte[] toBytes(String text)
	{
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++)
		{
			char c = text.charAt(i);
			int index = WINDOWS_1252.indexOf(c);
			if (index >= 0)
			{
				bytes[i] = (byte) (0x80 + index);
			}
			else
			{
				bytes[i] = (byte) (c < 0x100 && (c < 0x80 || c >= 0xA0) ? c : '?');
			}
		}
		return bytes;
	}

	public static byte classOf(char c)
	{
		if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == 0xA0
			|| (c >= 0x2000 && c <= 0x200B) || c == 0x3000)
		{
			return SPACE;
		}
		if (Character.isLetter(c))
		{
			return LETTER;
		}
		if (Character.isDigit(c))
		{
			return DIGIT;
		}
		if (c < ' ' || (c >= 0x7F && c < 0xA0))
		{
			return OTHER;
		}
		return PUNCTUATION;
	}

	/** @return the value of a hex digit, or -1 */
	public static int hexValue(char c)
	{
		return Character.digit(c, 16);
	}

	/** @return the char of a numeric reference, or ' ' when it cannot be shown */
	public static char fromCode(int code)
	{
		return (code > 0xFFFF || (code >= 0xD800 && code <= 0xDFFF)) ? ' ' : (char) code;
	}
}
