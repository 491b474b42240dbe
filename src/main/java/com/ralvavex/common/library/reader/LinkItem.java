/*
 * Carries an Anchor among a line's runs. It takes height, ascent and descent from the metrics but
 * leaves width at 0, and isLink marks it.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.FontMetrics;

class LinkItem extends LayoutItem
{
    public Anchor link;

    public LinkItem(Anchor link, FontMetrics item, int level)
    {
        this.link = link;
        this.item = item;
        this.height = item.getHeight();
        this.ascent = item.getBaseline();
        this.descent = item.getDescent();
        this.level = level;
    }

    public boolean isLink()
    {
        return true;
    }
}
