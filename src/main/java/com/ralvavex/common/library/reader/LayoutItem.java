package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.parser.FontMetrics;

/**
 * The static font and color cache the brush state across all items. resetFont must run before each
 * paint pass so the first item sets them, and the whole pass holds the lock on LayoutItem.class
 * (TextLine.drawRuns), which all lines share, so passes on two pages never interleave.
 */
abstract class LayoutItem
{
    static Font font = null;
    static int color = -1;

    public FontMetrics item;
    public int left = 0;
    public int top = 0;
    public int width;
    public int height;
    public int descent;
    public int ascent;

    static void resetFont()
    {
        font = null;
        color = -1;
    }

    public boolean isUnderlined()
    {        
        return false;
    }

    public boolean isLink()
    {
        return false;
    }

    public boolean isText()
    {
        return false;
    }

    public int getType()
    {
        return 0;
    }

    /**
     * Only items shorter than the line move, aligning their baseline to the line's ascent.
     */
    public void adjust(int ascent, int descent, int height)
    {
        if (this.height < height)
            top += ascent - this.ascent;
    }

    public void paint(Graphics brush)
    {
    }

    /**
     * Defaults to -1. TextLine compares levels against highlight start and end.
     */
    protected int level = -1;

    public int getLevel()
    {
        return level;
    }
}
