package com.ralvavex.common.drawing;

/** Describes the measurements of a text line: Y position and height */
public class LineMetrics
{
    /** text line's Y position */
    public int y;

    /** text line's height */
    public int height;

    /**
     * @param y text line's Y position
     * @param height text line's height
     *
     */
    public LineMetrics(int y, int height)
    {
        this.y = y;
        this.height = height;
    }
}
