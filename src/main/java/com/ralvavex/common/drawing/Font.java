/*
 * Abstracts a device font: it measures text, reports style flags and available sizes, and has two
 * derive methods that return a Font with changed style or size.
 */
package com.ralvavex.common.drawing;

/**
 * Implemented by the device interface classes.
 */
public interface Font
{
	public int getWhitespaceWidth();

	public int charsWidth(char[] ch, int offset, int length) throws IllegalArgumentException;

	public int getHeight();

	public int getSize();

	public int getBaselinePosition();

	public int getDescent();

	public String getFamilyName();

	public boolean isBold();

	public boolean isItalic();

	public boolean isUnderlined();

	/**
	 * FontTools walks this array expecting ascending sizes; when it is empty, the current size or
	 * font is kept.
	 */
	public int[] getAvailableSizes();

	public Font derive(boolean bold, boolean italic, boolean underlined);

	public Font derive(int newSize);
}
