/*
 * Tests how TagStack resolves attribute text by kind (colours, lengths and keywords), how
 * CodeBuffer decodes page code that starts with a close while nothing is open, and how a
 * TextBuffer splits an empty line.
 */
package com.ralvavex.common.parser;

import static org.junit.Assert.*;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;
import com.ralvavex.common.library.reader.Anchor;
import org.junit.Test;

public class TagStackTest
{
	/**
	 * Pushes the kind, gives it the text and resolves it with lookupIndex; the kind number decides
	 * whether the text is read as a colour, a length or a keyword, with -1 for text it cannot
	 * read.
	 */
	static int resolve(int kind, String text)
	{
		TagStack stack = new TagStack();
		stack.push((short) kind);
		stack.peekText().assignFrom(new TextBuffer(text));
		return stack.lookupIndex((short) kind);
	}

	@Test
	public void coloursLengthsAndKeywordsResolve()
	{
		// A three-digit hex colour doubles each digit (#1a3 gives 0x11AA33), spaces around a value
		// are trimmed and colour names are accepted.
		assertEquals(0x11AA33, resolve(52, "#1a3"));
		assertEquals(0x12AB34, resolve(53, " #12ab34 "));
		assertEquals(0xFF0000, resolve(136, "Red"));
		assertEquals(0x000080, resolve(52, "navy"));
		assertEquals(-1, resolve(52, "#12g"));
		assertEquals(-1, resolve(52, "left"));

		// A percentage is flagged with FLAG_BIT_29 and an em length with FLAG_BIT_28, while "12
		// pt" resolves to the plain number 12.
		assertEquals(50 | TextStyle.FLAG_BIT_29, resolve(54, "50%"));
		assertEquals(2 | TextStyle.FLAG_BIT_28, resolve(55, "2EM"));
		assertEquals(12, resolve(55, "12 pt"));
		assertEquals(-1, resolve(54, "x%"));

		assertEquals(18, resolve(51, "CENTER"));
		assertEquals(-1, resolve(51, "wide"));
		// The same keyword can be valid for one kind and rejected by another: "middle" gives 1 for
		// kind 91 but -1 for 123.
		assertEquals(1, resolve(91, "middle"));
		assertEquals(-1, resolve(123, "middle"));
		assertEquals(2, resolve(123, "bottom"));
	}

	@Test
	public void pageCodeKeepsEveryFrameAfterACloseWithNoneOpen()
	{
		CodeBuffer code = new CodeBuffer();
		// The close comes before anything is open; both emits after it must still be decoded,
		// leaving three tags with 31 on top.
		code.popIf((short) 31, 5);
		code.emit((short) 2, new TagStack(), 10);
		code.emit((short) 31, new TagStack(), 20);
		ShortStack tags = new ShortStack();
		TextStyle root = new TextStyle(new FontMetrics(new FakeDevice.FixedFont("Serif", 12, false, false, false), 0, 0xFFFFFF), (short) 1);
		code.decodeTo(tags, new ElementStack(), root, new Anchor[1]);
		assertEquals(3, tags.getSize());
		assertEquals(31, tags.peek());
	}

	@Test
	public void splittingAnEmptyBufferLeavesBothPartsEmpty()
	{
		TextBuffer line = new TextBuffer("");
		// Splitting an empty line at width 10 must give two empty buffers.
		TextBuffer rest = new TextBuffer(line, 10, new FakeDevice.FixedFont("Serif", 12, false, false, false));
		assertEquals(0, line.getLength());
		assertEquals(0, rest.getLength());
	}
}
