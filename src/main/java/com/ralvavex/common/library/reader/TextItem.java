/*
 * A run of text drawn in one font and colour, with its width measured when it is built. Besides
 * the plain copy, it can be built as a filler of non-breaking spaces, which TextLine uses to carry
 * underlines across gaps, or split from another item at beginIndex. paint checks the shared
 * LayoutItem cache so that setFont and setColor run only on a change.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.parser.FontMetrics;
import com.ralvavex.common.parser.TextBuffer;

class TextItem extends LayoutItem
{
    public final TextBuffer chars;

    public TextItem(TextBuffer chars, FontMetrics metrics, int level)
    {
        this.chars = new TextBuffer( chars );
        this.item = metrics;
        this.width = chars.measure(metrics.getFont());
        this.height = metrics.getHeight();
        this.ascent = metrics.getBaseline();
        this.descent = metrics.getDescent();
        this.level = level;
    }

    /**
     * Fills length copies of U+00A0; a length of 0 gives an empty run.
     */
    public TextItem(int length, FontMetrics item)
    {
        char[] data = new char[length];
        for (int i = 0; i < length; i++)
        {
            data[i] = '\u00a0';
        }
        this.chars = new TextBuffer(data);
        this.item = item;
        this.width = chars.measure(item.getFont());
        this.height = item.getHeight();
        this.ascent = item.getBaseline();
        this.descent = item.getDescent();
        this.level = -1;
    }

    /**
     * Builds the tail from beginIndex, then remeasures the source, so the source width follows its
     * buffer as it stands after the tail is built.
     */
    public TextItem(TextItem source, int beginIndex)
    {
        this.chars = new TextBuffer(source.chars, beginIndex, source.item
                .getFont());
        source.width = source.chars.measure(source.item.getFont());
        this.item = source.item;
        this.width = chars.measure(item.getFont());
        this.height = source.height;
        this.ascent = source.ascent;
        this.descent = source.descent;
        this.level = source.level;
    }

    public boolean isText()
    {
        return true;
    }

    public void paint(Graphics brush)
    {
        if (font != item.getFont())
        {
            font = item.getFont();
            brush.setFont(font);
        }
        // The drawing color comes from item.getColor(). A reset value of -1 forces setColor on
        // the first paint.
        if (color != item.getColor())
        {
            color = item.getColor();
            brush.setColor( color );
        }
        brush.drawText(chars.chars, chars.offset, chars.getLength(), left, top,
                width);
    }
}
