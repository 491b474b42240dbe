/*
 * Implements the library font on a java.awt Font. Text is measured with FontMetrics taken once, at
 * construction, from a shared 1x1 scratch context that carries the same text hints AwtGraphics
 * applies when drawing. Bold and italic become AWT style bits; underline is only recorded, for the
 * drawer to paint. Each derive call builds a new instance with one property changed.
 */
package com.ralvavex.example;

import com.ralvavex.common.drawing.Font;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** A java.awt font; sizes are pixels. Measured with the same rendering hints as AwtGraphics draws. */
public class AwtFont implements Font
{
	static final int[] SIZES = { 10, 12, 14, 16, 18, 20, 24, 28, 32, 40 };

	/**
	 * Every instance shares this one scratch context, so the constructor locks it while taking
	 * metrics.
	 */
	private static final Graphics2D SCRATCH = hints(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());

	final java.awt.Font awt;

	private final FontMetrics metrics;

	private final String family;

	private final int size;

	private final boolean bold, italic, underlined;

	public AwtFont(String family, int size, boolean bold, boolean italic, boolean underlined)
	{
		this.family = family;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		// Bold plus italic gives BOLD | ITALIC, and neither gives the plain style 0; underline has
		// no AWT style bit.
		awt = new java.awt.Font(family, (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0), size);
		synchronized (SCRATCH)
		{
			metrics = SCRATCH.getFontMetrics(awt);
		}
	}

	static Graphics2D hints(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		return g;
	}

	public int getWhitespaceWidth()
	{
		// A space is never reported narrower than one pixel, even when the metrics give zero.
		return Math.max(1, metrics.charWidth(' '));
	}

	public int charsWidth(char[] ch, int offset, int length)
	{
		return metrics.charsWidth(ch, offset, length);
	}

	/** No leading: ascent + descent. */
	public int getHeight()
	{
		return metrics.getAscent() + metrics.getDescent();
	}

	public int getSize()
	{
		return size;
	}

	public int getBaselinePosition()
	{
		// The baseline sits ascent pixels below the top of the text box, which is how
		// AwtGraphics.drawText places glyphs.
		return metrics.getAscent();
	}

	public int getDescent()
	{
		return metrics.getDescent();
	}

	public String getFamilyName()
	{
		return family;
	}

	public boolean isBold()
	{
		return bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public boolean isUnderlined()
	{
		return underlined;
	}

	public int[] getAvailableSizes()
	{
		return SIZES;
	}

	public Font derive(boolean bold, boolean italic, boolean underlined)
	{
		return new AwtFont(family, size, bold, italic, underlined);
	}

	public Font derive(int newSize)
	{
		return new AwtFont(family, newSize, bold, italic, underlined);
	}
}
