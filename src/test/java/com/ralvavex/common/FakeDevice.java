/*
 * Gives the tests a device without a screen. FixedFont has fixed sizes: every char and space is
 * half the font size wide, so widths can be worked out by hand. getImage reads an image's size
 * from its bytes and shrinks it to fit the box. The Graphics methods record what they are asked to
 * draw in public vectors, and nothing is painted. A test calls clear before drawing a page, then
 * reads texts, fills, images and inverts, or calls words for the visible text of that page.
 */
package com.ralvavex.common;

import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.FontFactory;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.Image;
import com.ralvavex.common.drawing.ImageFactory;
import com.ralvavex.common.drawing.ImageTools;

import java.util.Vector;

/**
 * The device as the tests play it: a font whose chars are all half its size wide, a Graphics that
 * records what it is asked to draw, and images that only know their size.
 */
public class FakeDevice implements FontFactory, ImageFactory, Graphics
{
	/** Each drawn text run: {text, x, y, colour, font, width}. */
	public final Vector texts = new Vector();
	/**
	 * Each drawn image as {x, y, width, height}.
	 */
	public final Vector images = new Vector();
	/**
	 * Each filled rectangle as {x, y, width, height, colour}, using the colour last passed to
	 * setColor.
	 */
	public final Vector fills = new Vector();
	/**
	 * Counts invert calls; the rectangles themselves are not kept.
	 */
	public int inverts;
	/**
	 * Set by setColor and setFont and copied into each recorded fill or text run, so a run records
	 * the state current when it was drawn.
	 */
	private int colour;
	private Font font;

	public static class FixedFont implements Font
	{
		final String family;
		final int size;
		final boolean bold, italic, underlined;

		public FixedFont(String family, int size, boolean bold, boolean italic, boolean underlined)
		{
			this.family = family;
			this.size = size;
			this.bold = bold;
			this.italic = italic;
			this.underlined = underlined;
		}

		/**
		 * For size 12: a space and each char are 6 wide, the height is 15, the baseline is at 12
		 * and the descent is 3.
		 */
		public int getWhitespaceWidth() { return size / 2; }
		public int charsWidth(char[] ch, int offset, int length) { return length * (size / 2); }
		public int getHeight() { return size + size / 4; }
		public int getSize() { return size; }
		public int getBaselinePosition() { return size; }
		public int getDescent() { return size / 4; }
		public String getFamilyName() { return family; }
		public boolean isBold() { return bold; }
		public boolean isItalic() { return italic; }
		public boolean isUnderlined() { return underlined; }
		public int[] getAvailableSizes() { return new int[] {8, 10, 12, 14, 16, 20, 24}; }
		/**
		 * Only the style changes here and the size is kept; the other derive keeps the style and
		 * changes only the size.
		 */
		public Font derive(boolean b, boolean i, boolean u) { return new FixedFont(family, size, b, i, u); }
		public Font derive(int newSize) { return new FixedFont(family, newSize, bold, italic, underlined); }
		/** The size and style, e.g. "14bi". */
		public String toString() { return size + (bold ? "b" : "") + (italic ? "i" : "") + (underlined ? "u" : ""); }
	}

	public static class FakeImage implements Image
	{
		public final int width, height;

		FakeImage(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getWidth() { return width; }
		public int getHeight() { return height; }
		public boolean isSelectable() { return true; }
	}

	// FontFactory

	public String getDefaultFamilyName() { return "Fixed"; }
	public int getDefaultFontSize() { return 12; }
	public String[] getAvailableFamilyNames() { return new String[] {"Fixed", "Mono"}; }

	public Font getFont(String familyName, int size, boolean bold, boolean italic, boolean underlined)
	{
		return new FixedFont(familyName, size, bold, italic, underlined);
	}

	// ImageFactory: the size read from the data, scaled down to fit the box

	public Image getImage(byte[] data, Dimension box)
	{
		Dimension size = new Dimension();
		// getImageInfo fills in the width and height; a zero or negative size means the bytes were
		// not read as an image, so getImage returns null.
		ImageTools.getImageInfo(data, size);
		if (size.width <= 0 || size.height <= 0)
		{
			return null;
		}
		if (size.width > box.width || size.height > box.height)
		{
			// The scale is per mille and rounded up on both axes, and the larger one is used, so
			// the result never exceeds the box. Example: 300x20 into 100x100 gives max(3000, 200)
			// = 3000, so the image becomes 100x6.
			int scale = Math.max((size.width * 1000 + box.width - 1) / box.width, (size.height * 1000 + box.height - 1) / box.height);
			size = new Dimension(size.width * 1000 / scale, size.height * 1000 / scale);
		}
		return new FakeImage(size.width, size.height);
	}

	public BufferedImage getBufferedImage(int width, int height)
	{
		return null;
	}

	// Graphics

	public void setColor(int rgb) { colour = rgb; }
	public void fillRect(int x, int y, int width, int height) { fills.addElement(new int[] {x, y, width, height, colour}); }
	public void setFont(Font font) { this.font = font; }

	public void drawText(char[] chars, int offset, int length, int x, int y, int width)
	{
		String text = new String(chars, offset, length);
		// Runs that hold only spaces or no-break spaces are not recorded, so words and texts see
		// visible text only.
		if (text.replace('\u00a0', ' ').trim().length() > 0)
		{
			texts.addElement(new Object[] {text, x, y, colour, font, width});
		}
	}

	public void invert(int x, int y, int width, int height) { inverts++; }
	public void drawImage(Image img, int x, int y) { images.addElement(new int[] {x, y, img.getWidth(), img.getHeight()}); }
	public void drawBufferedImage(BufferedImage img) {}

	/** Forgets what was drawn. */
	public void clear()
	{
		texts.removeAllElements();
		images.removeAllElements();
		fills.removeAllElements();
		inverts = 0;
	}

	/** The drawn text in drawing order: runs that touch are joined, others are separated by one space. */
	public String words()
	{
		StringBuffer out = new StringBuffer();
		int end = -1, top = -1;
		for (int i = 0; i < texts.size(); i++)
		{
			Object[] run = (Object[]) texts.elementAt(i);
			int x = ((Integer) run[1]).intValue(), y = ((Integer) run[2]).intValue();
			// A run joins the previous one with no space only if it starts at the same y and at
			// the exact x where the previous run ended, using the width passed to drawText.
			// Example: "ab" at x 0 with width 12, then "c" at x 12 gives "abc".
			out.append(x == end && y == top ? "" : " ").append((String) run[0]);
			end = x + ((Integer) run[5]).intValue();
			top = y;
		}
		// No-break spaces become spaces, and runs of whitespace are collapsed, so results can be
		// compared with plain strings.
		return out.toString().replace('\u00a0', ' ').trim().replaceAll("\\s+", " ");
	}
}
