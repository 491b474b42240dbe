/*
 * Holds one laid-out page. runs are the positioned items that get painted, highlights are ranges
 * over run levels, and position, data and context keep the state needed to resume layout from
 * here. setData or setRun loads a page, and clear empties it but keeps the buffer. paint fills the
 * background, then the highlights, then the runs, so text sits over the fills.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.BufferedImage;
import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.ImageFactory;
import com.ralvavex.common.parser.CodeBuffer;
import com.ralvavex.common.parser.FontMetrics;

import java.util.Vector;

/**
 * One laid-out page. Paint draws into an offscreen buffer when one is available, then reuses that
 * image for as long as cached stays true.
 */
public class TextLine
{
final Vector runs = new Vector();
final Vector marks = new Vector();
final Vector extras = new Vector();
private boolean complete = false;
final Vector highlights = new Vector();
private Vector items = new Vector();
private int position = -1;
private byte[] data = null;
private CodeBuffer context;
private BufferedImage buffer;
private boolean cached = false;
/**
 * Together these pad highlights: their product shifted right by 4 goes above a row and shifted
 * right by 3 goes below it, so 8 and 6 give 3 and 6 pixels.
 */
int marginX;
int marginY;

TextLine( ImageFactory brush,int width,int height )
{
	buffer = brush.getBufferedImage(width,height);
}

void clear()
{
	runs.removeAllElements();
	marks.removeAllElements();
	extras.removeAllElements();
	complete = false;
	// items becomes null rather than empty, so getItems returns null until setData runs.
	items = null;
	highlights.removeAllElements();
	position = -1;
	data = null;
	context = null;
	cached = false;
}

void reset( ImageFactory brush,int width,int height )
{
	clear();
	buffer = brush.getBufferedImage(width,height);
}

void setRun( LayoutItem element,int position,byte[] parserState,CodeBuffer pageCode )
{
	clear();
	Vector tmp = new Vector(1);
	tmp.addElement(element);
	setData(tmp,position,parserState,pageCode);
}

void setData( Vector items,int position,byte[] parserState,CodeBuffer pageCode )
{
	this.items = items;
	this.position = position;
	this.data = parserState;
	this.context = pageCode;
}

Vector getItems()
{
	return items;
}

int getFirstRunLevel()
{
	return runs.size() > 0?((LayoutItem)runs.elementAt(0)).getLevel():0;
}

int getPosition()
{
	return position;
}

byte[] getData()
{
	return data;
}

CodeBuffer getContext()
{
	return context;
}

void markComplete()
{
	complete = true;
}

boolean isComplete()
{
	return complete;
}

synchronized void clearHighlights()
{
	highlights.removeAllElements();
	cached = false;
}

/**
 * Any new highlight invalidates the cached image so the next paint redraws, and so does
 * clearHighlights.
 */
synchronized void addHighlight( Highlight highlight )
{
	highlights.addElement(highlight);
	cached = false;
}

public boolean cached()
{
	return cached;
}

public synchronized void paint( Graphics socket,int width,int height,
    int backgroudColor )
{
	Graphics post = null;
	int count = runs.size();

	// Only a cached page with a target socket is copied straight out. A null socket renders into
	// the buffer again, and with neither buffer graphics nor a socket nothing is drawn.
	if (cached && (socket != null))
	{
		socket.drawBufferedImage(buffer);
		return;
	}
	if (buffer != null)
		post = buffer.getGraphics();
	if (post == null)
		post = socket;
	if (post == null)
		return;

	// Only the offscreen buffer gets a background fill; drawing straight to socket paints over
	// what is already there.
	if (post != socket)
	{
		post.setColor(backgroudColor);
		post.fillRect(0,0,width,height);
	}
	drawHighlights(post,highlights,false);
	drawRuns(0,count,post);

	// The image becomes cached only when it was drawn offscreen, and it is then copied to socket
	// if one was given.
	if (post != socket)
	{
		buffer.disposeGraphics();
		cached = true;
	}
	if (cached && (socket != null))
		socket.drawBufferedImage(buffer);
}

/**
 * offsetX is the first run index and offsetY is one past the last. When two underlined text runs
 * share a bottom edge, the gap between them gets a filler of spaces in the later run's metrics so
 * the underline continues. A 10-pixel gap with 4-pixel spaces gives 10/4+1 = 3 spaces. Non-text
 * runs keep the last underlined run, and plain text clears it.
 */
void drawRuns( int offsetX,int offsetY,Graphics brush )
{
	// One lock for every line: the font and colour cache of LayoutItem is shared, so two pages
	// painted at once (the device's and the prelayout worker's) must not interleave.
	synchronized (LayoutItem.class)
	{
		LayoutItem.resetFont();

		LayoutItem next = null; // faire aparaitre les soulignements sur les espaces
		for (int i = offsetX; i < offsetY; i++)
		{
			LayoutItem lastBefore1 = (LayoutItem)runs.elementAt(i);
			if (!lastBefore1.isText())
			{
				// rien
			}
			else if (lastBefore1.item.getFont().isUnderlined())
			{
				if (next == null)
				{
					// continuer
				}
				else if (next.top + next.height == lastBefore1.top + lastBefore1.height)
				{
					int begin = next.left + next.width;
					int end = lastBefore1.left - begin;
					FontMetrics item = lastBefore1.item;
					int count = (end / item.getFont().getWhitespaceWidth()) + 1;

					TextItem space = new TextItem(count,item);
					space.left = begin;
					space.top = lastBefore1.top;
					space.paint(brush);
				}

				next = lastBefore1;
			}
			else
			{
				next = null;
			}
			lastBefore1.paint(brush);
		}
	}
}

/**
 * firstRun and lastRun are inclusive run indices. Nothing is drawn if either is out of range or
 * they are reversed.
 */
void drawHighlight( Graphics brush,int firstRun,int lastRun,Highlight selection,
    boolean redrawRuns )
{
	if ((firstRun < 0) || (firstRun >= runs.size()) || (lastRun < 0) ||
	    (lastRun >= runs.size()) || (lastRun < firstRun))
		return;
	if ((selection != null) && (selection.getColor() > 0))
		brush.setColor(selection.getColor());

	LayoutItem thisOne = (LayoutItem)runs.elementAt(firstRun);
	LayoutItem nextOne = thisOne;
	int pixelRow = thisOne.left;
	int y1 = thisOne.top;
	int y2 = y1 + thisOne.height;
	int gap = 0;
	int pixelRight = pixelRow;

	// A run that starts left of where the previous run starts, or at the same place but below the
	// row, closes the current rectangle and starts a new row; otherwise the row grows to cover it.
	for (int i = firstRun + 1; i <= lastRun; i++)
	{
		thisOne = nextOne;
		nextOne = (LayoutItem)runs.elementAt(i);
		if ((pixelRight > nextOne.left) ||
		    ((pixelRight == nextOne.left) && (y2 <= nextOne.top)))
		{
			// If the top is clamped to 0, the bottom moves up by the same amount. A top above the
			// previous rectangle's bottom (gap) is pushed down to it, so rows never overlap. If
			// the bottom ends above the top, the rectangle collapses.
			int marginTop = y1 - ((marginX * marginY) >> 4);
			int marginBottom = y2 + ((marginX * marginY) >> 3);
			if (marginTop < 0)
			{
				marginBottom += marginTop;
				marginTop = 0;
			}
			if (marginTop < gap)
			{
				marginTop = gap;
			}
			if (marginBottom < marginTop)
			{
				marginTop = marginBottom;
			}

			// A row of zero or negative width is neither drawn nor counted in gap.
			if ((pixelRight + thisOne.width - pixelRow) > 0)
				if ((selection != null) && (selection.getColor() > 0))
					brush.fillRect(pixelRow,marginTop,pixelRight +
					    thisOne.width - pixelRow,marginBottom - marginTop);
				else
					brush.invert(pixelRow,marginTop,pixelRight + thisOne.width -
					    pixelRow,marginBottom - marginTop);

			if ((pixelRight + thisOne.width - pixelRow) > 0)
				gap = marginBottom;
			pixelRow = nextOne.left;
			y1 = nextOne.top;
			y2 = y1 + nextOne.height;
		}
		pixelRight = nextOne.left;
		y1 = Math.min(y1,nextOne.top);
		y2 = Math.max(y2,nextOne.top + nextOne.height);
	}
	int marginTop = y1 - ((marginX * marginY) >> 4);
	int marginBottom = y2 + ((marginX * marginY) >> 3);
	if (marginTop < 0)
	{
		marginBottom += marginTop;
		marginTop = 0;
	}
	if (marginTop < gap)
	{
		marginTop = gap;
	}
	if (marginBottom < marginTop)
	{
		marginTop = marginBottom;
	}

	// The last row is drawn without the width check.
	if ((selection != null) && (selection.getColor() > 0))
		brush.fillRect(pixelRow,marginTop,pixelRight + nextOne.width - pixelRow,
		    marginBottom - marginTop);
	else
		brush.invert(pixelRow,marginTop,pixelRight + nextOne.width - pixelRow,
		    marginBottom - marginTop);

	// Redrawing the runs puts the text back over the fill or inversion.
	if (redrawRuns)
		drawRuns(firstRun,lastRun + 1,brush);
}

/**
 * Highlights are drawn from last to first. begin is the first run whose level exceeds start. end
 * is the first later run whose level exceeds end, and that run is still painted because
 * drawHighlight is inclusive. For example, levels 0, 10, 20, 30 with start 5 and end 15 give runs
 * 1 to 2. With no begin nothing is drawn; with no end the highlight runs to the last run.
 */
void drawHighlights( Graphics brush,Vector attributes,boolean format )
{
	int count = runs.size();
	for (int i = attributes.size() - 1; i >= 0; i--)
	{
		Highlight selection = (Highlight)attributes.elementAt(i);
		int left = selection.getStart();
		int right = selection.getEnd();
		int begin = -1;
		int end = -1;
		int j;
		for (j = 0; (j < count) && (begin < 0); j++)
			if (((LayoutItem)runs.elementAt(j)).getLevel() > left)
				begin = j;
		for (; (j < count) && (end < 0); j++)
			if (((LayoutItem)runs.elementAt(j)).getLevel() > right)
				end = j;
		if (begin < 0)
			end = -1;
		else if (end < 0)
			end = count - 1;
		drawHighlight(brush,begin,end,selection,format);
	}
}
}
