package com.ralvavex.common.parser;

/**
 * Immutable. ascent and leading are given by the caller, while height, baseline and descent come
 * from the font, so getAscent need not match the font.
 */
public class FontMetrics {
	public FontMetrics(com.ralvavex.common.drawing.Font font, int ascent, int leading) {
		this.font = font;
		this.ascent = ascent;
		this.leading = leading;
	}

	/**
	 * Copies of an existing metrics object, replacing only the font or only the ascent.
	 */
	public FontMetrics(FontMetrics metrics, com.ralvavex.common.drawing.Font font) {
		this.font = font;
		this.ascent = metrics.ascent;
		this.leading = metrics.leading;
	}

	public FontMetrics(FontMetrics metrics, int ascent) {
		this.font = metrics.font;
		this.ascent = ascent;
		this.leading = metrics.leading;
	}

	public com.ralvavex.common.drawing.Font getFont() {
		return font;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getBaseline() {
		return font.getBaselinePosition();
	}

	public int getDescent() {
		return font.getDescent();
	}

	public int getAscent() {
		return ascent;
	}

	public int getLeading() {
		return leading;
	}

	private final com.ralvavex.common.drawing.Font font;
	private final int ascent;
	private final int leading;
}
