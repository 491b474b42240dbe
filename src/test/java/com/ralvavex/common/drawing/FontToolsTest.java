/*
 * Checks FontTools, which steps a font through its available sizes and to the next family name,
 * and ThemesTool, which maps themes to four-colour sets and back. The fonts here know only their
 * family, size and size list. derive by size builds a new one of these fonts, and style changes
 * are ignored.
 */
package com.ralvavex.common.drawing;

import static org.junit.Assert.*;

import org.junit.Test;

public class FontToolsTest
{
	/** A font that knows only its family, its size and the sizes available. */
	static Font font(final String family, final int size, final int[] sizes)
	{
		return new Font()
		{
			public int getWhitespaceWidth() { return 4; }
			public int charsWidth(char[] ch, int offset, int length) { return 8 * length; }
			public int getHeight() { return size + 2; }
			public int getSize() { return size; }
			public int getBaselinePosition() { return size; }
			public int getDescent() { return 2; }
			public String getFamilyName() { return family; }
			public boolean isBold() { return false; }
			public boolean isItalic() { return false; }
			public boolean isUnderlined() { return false; }
			public int[] getAvailableSizes() { return sizes; }
			// Returns the same font, so style never changes what these tests see.
			public Font derive(boolean bold, boolean italic, boolean underlined) { return this; }
			public Font derive(int newSize) { return font(family, newSize, sizes); }
		};
	}

	@Test
	public void nextAndPreviousSizeAndNextFamily()
	{
		int[] sizes = {8, 10, 12, 16};
		Font f = font("Serif", 12, sizes);
		// The size steps to the next entry in the list, so 12 goes up to 16 because there is no
		// 14. At either end of the list the size stays where it is.
		assertEquals(16, FontTools.getDifferentSize(f, 12, true));
		assertEquals(10, FontTools.getDifferentSize(f, 12, false));
		assertEquals(16, FontTools.getDifferentSize(f, 16, true));
		assertEquals(8, FontTools.getDifferentSize(f, 8, false));
		// With an empty size list, the font's own size (12) is returned instead of a step from 10.
		assertEquals(12, FontTools.getDifferentSize(font("Serif", 12, new int[0]), 10, true));
		// HTML size 5 maps to 16 and size 0 maps to the smallest size, 8, of the same list.
		assertEquals(16, FontTools.setHTMLFontSize(5, f, 12).getSize());
		assertEquals(8, FontTools.setHTMLFontSize(0, f, 12).getSize());

		FontFactory factory = new FontFactory()
		{
			public String getDefaultFamilyName() { return "Sans"; }
			public int getDefaultFontSize() { return 12; }
			public String[] getAvailableFamilyNames() { return new String[] {"Sans", " Serif ", "Mono"}; }
			public Font getFont(String familyName, int size, boolean bold, boolean italic, boolean underlined) { return null; }
		};
		// "Serif" matches " Serif " in the family list, so the name is compared after trimming,
		// and the next name, "Mono", is returned. After the last name the search wraps around to
		// "Sans".
		assertEquals("Mono", FontTools.getNextFontName(f, factory));
		assertEquals("Sans", FontTools.getNextFontName(font("Mono", 12, sizes), factory));
	}

	@Test
	public void themeColoursAndTheThemeFoundFromThem()
	{
		// A theme is four RGB ints, and getThemeIDFromColors maps the same four back to its ID.
		int[] colours = ThemesTool.getTheme(ThemesTool.THEME_GREEN);
		assertArrayEquals(new int[] {0xFFFFFF, 0xFFFF00, 0x55AA00, 0x007D00}, colours);
		assertEquals(ThemesTool.THEME_GREEN, ThemesTool.getThemeIDFromColors(colours[0], colours[1], colours[2], colours[3]));
		assertEquals(ThemesTool.THEME_DEFAULT, ThemesTool.getThemeIDFromColors(0, 0xFF, 0xFFFFFF, 0xFFFF00));
		// Colours that match no theme give -1.
		assertEquals(-1, ThemesTool.getThemeIDFromColors(0, 0xFF, 0xFFFFFF, 0));
	}
}
