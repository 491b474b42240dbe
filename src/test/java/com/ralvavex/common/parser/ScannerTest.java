/*
 * Tests Scanner's character reference decoding and its table lookups. decode is checked on
 * references it replaces and forms it leaves alone; lookup feeds NAME_TABLE and ENTITY_TABLE one
 * token at a time through matchToken or matchRange, and toChar maps an entity value to its
 * character. lookupKeyword is checked on whole words, a prefix and an empty buffer.
 */
package com.ralvavex.common.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScannerTest
{
	@Test
	public void decodeReplacesKnownReferencesAndKeepsTheRest()
	{
		assertEquals("First & foremost", Scanner.decode("First &amp; foremost"));
		assertEquals("a2.html?x=1&y=2", Scanner.decode("a2.html?x=1&amp;y=2"));
		assertEquals("AB\u00e9\u00c9\u2026\u00a0<", Scanner.decode("&#65;&#x42;&eacute;&Eacute;&hellip;&nbsp;&lt;"));
		// Left unchanged: unknown names, wrong case, a missing ';', empty or non-digit numbers, a
		// code point above 0x10FFFF and a bare '&'.
		assertEquals("&bogus; &AMP; &amp &#; &#x; &#12a; &#x110000; & ; a&b", Scanner.decode("&bogus; &AMP; &amp &#; &#x; &#12a; &#x110000; & ; a&b"));
		assertEquals("a & b &", Scanner.decode("a & b &amp;"));
		assertEquals("", Scanner.decode(null));
	}

	/** Looks the tokens up one after the other, as HtmlParser does for a name split across pages. */
	static short lookup(short[][] table, int root, boolean fold, String[] tokens)
	{
		// The one-element arrays carry the table position and the result from one call to the
		// next, so a name can continue in the following token. A true return ends the lookup with
		// value 0; otherwise the value after the last token is the result.
		int[] index = {root};
		short[] value = {0};
		for (int i = 0; i < tokens.length; i++)
		{
			TextBuffer token = new TextBuffer(tokens[i]);
			// fold picks matchToken, which ignores case for tag and attribute names, and otherwise
			// matchRange, which entities need because their case matters.
			if (fold ? Scanner.matchToken(token, table, index, value) : Scanner.matchRange(token, table, index, value))
			{
				assertEquals(0, value[0]);
				break;
			}
		}
		return value[0];
	}

	@Test
	public void namesResolveAcrossTokensAndByCase()
	{
		assertEquals(44, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"TA", "bLe"}));
		// An empty token in the middle of a name does not end the lookup.
		assertEquals(143, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"mbp:", "", "pagebreak"}));
		assertEquals(103, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"HTTP-EQUIV"}));
		assertEquals(5, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"title"}));
		// a prefix, a name run on, an unknown name
		assertEquals(0, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"tab"}));
		// A full name followed by more characters no longer matches.
		assertEquals(0, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"table", "x"}));
		assertEquals(0, lookup(Scanner.NAME_TABLE, Scanner.NAME_ROOT, true, new String[] {"blink", "y"}));

		short auml = lookup(Scanner.ENTITY_TABLE, Scanner.ENTITY_ROOT, false, new String[] {"au", "ml"});
		assertEquals('\u00e4', Scanner.toChar(auml));
		assertEquals('\u00c4', Scanner.toChar(lookup(Scanner.ENTITY_TABLE, Scanner.ENTITY_ROOT, false, new String[] {"Auml"})));
		assertEquals('\u2666', Scanner.toChar(lookup(Scanner.ENTITY_TABLE, Scanner.ENTITY_ROOT, false, new String[] {"diams"})));
		assertEquals('\'', Scanner.toChar(lookup(Scanner.ENTITY_TABLE, Scanner.ENTITY_ROOT, false, new String[] {"apos"})));
		// With exact case "AUML" is unknown, though "Auml" resolves.
		assertEquals(0, lookup(Scanner.ENTITY_TABLE, Scanner.ENTITY_ROOT, false, new String[] {"AUML"}));

		// lookupKeyword writes the keyword's code into the array and returns false for a prefix
		// such as "cent" and for an empty buffer.
		short[] code = {-1};
		assertTrue(Scanner.lookupKeyword(new TextBuffer("Justify"), code));
		assertEquals(20, code[0]);
		assertTrue(Scanner.lookupKeyword(new TextBuffer("texttop"), code));
		assertEquals(29, code[0]);
		assertFalse(Scanner.lookupKeyword(new TextBuffer("cent"), code));
		assertFalse(Scanner.lookupKeyword(new TextBuffer(""), code));
	}
}
