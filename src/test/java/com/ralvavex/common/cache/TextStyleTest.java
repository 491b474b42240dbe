/*
 * Checks how TextStyle turns tag codes and attributes into a font, a size level and a colour.
 * apply starts from a plain 12-point style and applies each tag to a copy of the style before it.
 * Its result therefore shows the combined effect of a list of tags, like nested elements. The
 * font's toString gives the size and style, so one string checks both.
 */
package com.ralvavex.common.cache;

import static org.junit.Assert.*;

import com.ralvavex.common.FakeDevice;
import com.ralvavex.common.parser.FontMetrics;
import com.ralvavex.common.parser.TagStack;
import com.ralvavex.common.parser.TextBuffer;
import org.junit.Test;

public class TextStyleTest
{
	/** Applies the tags in turn, each with the attribute (kind, text) when kind is not 0. */
	static TextStyle apply(int[] tags, int kind, String text)
	{
		// The base font is 12 points, with no bold, italic or underline, and colour 0; each
		// expected string is measured against it.
		TextStyle style = new TextStyle(new FontMetrics(new FakeDevice.FixedFont("Serif", 12, false, false, false), 0, 0xFFFFFF), (short) 1);
		TagStack attributes = new TagStack();
		if (kind != 0)
		{
			// The one attribute is pushed with its text, so every tag in the list sees the same
			// attribute.
			attributes.push((short) kind);
			attributes.peekText().assignFrom(new TextBuffer(text));
		}
		for (int i = 0; i < tags.length; i++)
		{
			// A copy is made before each tag, so that a style is never changed in place.
			style = new TextStyle(style);
			style.applyTag((short) tags[i], attributes);
		}
		return style;
	}

	@Test
	public void tagsSetFontSizeStyleAlignmentAndColour()
	{
		TextStyle h1 = apply(new int[] {7}, 51, "center");
		assertEquals("20b", h1.getFont().toString());
		assertEquals(3, h1.getSizeLevel());
		assertEquals("12b", apply(new int[] {10}, 0, null).getFont().toString());
		assertEquals("8b", apply(new int[] {12}, 0, null).getFont().toString());
		// Four tags together give 14 points with bold, italic and underline: later tags add to the
		// style that earlier ones left.
		assertEquals("14biu", apply(new int[] {18, 21, 20, 79}, 0, null).getFont().toString());
		assertEquals("10i", apply(new int[] {19, 140}, 0, null).getFont().toString());

		TextStyle p = apply(new int[] {31}, 51, "justify");
		assertEquals("12", p.getFont().toString());
		assertEquals(4, p.getSizeLevel());
		assertEquals(2, apply(new int[] {81}, 51, "right").getSizeLevel());
		// align on an inline tag, unknown codes
		assertEquals(1, apply(new int[] {13, 0, 48, 200}, 51, "right").getSizeLevel());

		// The colour attribute sets the colour with tag 30, but tag 13 leaves it at the base value
		// 0.
		assertEquals(0xFF0000, apply(new int[] {30}, 52, "red").getFontState().getColor());
		assertEquals(0, apply(new int[] {13}, 52, "red").getFontState().getColor());
	}
}
