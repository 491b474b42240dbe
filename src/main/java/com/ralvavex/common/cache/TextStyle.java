package com.ralvavex.common.cache;

import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.FontTools;
import com.ralvavex.common.parser.FontMetrics;
import com.ralvavex.common.parser.TagStack;

/** TAG processing class holding the current text style. */
public class TextStyle
{
    public static boolean forceUnderline;    // By default, we don't force underlining.
    public static int fontColor;
    public static int FLAG_BIT_29 = (1 << 29);
    public static int FLAG_BIT_28 = (1 << 28);
    public static int FLAG_MASK_BOTH = FLAG_BIT_29 | FLAG_BIT_28;

    /* Possible values for the "STATE" field*/
    public static final short STATE_0  = 0;
    public static final short STATE_1  = 1;
    public static final short STATE_2  = 2;
    public static final short STATE_3  = 3;
    public static final short STATE_RESET  = 4;
    public static final short STATE_APPLY  = 5;

    /* Possible values for the "LEVEL" field*/
    public static final short LEVEL_0 = 0;
    public static final short LEVEL_1 = 1;
    public static final short LEVEL_2 = 2;
    /* Possible values for the "KIND" field*/
    public static final short KIND_0  = 0;
    public static final short KIND_1  = 1;
    public static final short KIND_2  = 2;
    public static final short KIND_3  = 3;
    public static final short KIND_4  = 4;
    public static final short KIND_5  = 5;
    public static final short KIND_6  = 6;
    /* Possible values for the "POS"  field*/
    public static final short POS_0  = 0;
    public static final short POS_1  = 1;
    public static final short POS_2  = 2;
    public static final short POS_3  = 3;
    public static final short POS_4  = 4;

	private Font baseFont;

	private FontMetrics currentFont;
	private short sizeLevel;
	private short spacing = 0;
	private short alignment = 1;

	/** Original HTML's href */
	private String href = null;

	/** Constructor.
	    @param fontMetrics font metrics contains the default font
	    @param baseSizeLevel the initial size level */
	public TextStyle(FontMetrics fontMetrics, short baseSizeLevel)
	{
		baseFont = fontMetrics.getFont();
		currentFont = fontMetrics;
		sizeLevel = baseSizeLevel;
	}

	/** Copy constructor.
	    @param cached the TextStyle to copy */
	public TextStyle(TextStyle cached)
	{
		baseFont = cached.baseFont;
		currentFont = cached.currentFont;
		sizeLevel = cached.sizeLevel;
		href = cached.href;
	}

	public void applyUnderline()
	{
        Font f = currentFont.getFont();
        currentFont = new FontMetrics(f.derive(f.isBold(), f.isItalic(), forceUnderline | f.isUnderlined()), fontColor, 0xFFFFFF);
	}

	/** Set the href property.
	    @param href the href property */
	public void setHref(String href)
	{
		this.href = href;
	}

	/** Apply the given tag to this style.
	    @param tag the specified tag
	    @param tagStack the tag stack used to look up the tag's values */
	public void applyTag(short tag, TagStack tagStack)
	{
                short row;
                if (tag >= TagRules.ROWS_BY_CODE.length
                    || (row = TagRules.ROWS_BY_CODE[tag]) == -1)
                {
					return;
                }

                switch (TagRules.ACTIONS[row][TagRules.COL_STATE])
                {
                case STATE_RESET:
                {
                    currentFont = new FontMetrics(baseFont, 0, 0xFFFFFF);
                    sizeLevel = 0;
                    spacing  = 0;
                    alignment = 1;
                    break;
                }
                case STATE_APPLY:
                {
                    /* Does the font size have to be updated ? */
                    switch (TagRules.ACTIONS[row][TagRules.COL_SIZE])
                    {
                    case 3:
                    {
                        /* Resize relative to the base size */
                        final byte sizeDelta = TagRules.ACTIONS[row][TagRules.SIZE_DELTA];

                        currentFont = new FontMetrics(
                            currentFont,
                            FontTools.setHTMLFontSize(sizeDelta+1, currentFont.getFont(), baseFont.getSize()));
                        break;
                    }
                    case 4:
                    {
                        /* Reset to the base size */
                        currentFont = new FontMetrics(
                            currentFont,
                            currentFont.getFont().derive(baseFont.getSize()));
                        break;
                    }
                    default:
                    {
                        /* No size change */
                    }
                    }
                    /* Does the font shape have to be updated ? */
                    switch (TagRules.ACTIONS[row][TagRules.COL_BOLD])
                    {
                    case 3:
                    {
                        /* Set or unset the bold attribute */
                        if (TagRules.ACTIONS[row][TagRules.BOLD_VALUE] > 0)
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(true, f.isItalic(), f.isUnderlined()));
                        }
                        else
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(baseFont.isBold(), f.isItalic(), f.isUnderlined()));
                        }
                        break;
                    }
                    case 4:
                    {
                        /* Reset the bold attribute */
                        Font f = currentFont.getFont();
                        currentFont = new FontMetrics(
                            currentFont,
                            f.derive(baseFont.isBold(), f.isItalic(), f.isUnderlined()));
                        break;
                    }
                    default:
                    {
                        /* No bold change */
                    }
                    }
                    switch (TagRules.ACTIONS[row][TagRules.COL_ITALIC])
                    {
                    case 3:
                    {
                        /* Set or unset the italic attribute */
                        if (TagRules.ACTIONS[row][TagRules.ITALIC_VALUE] > 0)
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(f.isBold(), true, f.isUnderlined()));
                        }
                        else
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(f.isBold(), false, f.isUnderlined()));
                        }
                        break;
                    }
                    case 4:
                    {
                        /* Reset the italic attribute */
                        Font f = currentFont.getFont();
                        currentFont = new FontMetrics(
                            currentFont,
                            f.derive(f.isBold(), false, f.isUnderlined()));
                        break;
                    }
                    default:
                    {
                        /* No italic change */
                    }
                    }
                    switch (TagRules.ACTIONS[row][TagRules.COL_UNDERLINE])
                    {
                    case 3:
                    {
                        /* Set or unset the underline attribute */
                        if (TagRules.ACTIONS[row][TagRules.UNDERLINE_VALUE] > 0)
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(f.isBold(), f.isItalic(), true));
                        }
                        else
                        {
                            Font f = currentFont.getFont();
                            currentFont = new FontMetrics(
                                currentFont,
                                f.derive(f.isBold(), f.isItalic(), false));
                        }
                        break;
                    }
                    case 4:
                    {
                        /* Reset the underline attribute */
                        Font f = currentFont.getFont();
                        currentFont = new FontMetrics(
                            currentFont,
                            f.derive(f.isBold(), f.isItalic(), false));
                        break;
                    }
                    default:
                    {
                        /* No underline change */
                    }
                    } // end switch underline
                    break;
                } // end case STATE_APPLY
                } // end switch (TagRules.ACTIONS[row][COL_STATE])

                /* Update the size level */
                if (TagRules.ACTIONS[row][TagRules.COL_ATTRIBUTE] == 1)
                {
                    switch (tagStack.lookupIndex((short) 51))
                    {
                    case 17: sizeLevel = 1;
                        break;
                    case 18: sizeLevel = 3;
                        break;
                    case 19: sizeLevel = 2;
                        break;
                    case 20: sizeLevel = 4;
                        break;
                    case 22: sizeLevel = 5;
                    }
                }
                else if (TagRules.ACTIONS[row][TagRules.COL_ATTRIBUTE] == 0)
                {
                    /* Color 0xRRGGBB(hex) */
                    int rgb = tagStack.lookupIndex((short) 52);
                    if (rgb > 0)
                    {
                        currentFont = new FontMetrics(currentFont, rgb);
                    }
                }
	}

	/** Return the TextStyle's FontMetrics.
	    @return the TextStyle's FontMetrics */
	public FontMetrics getFontState()
	{
		return currentFont;
	}

	/** Return the current font.
		@return the current font */
	public Font getFont() {return currentFont.getFont();}

	/** Return the TextStyle's sizeLevel.
	    @return the TextStyle's sizeLevel */
	public int getSizeLevel()
	{
		return sizeLevel;
	}

	/** Return the TextStyle's href property.
	    @return the TextStyle's href property */
	public String getHref()
	{
		return href;
	}
}
