/*
 * An immutable highlight. TextLine maps start and end onto run levels; a color above 0 is filled,
 * and 0 or less is inverted.
 */
package com.ralvavex.common.library.reader;

class Highlight
{
    private final int start;
    private final int end;
    private final int color;

    Highlight( int start,int end,int color )
    {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    int getStart()
    {
        return start;
    }

    int getEnd()
    {
        return end;
    }

    int getColor()
    {
        return color;
    }
}
