/*
 * Places one image record from the BookReader in a laid-out line. The constructor decodes the
 * record within a window and derives ascent and descent from the alignment code. resize derives a
 * new height from the line's metrics, decodes again and realigns, and adjust then shifts top
 * within the line. A failed decode leaves image null, which isLoaded reports.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.Image;
import com.ralvavex.common.drawing.ImageFactory;
import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.parser.FontMetrics;

class ImageItem extends LayoutItem
{
    private final ImageFactory factory;

    private final BookReader reader;

    private final int imageId;

    private final int alignment;

    private Image image;

    public ImageItem(ImageFactory brush, FontMetrics metrics, BookReader reader, int imageId, int alignment,
            Dimension window, int level)
    {
        this.factory = brush;
        this.item = metrics;
        this.reader = reader;
        this.imageId = imageId;
        this.alignment = alignment;
        this.level = level;
        // On a failed load the alignment step is skipped, so ascent and descent stay at 0.
        if (loadImage(window) == false)
            return;
        alignVertically();
    }

    /**
     * Fetches the record on every call. Any Exception or OutOfMemoryError gives false with image
     * null, and width and height keep their earlier values.
     */
    private boolean loadImage(Dimension window)
    {
        image = null;
        byte[] data = reader.getImageRecord(imageId);
        if (data == null)
        {
            image = null;
            return false;
        }
        try
        {

            image = factory.getImage(data, window);
            width = image.getWidth();
            height = image.getHeight();
            return true;
        } catch (java.lang.Exception e)
        {
            image = null;
            return false;
        } catch (java.lang.OutOfMemoryError e)
        {
            image = null;
            return false;
        }
    }

    boolean isLoaded()
    {
        return image != null;
    }

    /**
     * Codes 23, 27 and 28 leave ascent and descent as they are. Code 24 centres the image on the
     * font's middle: height 40, baseline 12 and font height 16 give ascent 20+12-8=24 and descent
     * 16. Code 29 uses the baseline position as the ascent, and any other code puts the whole
     * image above the baseline.
     */
    private void alignVertically()
    {
        switch (alignment)
        {
        case 23:
        case 27:
        case 28:
            break;
        case 24:
            ascent = height >> 1;
            ascent += item.getFont().getBaselinePosition()
                        - (item.getFont().getHeight() >> 1);
            descent = height - ascent;
            break;
        case 29:
            ascent = item.getFont().getBaselinePosition();
            descent = height - ascent;
            break;
        default:
            ascent = height;
            descent = height - ascent;
            break;
        }
    }

    public int getType()
    {
        return alignment;
    }

    /**
     * For code 24 the smaller of the heights that fit the ascent and the descent is used, because
     * each shift applies to the whole difference. Ascent 20, descent 10, baseline 12 and font
     * height 16 give 32 and 28, so 28. The current width bounds the new decode, and a failed
     * reload is not reported.
     */
    public void resize(int ascent, int descent, int height)
    {
        Dimension newsize;
        int h;
        switch (alignment)
        {
        case 23:
        case 27:
        case 28:
            h = height;
            break;
        case 24:
            h = (ascent
                    - item.getFont().getBaselinePosition() << 1)
                    + item.getFont().getHeight();
            int _h = (descent + item.getFont().getBaselinePosition() << 1)
                        - item.getFont().getHeight();
            if (h > _h)
            {
                h = _h;
            }
            break;
        case 29:
            h = descent + item.getFont().getBaselinePosition();
            break;
        default:
            h = ascent;
            break;
        }
        newsize = new Dimension(width, h);
        loadImage(newsize);
        alignVertically();
    }

    public void adjust(int ascent, int descent, int height)
    {
        switch (alignment)
        {
        case 23:
            break;
        case 27:
            // Centres the image in the line: line height 30 and image height 20 move top down 5.
            top += (height - this.height) >> 1;
            break;
        case 28:
            top += height - this.height;
            break;
        case 24:
            top += ascent - this.ascent;
            break;
        case 29:
            top += ascent - this.ascent;
            break;
        default:
            top += ascent - this.ascent;
            break;
        }
    }

    public void paint(Graphics brush)
    {
        brush.drawImage(image, left, top);
    }

    public byte[] getData()
    {
        return reader.getImageRecord(imageId);
    }

    public boolean isSelectable()
    {
        return image.isSelectable();
    }
}
