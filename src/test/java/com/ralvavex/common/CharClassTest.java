package com.ralvavex.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharClassTest
{
	@Test
	public void windows1252DecodedAndEncodedBack()
	{
		byte[] bytes = new byte[0x20 + 3];
		for (int i = 0; i < 0x20; i++)
		{
			bytes[i] = (byte) (0x80 + i);
		}
		bytes[0x20] = 'a';
		bytes[0x21] = (byte) 0xE9;
		bytes[0x22] = (byte) 0xA0;
		String text = new String(CharClass.decodeWindows1252(bytes, 0, bytes.length));
		assertEquals('\u20AC', text.charAt(0));
		assertEquals('\u2026', text.charAt(0x05));
		assertEquals('\u2122', text.charAt(0x19));
		assertEquals('\u0178', text.charAt(0x1F));
		assertEquals("a\u00e9\u00a0", text.substring(0x20));
		assertArrayEquals(bytes, CharClass.toBytes(text));
		assertArrayEquals(new byte[] {'?', '?', 'x'}, CharClass.toBytes("\u4e2d\u0080x"));
		assertEquals("\u0153", new String(CharClass.decode(new byte[] {0, (byte) 0x9C}, 1, 1)));
	}

	@Test
	public void classesHexDigitsAndCodes()
	{
		assertEquals(CharClass.SPACE, CharClass.classOf('\u00a0'));
		assertEquals(CharClass.SPACE, CharClass.classOf('\u3000'));
		assertEquals(CharClass.PUNCTUATION, CharClass.classOf(','));
		assertEquals(CharClass.PUNCTUATION, CharClass.classOf('\u20ac'));
		assertEquals(CharClass.LETTER, CharClass.classOf('\u00e9'));
		assertEquals(CharClass.DIGIT, CharClass.classOf('7'));
		assertEquals(CharClass.OTHER, CharClass.classOf('\u0001'));
		assertEquals(11, CharClass.hexValue('b'));
		assertEquals(15, CharClass.hexValue('F'));
		assertEquals(-1, CharClass.hexValue('g'));
		assertEquals('\u2014', CharClass.fromCode(8212));
		assertEquals(' ', CharClass.fromCode(0xD800));
		assertEquals(' ', CharClass.fromCode(0x1F600));
	}
}
