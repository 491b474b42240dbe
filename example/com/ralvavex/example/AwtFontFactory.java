/*
 * Offers the three java.awt logical families, with Serif at 18 pixels as the default, and builds a
 * new AwtFont on every request without caching.
 */
package com.ralvavex.example;

import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.FontFactory;

/** The java.awt logical families, which every Java runtime has. */
public class AwtFontFactory implements FontFactory
{
	public String getDefaultFamilyName()
	{
		return "Serif";
	}

	public int getDefaultFontSize()
	{
		return 18;
	}

	public String[] getAvailableFamilyNames()
	{
		return new String[] { "Serif", "SansSerif", "Monospaced" };
	}

	public Font getFont(String familyName, int size, boolean bold, boolean italic, boolean underlined)
	{
		return new AwtFont(familyName, size, bold, italic, underlined);
	}
}
