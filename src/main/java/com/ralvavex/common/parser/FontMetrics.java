package com.ralvavex.common.parser;

/**
 * Immutable. color and background are given by the caller, while height, baseline and descent come
 * from the font.
 */
public class FontMetrics {
	public FontMetrics(com.ralvavex.common.drawing.Font font, int color, int background) {
		this.font = font;
		this.color = color;
		this.background = background;
	}

	/**
	 * Copies of an existing metrics object, replacing only the font or only the color.
	 */
	public FontMetrics(FontMetrics metrics, com.ralvavex.common.drawing.Font font) {
		this.font = font;
		this.color = metrics.color;
		this.background = metrics.background;
	}

	public FontMetrics(FontMetrics metrics, int color) {
		this.font = metrics.font;
		this.color = color;
		this.background = metrics.background;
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

	public int getColor() {
		return color;
	}

	public int getBackground() {
		return background;
	}

	private final com.ralvavex.common.drawing.Font font;
	private final int color;
	private final int background;
}
