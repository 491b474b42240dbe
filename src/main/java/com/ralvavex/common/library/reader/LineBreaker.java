/*
 * Breaks a stream of layout items into positioned lines inside a rectangular band (leftMargin to
 * rightEdge, topMargin to bottomEdge) and works out where the page ends. beginLayout binds the
 * output TextLine's runs and marks vectors as the working item and marker lists, resets the cursor
 * through setStyle, then replays the items carried over from the previous page through addItem.
 * Content items add width, and control items (glue and the break kinds) mark where lines may or
 * must end. commitLine positions each finished line, records its end index in the output's extras
 * and moves currentY down. Once a line no longer fits, emitLine copies the items from the last
 * line start onward, with anchors still open across them, into a new list for the next page.
 * Spacing.setBounds must run before layout, and Rewinder shares the same state to force breaks or
 * find an earlier break level.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.CodeBuffer;
import com.ralvavex.common.cache.TextStyle;
import java.util.Vector;

public class LineBreaker {
    /**
     * Horizontal offset for the first line after an INDENTED_BREAK, used by both positioning
     * passes and by the block and paragraph break handlers.
     */
    public static final int INDENT_WIDTH = 15;
    /**
     * Vertical gap that addParagraphBreak adds after committing the line.
     */
    public static final int PARA_SPACING = 5;
    /**
     * Cached from the style in setStyle; commitLine scales it by ratio to get the extra leading
     * between lines.
     */
    private int fontHeight;
    final Spacing spacing;
    final Rewinder rewinder;
    /**
     * The line being filled; items and markers alias its runs and marks vectors, so every addition
     * lands directly in the output.
     */
    TextLine output;
    Vector items;
    Vector markers;
    private TextStyle style;
    /**
     * Absolute x of the next free position, starting at leftMargin and compared directly with
     * rightEdge; currentY is the absolute y of the current line's top.
     */
    private int currentWidth = 0;
    private int currentY = 0;
    /**
     * Metrics of the line being positioned; the positioning passes zero them and updateLineMetrics
     * grows them item by item.
     */
    private int lineHeight;
    private int lineAscent;
    private int lineDescent;
    /**
     * Type of the item that last raised lineHeight above ascent plus descent; applyAlignment uses
     * it to decide where the extra height goes.
     */
    private int alignment;
    /**
     * Set when items of differing metrics share a line or when images are resized; commitLine then
     * runs applyAlignment.
     */
    private boolean dirty = false;
    /**
     * lineStart is the index of the line's first item, and lineEnd is one past the last item the
     * line may end at, which is set at each word break; spaceCount counts the line's glue items
     * for justification.
     */
    private int lineStart = 0;
    private int spaceCount = 0;
    private int lineEnd = 0;
    /**
     * Becomes true once an anchor of base type 6 is pushed; until then popTag ignores pops of type
     * 6.
     */
    private boolean hasMarker;
    private int leftMargin;
    private int topMargin;
    private int rightEdge;
    private int bottomEdge;
    /**
     * Set by Rewinder.forceBreak and cleared by setStyle; while set, commitLine accepts every
     * line, the tall-item check in addItem is skipped and emitLine carries over nothing but a
     * PAGE_START item.
     */
    private boolean forced;
    /**
     * Extra leading in eighths of fontHeight, set through Spacing.setRatio.
     */
    private int ratio;
    /**
     * True once a content item has been added since setStyle; line and page breaks only end a line
     * when it is set, and changeStyle only inserts a paragraph break when it is set.
     */
    private boolean pendingBreak = false;

    LineBreaker() {
        this.hasMarker = false;
        this.spacing = new Spacing();
        this.rewinder = new Rewinder();
        this.forced = false;
    }

    /**
     * Needs a style already set, because beginLayout hands it to setStyle, which reads its font.
     */
    boolean layoutLine(TextLine currentLine, TextLine nextLine) {
        return beginLayout(this.style, currentLine, nextLine);
    }

    /**
     * Starts a fresh page at the band's top-left corner, so Spacing.setBounds must have run first.
     * The line metrics are left as they were, since positioning resets them.
     */
    void setStyle(TextStyle s) {
        this.style = s;
        this.fontHeight = this.style.getFont().getHeight();
        this.currentWidth = this.leftMargin;
        this.currentY = this.topMargin;
        this.dirty = false;
        this.lineStart = 0;
        this.spaceCount = 0;
        this.lineEnd = 0;
        this.pendingBreak = false;
        this.forced = false;
    }

    /**
     * Returns false when the carried-over items already fill the page, and the caller can then go
     * straight to emitLine.
     */
    boolean beginLayout(TextStyle defaultStyle, TextLine previousLine, TextLine nextLine) {
        Vector oldItems = previousLine.getItems();
        this.output = nextLine;
        this.output.clear();
        this.items = this.output.runs;
        this.markers = this.output.marks;
        setStyle(defaultStyle);
        return addItems(oldItems);
    }

    /**
     * The style switch comes first, so that a size-level change can insert a paragraph break
     * before the new item.
     */
    boolean addItemWithStyle(LayoutItem addedItem, TextStyle newStyle) {
        changeStyle(newStyle);
        return addItem(addedItem);
    }

    /**
     * Returns false once a committed line no longer fits on the page. Control items report
     * isUnderlined() and are cast to TypedReaderItem; any other item counts as content with a
     * width.
     */
    boolean addItem(LayoutItem addedItem) {
        boolean fitsOnLine = true;
        if (addedItem.isUnderlined()) {
            // A glue item is dropped when the current line is empty or holds nothing but a link
            // item, so lines never start with glue; every other control item is appended.
            if (this.lineStart != this.items.size() && (this.items.size() <= 0 || this.lineStart != this.items.size() - 1 || !((LayoutItem) this.items.elementAt(this.items.size() - 1)).isLink()) || ((TypedReaderItem) addedItem).kind != TypedReaderItem.GLUE) {
                this.items.addElement(addedItem);
                // Runs right after the append so that a link item just before the new control item
                // is moved behind it.
                moveGlueAfterBox();
                TypedReaderItem textItem = (TypedReaderItem) addedItem;
                switch (textItem.kind) {
                    case TypedReaderItem.GLUE:
                        // Glue marks a point where the line may end, and may itself commit the
                        // line when the space would overflow.
                        fitsOnLine = addWordBreak(true);
                        break;
                    case TypedReaderItem.BLOCK_BREAK:
                    case TypedReaderItem.PARAGRAPH_BREAK:
                    case TypedReaderItem.INDENTED_BREAK:
                        // The break's encoded height is first resolved into pixels and then added
                        // to currentY, so the gap comes before the line is ended or merged.
                        resolveHeight(textItem);
                        this.currentY += textItem.height;
                        fitsOnLine = addBlockBreak(textItem.kind);
                        break;
                    case TypedReaderItem.PAGE_BREAK:
                        // With content pending, the line is finished; forceLineEnd returns true
                        // only when forced, so an unforced page break makes addItem report that
                        // the page is full.
                        if (this.pendingBreak) {
                            fitsOnLine = forceLineEnd();
                            break;
                        }
                        // With no content since setStyle, the break only moves the line start past
                        // itself.
                        this.lineStart = this.items.size();
                        break;
                    case TypedReaderItem.LINE_BREAK:
                        if (this.pendingBreak) {
                            fitsOnLine = finishLine();
                            break;
                        }
                        this.lineStart = this.items.size();
                        break;
                    // A PAGE_START item never ends a line; the next line simply begins after it.
                    case TypedReaderItem.PAGE_START:
                        this.lineStart = this.items.size();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Content branch: any content item makes a later line or page break end the line.
            this.pendingBreak = true;
            this.items.addElement(addedItem);
            int addedWidth = addedItem.width;
            // The item is wider than the whole usable width, so it can never fit on a line by
            // itself.
            if (addedWidth > this.rightEdge - this.leftMargin) {
                if (addedItem instanceof TextItem) {
                    TextItem remainder = (TextItem) addedItem;
                    // split over-long text into pieces that fit the line width
                    while (remainder.width > this.rightEdge - this.leftMargin && remainder.chars.getLength() > 1) {
                        TextItem previous = remainder;
                        remainder = new TextItem(previous, this.rightEdge - this.leftMargin);
                        if (previous.width > this.rightEdge - this.leftMargin) {
                            // The current line is committed as complete before a piece is
                            // appended, and addedWidth is zeroed so the pieces are not counted
                            // into currentWidth a second time.
                            addedWidth = 0;
                            fitsOnLine = commitLine(true);
                        }
                        this.items.addElement(remainder);
                    }
                } else {
                    // A non-text item that is too wide is removed again and adds no width.
                    this.items.setSize(this.items.size() - 1);
                    addedWidth = 0;
                }
            }
            // The width is added first, and then the code checks whether the line overflowed.
            this.currentWidth += addedWidth;
            if (this.currentWidth <= this.rightEdge) {
                // An item taller than the space left below currentY fits only at the start of
                // content. There, currentY restarts at topMargin; otherwise the line does
                // not fit.
                if (addedItem.height > this.bottomEdge - this.currentY && !this.forced) {
                    if (this.lineStart < 1 || (this.lineStart == 2 && (this.items.elementAt(this.lineStart - 1) instanceof TypedReaderItem))) {
                        this.currentY = this.topMargin;
                    } else {
                        // When the item is too tall for the space left and is not at the start of
                        // content, the page is full.
                        fitsOnLine = false;
                    }
                }
            } else {
                // Each commit moves the items after the chosen break to the next line, so this
                // loop repeats until the carried width fits or the page is full.
                while (this.currentWidth > this.rightEdge && fitsOnLine) {
                    fitsOnLine = commitLine(false);
                }
            }
        }
        return fitsOnLine;
    }

    /**
     * Called when a line is taller than the whole band. On entry, lineAscent and lineDescent still
     * hold the metrics measured with the images included. The pass recomputes them from text items
     * only, then resizes every image so the line fits the band height.
     */
    private void distributeSpace() {
        int maxHeight = 0;
        int maxAscent = 0;
        int maxDescent = 0;
        for (int i = this.lineStart; i < this.lineEnd; i++) {
            LayoutItem trialItem = (LayoutItem) this.items.elementAt(i);
            // Control items and images are left out, so that max values reflect only the text that
            // cannot shrink.
            if (!trialItem.isUnderlined() && !(trialItem instanceof ImageItem)) {
                if (trialItem.height > maxHeight) {
                    maxHeight = trialItem.height;
                }
                if (trialItem.ascent > maxAscent) {
                    maxAscent = trialItem.ascent;
                }
                if (trialItem.descent > maxDescent) {
                    maxDescent = trialItem.descent;
                }
                if (maxHeight < maxAscent + maxDescent) {
                    maxHeight = maxAscent + maxDescent;
                }
            }
        }
        int imageAscent = maxAscent;
        int imageDescent = maxDescent;
        int bandHeight = this.bottomEdge - this.topMargin;
        if (this.lineAscent > maxAscent && this.lineDescent > maxDescent) {
            int freeSpace = bandHeight - maxAscent - maxDescent;
            // The free band is split between the image's top and bottom in the ratio of the
            // previous ascent and descent. For example, band 100, ascent 10, descent 5, lineAscent
            // 30 and lineDescent 10 give free 85, with 63 above and 21 below.
            imageAscent = freeSpace * this.lineAscent / (this.lineAscent + this.lineDescent);
            imageDescent = freeSpace * this.lineDescent / (this.lineAscent + this.lineDescent);
            // The clamps keep each image part at least as large as the text part; any shortfall is
            // taken from the other side, so the parts still add up to freeSpace.
            if (imageAscent < maxAscent) {
                imageDescent -= maxAscent - imageAscent;
                imageAscent = maxAscent;
            }
            if (imageDescent < maxDescent) {
                imageAscent -= maxDescent - imageDescent;
                imageDescent = maxDescent;
            }
        } else if (this.lineAscent > maxAscent) {
            imageAscent = bandHeight - maxDescent;
        } else if (this.lineDescent > maxDescent) {
            imageDescent = bandHeight - maxAscent;
        }
        // The metrics are reset to the text-only values; each resized image is then added back
        // through updateLineMetrics.
        this.lineHeight = maxHeight;
        this.lineAscent = maxAscent;
        this.lineDescent = maxDescent;
        for (int i2 = this.lineStart; i2 < this.lineEnd; i2++) {
            LayoutItem trialItem2 = (LayoutItem) this.items.elementAt(i2);
            if (trialItem2 instanceof ImageItem) {
                ((ImageItem) trialItem2).resize(imageAscent, imageDescent, bandHeight);
                updateLineMetrics(trialItem2);
            }
        }
        // Forces applyAlignment in commitLine, so that every item is adjusted to the new line
        // metrics.
        this.dirty = true;
    }

    /**
     * Grows the line metrics to cover one item, and ignores control items. Zero metrics mean that
     * nothing has been measured yet, so the first item never sets dirty.
     */
    private void updateLineMetrics(LayoutItem lastItem) {
        if (!lastItem.isUnderlined()) {
            int oldValue = this.lineHeight;
            if ((this.lineHeight != lastItem.height || this.lineAscent != lastItem.ascent || this.lineDescent != lastItem.descent) && this.lineDescent != 0 && this.lineHeight != 0 && this.lineAscent != 0) {
                this.dirty = true;
            }
            if (lastItem.height > this.lineHeight) {
                this.lineHeight = lastItem.height;
            }
            if (lastItem.ascent > this.lineAscent) {
                this.lineAscent = lastItem.ascent;
            }
            if (lastItem.descent > this.lineDescent) {
                this.lineDescent = lastItem.descent;
            }
            if (this.lineHeight < this.lineAscent + this.lineDescent) {
                this.lineHeight = this.lineAscent + this.lineDescent;
            }
            // Only the item that raised lineHeight beyond ascent plus descent chooses the
            // alignment.
            if (this.lineHeight > this.lineAscent + this.lineDescent && this.lineHeight > oldValue) {
                this.alignment = lastItem.getType();
            }
        }
    }

    /**
     * Lays the line out left to right, with slack set by the style's size level: 2 puts the line
     * flush right, 3 centers it, and any other level leaves it left-aligned. For example,
     * rightEdge 200 and currentWidth 160 give a slack of 40 at level 2 and 20 at level 3.
     */
    private void positionFlowing() {
        int position = this.leftMargin;
        if (this.lineStart - 1 >= 0 && ((LayoutItem) this.items.elementAt(this.lineStart - 1)).isUnderlined() && ((TypedReaderItem) this.items.elementAt(this.lineStart - 1)).kind == TypedReaderItem.INDENTED_BREAK) {
            // Levels 1 and 4 shift the line start by the indent. Other levels take back the indent
            // that the break added to currentWidth, so it does not shrink the slack used for right
            // or centered lines.
            if (this.style.getSizeLevel() == 1 || this.style.getSizeLevel() == 4) {
                position += INDENT_WIDTH;
            } else {
                this.currentWidth -= INDENT_WIDTH;
            }
        }
        int slack = 0;
        if (this.style.getSizeLevel() == 2) {
            slack = this.rightEdge - this.currentWidth;
        } else if (this.style.getSizeLevel() == 3) {
            slack = (this.rightEdge - this.currentWidth) / 2;
        }
        this.lineHeight = 0;
        this.lineAscent = 0;
        this.lineDescent = 0;
        for (int i = this.lineStart; i < this.lineEnd; i++) {
            LayoutItem runItem = (LayoutItem) this.items.elementAt(i);
            runItem.left = position + slack;
            runItem.top = this.currentY;
            position += runItem.width;
            updateLineMetrics(runItem);
        }
    }

    /**
     * Justifies the line. Items after its last glue are placed flush against rightEdge, and the
     * items before that glue are spread from leftMargin by adding the spare width to the glue
     * items.
     */
    private void positionJustified() {
        int glueWidth;
        int position = this.rightEdge;
        // extra space per glue in 8-bit fixed point
        if (this.spaceCount > 1) {
            // Extra space per glue is kept in 8-bit fixed point to avoid rounding drift. For
            // example, rightEdge 200, currentWidth 180 and spaceCount 5 give (20 << 8) / 4 =
            // 1280, which is 5 units per glue. With spaceCount of 1 or less, nothing is spread.
            glueWidth = ((this.rightEdge - this.currentWidth) << 8) / (this.spaceCount - 1);
        } else {
            glueWidth = 0;
        }
        boolean firstGlue = false;
        this.lineHeight = 0;
        this.lineAscent = 0;
        this.lineDescent = 0;
        int last = this.lineEnd - 1;
        // A control item that ends the line is pinned at rightEdge and left out of the backward
        // walk.
        if (last >= this.lineStart && ((LayoutItem) this.items.elementAt(last)).isUnderlined()) {
            LayoutItem newItem = (LayoutItem) this.items.elementAt(last);
            newItem.left = position;
            newItem.top = this.currentY;
            last--;
        }
        // the last word is aligned flush to the right edge
        int i;
        // Walks backward from the end until a control item has been placed; on exit, i is the
        // index just before that item.
        for (i = last; i >= this.lineStart && !firstGlue; i--) {
            LayoutItem tailItem = (LayoutItem) this.items.elementAt(i);
            if (tailItem.isUnderlined()) {
                firstGlue = true;
            }
            position -= tailItem.width;
            tailItem.left = position;
            tailItem.top = this.currentY;
            updateLineMetrics(tailItem);
        }
        // No control item was found, so the whole line is laid out left to right with no
        // spreading, and i is set so the spreading loop below does nothing.
        if (this.lineStart > i) {
            int position2 = this.leftMargin;
            for (int i4 = this.lineStart; i4 <= last; i4++) {
                LayoutItem forwardItem = (LayoutItem) this.items.elementAt(i4);
                forwardItem.left = position2;
                forwardItem.top = this.currentY;
                position2 += forwardItem.width;
            }
            i = this.lineStart - 1;
        }
        int position3 = this.leftMargin;
        if (this.lineStart - 1 >= 0 && ((LayoutItem) this.items.elementAt(this.lineStart - 1)).isUnderlined() && ((TypedReaderItem) this.items.elementAt(this.lineStart - 1)).kind == TypedReaderItem.INDENTED_BREAK) {
            position3 += INDENT_WIDTH;
        }
        int glueCount = 0;
        for (int i5 = this.lineStart; i5 <= i; i5++) {
            LayoutItem itemIter = (LayoutItem) this.items.elementAt(i5);
            if (itemIter.isUnderlined()) {
                glueCount++;
            }
            // Each glue item raises the shift for itself and for all items after it; with
            // glueWidth 1280, items after the third glue move right by (3 * 1280) >> 8 = 15.
            itemIter.left = position3 + ((glueCount * glueWidth) >> 8);
            itemIter.top = this.currentY;
            position3 += itemIter.width;
            updateLineMetrics(itemIter);
        }
    }

    /**
     * When the line is taller than ascent plus descent, the alignment type decides where the extra
     * goes: 23 and 29 put it below the baseline, 28 puts it above, and any other type splits it,
     * so height 30 with ascent 10 and descent 6 becomes ascent 15 and descent 15. Every item on
     * the line is then adjusted to the final metrics.
     */
    private void applyAlignment() {
        if (this.lineHeight > this.lineAscent + this.lineDescent) {
            switch (this.alignment) {
                case 23:
                case 29:
                    this.lineDescent = this.lineHeight - this.lineAscent;
                    break;
                case 28:
                    this.lineAscent = this.lineHeight - this.lineDescent;
                    break;
                default:
                    this.lineAscent = this.lineHeight / 2;
                    this.lineDescent = this.lineHeight - this.lineAscent;
                    break;
            }
        }
        for (int i = this.lineStart; i < this.lineEnd; i++) {
            ((LayoutItem) this.items.elementAt(i)).adjust(this.lineAscent, this.lineDescent, this.lineHeight);
        }
    }

    /**
     * Replays the items carried over from the previous page. Link items re-open their anchor
     * through pushTag instead of being added as content, and the replay stops at the first item
     * that does not fit.
     */
    private boolean addItems(Vector oldItems) {
        boolean done = true;
        if (oldItems != null) {
            int oldItemsSize = oldItems.size();
            for (int i = 0; i < oldItemsSize && done; i++) {
                LayoutItem currentItem = (LayoutItem) oldItems.elementAt(i);
                if (currentItem.isLink()) {
                    LinkItem linkItem = (LinkItem) currentItem;
                    pushTag(linkItem.link, linkItem.getLevel());
                } else {
                    done = addItem(currentItem);
                }
            }
        }
        return done;
    }

    /**
     * needBreak is true for glue and false when finishLine closes a line. The space width is only
     * added once the line already has a break point, so the first word carries no leading space.
     * lineEnd then moves to the end of the list, and the line may end here.
     */
    private boolean addWordBreak(boolean needBreak) {
        boolean fitsOnLine = true;
        int space = this.style.getFont().getWhitespaceWidth();
        // A word break needs room strictly inside rightEdge; otherwise the line is committed
        // first.
        if (!needBreak || this.currentWidth + space < this.rightEdge) {
            if (this.lineEnd > this.lineStart) {
                this.currentWidth += space;
            }
            if (needBreak) {
                this.spaceCount++;
            }
            this.lineEnd = this.items.size();
        } else {
            // The space would reach rightEdge, so the line is committed at its previous break
            // point before this glue becomes the new one.
            fitsOnLine = commitLine(false);
            this.lineEnd = this.items.size();
        }
        return fitsOnLine;
    }

    /**
     * Marks the end of the list as the break point without counting a glue, then commits
     * everything as a complete line; the first call's result is not needed because it cannot
     * commit.
     */
    private boolean finishLine() {
        addWordBreak(false);
        return commitLine(true);
    }

    /**
     * Positions and closes the line that ends at lineEnd, and leaves the items after lineEnd, with
     * their width delta, for the next line. Complete lines and the last lines of paragraphs use
     * flowing layout; only size level 4 with a width break is justified.
     */
    boolean commitLine(boolean completeLine) {
        int delta;
        if (completeLine || this.lineEnd > this.lineStart) {
            delta = 0;
            for (int i = this.lineEnd; i < this.items.size(); i++) {
                delta += ((LayoutItem) this.items.elementAt(i)).width;
            }
        } else {
            // No break point exists, so lineEnd backs up one item at a time from the end. With
            // currentWidth 230, rightEdge 200 and last items of widths 20 and 25, backing up one
            // gives 205, still too wide, and backing up two gives 185, so two items carry over.
            this.lineEnd = this.items.size();
            delta = 0;
            // drop trailing items until the rest fits the available width
            while (this.currentWidth - delta > this.rightEdge) {
                this.lineEnd--;
                delta = 0;
                for (int i2 = this.lineEnd; i2 < this.items.size(); i2++) {
                    delta += ((LayoutItem) this.items.elementAt(i2)).width;
                }
            }
        }
        this.currentWidth -= delta;
        if (this.style.getSizeLevel() == 4 && !completeLine) {
            positionJustified();
        } else {
            positionFlowing();
        }
        // A too-tall line restarts at topMargin only when nothing but glue and link items
        // precede it. If it is still taller than the band, images are shrunk to fit.
        if (this.lineHeight > this.bottomEdge - this.currentY && allPrecedingSpaces()) {
            this.currentY = this.topMargin;
            if (this.lineHeight > this.bottomEdge - this.topMargin) {
                distributeSpace();
            }
        }
        if (this.dirty) {
            applyAlignment();
        }
        // The line end is recorded even when the line turns out not to fit on the page.
        this.output.extras.addElement(new Integer(this.lineEnd));
        // A line fits when its bottom stays inside the band and it is shorter than the whole band,
        // or whenever forced is set.
        boolean fitsOnPage = (this.currentY + this.lineHeight <= this.bottomEdge && this.lineHeight < this.bottomEdge - this.topMargin) || this.forced;
        if (fitsOnPage) {
            // currentY only advances once the list holds more than two items.
            if (this.items.size() > 2) {
                // The line advance is the line's height plus ratio eighths of the font height. For
                // example, fontHeight 16 and ratio 2 add (16 * 2) >> 3 = 4.
                this.currentY += this.lineHeight + ((this.fontHeight * this.ratio) >> 3);
            }
            this.dirty = false;
            // The carried-over items start the next line, so their width is kept.
            this.currentWidth = this.leftMargin + delta;
            this.lineStart = this.lineEnd;
            // After a width break, spaceCount starts with the glue carried to the next line (1
            // after a break caused by a glue, 0 after one caused by a word), because
            // positionJustified divides by spaceCount - 1.
            this.spaceCount = 0;
            for (int j = this.lineEnd; !completeLine && j < this.items.size(); j++) {
                if (((LayoutItem) this.items.elementAt(j)).isUnderlined() && ((TypedReaderItem) this.items.elementAt(j)).kind == TypedReaderItem.GLUE) {
                    this.spaceCount++;
                }
            }
            if (completeLine) {
                this.lineEnd = this.items.size();
            }
            return true;
        }
        // When the line does not fit and lineStart is below 3 with a non-empty list, lineStart
        // still moves past the line, so emitLine carries over only what follows it.
        if (this.items.isEmpty() || this.lineStart >= 3) {
            return false;
        }
        this.lineStart = this.lineEnd;
        return false;
    }

    /**
     * True when every item before the line start is a control or link item, meaning this is the
     * first content on the page; with lineStart 0 it is always true.
     */
    private boolean allPrecedingSpaces() {
        boolean allSpaces = true;
        for (int j = 0; j < this.lineStart; j++) {
            LayoutItem preceding = (LayoutItem) this.items.elementAt(j);
            if (!preceding.isUnderlined() && !preceding.isLink()) {
                allSpaces = false;
            }
        }
        return allSpaces;
    }

    /**
     * Ends the line for a page break. When forced, currentY also moves down by one band height and
     * layout continues; otherwise the result is false, which stops the page.
     */
    private boolean forceLineEnd() {
        finishLine();
        if (this.forced) {
            this.currentY += this.bottomEdge - this.topMargin;
            return true;
        }
        return false;
    }

    /**
     * Merges a run of breaks. Walking back from the item before the new break (one further when a
     * link item trails it), the loop subtracts glue widths and remembers the earliest block,
     * paragraph or indented break, and stops at any other kind. If such a break is found, the run
     * is collapsed into it and the new break is dropped; otherwise the trailing glue is removed
     * and the new break ends the line.
     */
    private boolean addBlockBreak(int breakKind) {
        boolean doContinue = true;
        int i = this.items.size();
        TypedReaderItem taggedItem = null;
        int backtrackAmount = 2;
        if (((LayoutItem) this.items.elementAt(i - 1)).isLink()) {
            backtrackAmount++;
        }
        while (i >= backtrackAmount && ((LayoutItem) this.items.elementAt(i - backtrackAmount)).isUnderlined()) {
            TypedReaderItem curItem = (TypedReaderItem) this.items.elementAt(i - backtrackAmount);
            if (curItem.kind == TypedReaderItem.GLUE) {
                this.currentWidth -= curItem.width;
            } else if (curItem.kind != TypedReaderItem.PARAGRAPH_BREAK && curItem.kind != TypedReaderItem.INDENTED_BREAK && curItem.kind != TypedReaderItem.BLOCK_BREAK) {
                break;
            } else {
                taggedItem = curItem;
            }
            backtrackAmount++;
        }
        // The walk ran past the first item, so the list is truncated to empty instead of to a
        // negative size.
        if (backtrackAmount > i + 1) {
            backtrackAmount = i + 1;
        }
        LinkItem linkItem = null;
        if (taggedItem != null) {
            if (i - 1 >= 0 && ((LayoutItem) this.items.elementAt(i - 1)).isLink()) {
                linkItem = (LinkItem) this.items.elementAt(i - 1);
            }
            // Keeps everything up to the first item that stopped the walk, then appends the
            // earliest break again; no line is committed here.
            this.items.setSize((i - backtrackAmount) + 1);
            this.items.addElement(taggedItem);
            this.lineEnd = this.items.size();
            this.lineStart = this.lineEnd;
            // A paragraph or block break followed by an indented break is turned into an indented
            // break, and the next line starts indented.
            if (taggedItem.kind != TypedReaderItem.INDENTED_BREAK && (taggedItem.kind == TypedReaderItem.PARAGRAPH_BREAK || taggedItem.kind == TypedReaderItem.BLOCK_BREAK) && breakKind == TypedReaderItem.INDENTED_BREAK) {
                taggedItem.kind = breakKind;
                this.currentWidth = this.leftMargin + INDENT_WIDTH;
            }
            if (linkItem != null) {
                // The link item is appended after the break, and its anchor's begin moves to its
                // new index.
                linkItem.link.setBegin(this.items.size());
                this.items.addElement(linkItem);
            }
        } else {
            TypedReaderItem pushItem;
            if (i - 2 >= 0 && ((LayoutItem) this.items.elementAt(i - 1)).isLink()) {
                linkItem = (LinkItem) this.items.elementAt(i - 1);
                pushItem = (TypedReaderItem) this.items.elementAt(i - 2);
            } else {
                pushItem = (TypedReaderItem) this.items.elementAt(i - 1);
            }
            this.items.setSize((i - backtrackAmount) + 1);
            this.items.addElement(pushItem);
            // The new break stays in the list, and the paragraph break then commits the line and
            // adds the spacing.
            doContinue = addParagraphBreak(breakKind);
            if (linkItem != null) {
                linkItem.link.setBegin(this.items.size());
                this.items.addElement(linkItem);
            }
        }
        return doContinue;
    }

    /**
     * Commits everything as a complete line and adds PARA_SPACING below it; when breakKind is 3,
     * the next line starts INDENT_WIDTH in from leftMargin.
     */
    private boolean addParagraphBreak(int breakKind) {
        boolean fitsOnLine = finishLine();
        this.currentY += PARA_SPACING;
        if (breakKind == 3) {
            this.currentWidth = this.leftMargin + INDENT_WIDTH;
        }
        return fitsOnLine;
    }

    /**
     * A change of size level after content inserts a paragraph break before the switch, so
     * alignment and justification apply per paragraph; the break takes the new style's font state
     * and the level of the last item.
     */
    private void changeStyle(TextStyle newStyle) {
        if (this.style.getSizeLevel() != newStyle.getSizeLevel() && this.pendingBreak) {
            addItem(new TypedReaderItem(TypedReaderItem.PARAGRAPH_BREAK, newStyle.getFontState(), lastItemLevel()));
        }
        this.style = newStyle;
    }

    /**
     * The height field either holds plain pixels or a value tagged by the TextStyle flag bits.
     * FLAG_BIT_28 is checked before FLAG_BIT_29, and a value with neither bit is used as it is.
     */
    private void resolveHeight(TypedReaderItem target) {
        int reference;
        int widthSpec = target.height;
        if ((widthSpec & TextStyle.FLAG_MASK_BOTH) == 0) {
            reference = widthSpec;
        } else if ((widthSpec & TextStyle.FLAG_BIT_28) == TextStyle.FLAG_BIT_28) {
            int widthSpec2 = widthSpec & ~TextStyle.FLAG_MASK_BOTH;
            // With FLAG_BIT_28 set, the value is scaled by the font height, and a negative value
            // becomes 0.
            reference = widthSpec2 < 0 ? 0 : target.item.getHeight() * widthSpec2;
        } else if ((widthSpec & TextStyle.FLAG_BIT_29) == TextStyle.FLAG_BIT_29) {
            // Values from 0 to 99 are percentages of the band, so 25 in a band of 400 gives 100;
            // values of 100 or more are taken as pixels.
            int widthSpec3 = widthSpec & ~TextStyle.FLAG_MASK_BOTH;
            if (widthSpec3 < 0) {
                reference = 0;
            } else if (widthSpec3 >= 100) {
                reference = widthSpec3;
            } else {
                // percentage of the usable page height
                reference = (widthSpec3 * (this.bottomEdge - this.topMargin)) / 100;
            }
        } else {
            reference = widthSpec;
        }
        target.setHeight(reference);
    }

    /**
     * Opens an anchor at the current item index and inserts a LinkItem placeholder for it. An
     * anchor that is already closed (end not -1) has its begin moved; otherwise its begin is set.
     */
    void pushTag(Anchor anchor, int level) {
        if (anchor.getEnd() != -1) {
            anchor.moveBegin(this.items.size());
        } else {
            anchor.setBegin(this.items.size());
        }
        this.markers.addElement(anchor);
        if (anchor.getBaseType() == 6) {
            this.hasMarker = true;
        }
        this.items.addElement(new LinkItem(anchor, this.style.getFontState(), level));
    }

    /**
     * Closes the most recent open anchor of the given type, using findTag when the last marker
     * does not match. An anchor that would cover nothing, with its begin at the last item or
     * later, is removed from both lists instead.
     */
    void popTag(int oldTag) {
        if (oldTag != 6 || this.hasMarker) {
            if (!this.markers.isEmpty()) {
                Anchor pushedAnchor = (Anchor) this.markers.lastElement();
                if ((pushedAnchor.getBaseType() != oldTag || pushedAnchor.getEnd() != -1) && (pushedAnchor = findTag(oldTag)) == null) {
                    return;
                }
                if (pushedAnchor.getBegin() < this.items.size() - 1) {
                    pushedAnchor.setEnd(this.items.size() - 1);
                } else {
                    this.items.removeElementAt(pushedAnchor.getBegin());
                    this.markers.removeElement(pushedAnchor);
                }
            }
        }
    }

    /**
     * Searches from the second-to-last marker down to the first for an open anchor of the type,
     * because popTag has already checked the last one; returns null when none matches.
     */
    Anchor findTag(int oldTag) {
        int i = this.markers.size() - 1;
        boolean found = false;
        while (i > 0 && !found) {
            i--;
            found = ((Anchor) this.markers.elementAt(i)).getEnd() == -1 && ((Anchor) this.markers.elementAt(i)).getBaseType() == oldTag;
        }
        if (!found) {
            return null;
        }
        return (Anchor) this.markers.elementAt(i);
    }

    /**
     * When a link item sits just before the newly added item, the two swap places, so the link
     * item stays last and its anchor begins at its new index, after the control item.
     */
    private void moveGlueAfterBox() {
        int size = this.items.size();
        if (size > 1 && ((LayoutItem) this.items.elementAt(size - 2)).isLink()) {
            LayoutItem activeGlue = (LayoutItem) this.items.elementAt(size - 1);
            LinkItem linkItem = (LinkItem) this.items.elementAt(size - 2);
            this.items.setSize(size - 2);
            this.items.addElement(activeGlue);
            linkItem.link.setBegin(this.items.size());
            this.items.addElement(linkItem);
        }
    }

    void endLayout() {
        this.output.markComplete();
    }

    /**
     * Builds the item list for the next page. It starts with a PAGE_START item and then copies the
     * items from the last line start onward. The copied items are removed from this page, and the
     * list is stored in the output with the next level and the parser state.
     */
    boolean emitLine(int textOffset, byte[] parserState, CodeBuffer pageCode) {
        Vector resultItems;
        int size = this.items.size();
        // When nothing lies beyond the line start, the line start is 0 or the break is forced,
        // only a PAGE_START item carries over (none if the list is empty), and the items are not
        // truncated.
        if (size <= this.lineStart || this.lineStart <= 0 || this.forced) {
            resultItems = new Vector(1);
            if (size > 0) {
                resultItems.addElement(new TypedReaderItem(TypedReaderItem.PAGE_START, this.style.getFontState(), ((LayoutItem) this.items.elementAt(size - 1)).getLevel()));
            }
        } else {
            resultItems = new Vector((size - this.lineStart) + 1 + 1);
            LayoutItem firstItem = (LayoutItem) this.items.elementAt(this.lineStart - 1);
            // When the item before the line start is a control or link item, it carries over as
            // well.
            int derivedBreakStart = (!firstItem.isUnderlined() && !firstItem.isLink()) ? this.lineStart : this.lineStart - 1;
            resultItems.addElement(new TypedReaderItem(TypedReaderItem.PAGE_START, this.style.getFontState(), ((LayoutItem) this.items.elementAt(derivedBreakStart)).getLevel()));
            for (int i = derivedBreakStart; i < size; i++) {
                resultItems.addElement(this.items.elementAt(i));
            }
            // reopen anchors still spanning the carried-over items
            boolean passed = false;
            int i2 = this.markers.size();
            // Walks the markers from last to first and stops at the first anchor closed before the
            // break. Inserting at index 0 while walking backward keeps the re-opened anchors in
            // their original order at the front of the new list.
            while (!passed && i2 > 0) {
                i2--;
                if (((Anchor) this.markers.elementAt(i2)).getEnd() < derivedBreakStart && ((Anchor) this.markers.elementAt(i2)).getEnd() != -1) {
                    passed = true;
                } else if (((Anchor) this.markers.elementAt(i2)).getBegin() >= derivedBreakStart) {
                    // This anchor begins at or after the break, so the last marker is trimmed.
                    this.markers.setSize(this.markers.size() - 1);
                } else {
                    Anchor openAnchor = (Anchor) this.markers.elementAt(i2);
                    LinkItem linkItem = (LinkItem) this.items.elementAt(openAnchor.getBegin());
                    resultItems.insertElementAt(new LinkItem(new Anchor(openAnchor, derivedBreakStart - 1), linkItem.item, linkItem.getLevel()), 0);
                }
            }
            // This page keeps only the items before the carried-over part.
            this.items.setSize(derivedBreakStart);
        }
        // The next level comes from the last kept item's level, or the reader's textOffset when no
        // items remain.
        int nextLevel = lastItemLevel();
        if (nextLevel < 0) {
            nextLevel = textOffset;
        }
        this.output.setData(resultItems, nextLevel, parserState, pageCode);
        // True when nothing but the PAGE_START item, or nothing at all, carries over.
        return resultItems.size() <= 1;
    }

    /**
     * Returns -1 for an empty list, and emitLine then falls back to its textOffset.
     */
    private int lastItemLevel() {
        return this.items.size() > 0 ? ((LayoutItem) this.items.elementAt(this.items.size() - 1)).getLevel() : -1;
    }

    /**
     * Drops every link to the output; setStyle or beginLayout must supply a style again before any
     * further layout.
     */
    void reset() {
        this.output = null;
        this.items = null;
        this.markers = null;
        this.style = null;
    }

    class Rewinder {
        /**
         * The flag lasts until the next setStyle, and so also through beginLayout.
         */
        void forceBreak() {
            LineBreaker.this.forced = true;
        }

        /**
         * The scan first takes currentY from the top of any kind 4 item after the last text
         * item. It then binary searches for the last item whose top is at or above one band height
         * earlier.
         */
        int findBreakIndex() {
            int itemCount = LineBreaker.this.items.size();
            boolean reachedBox = false;
            for (int i = itemCount - 1; !reachedBox && i >= 0; i--) {
                LayoutItem curItem = (LayoutItem) LineBreaker.this.items.elementAt(i);
                if (curItem.isText()) {
                    reachedBox = true;
                } else if (curItem instanceof TypedReaderItem && ((TypedReaderItem) curItem).kind == TypedReaderItem.PAGE_BREAK) {
                    LineBreaker.this.currentY = curItem.top;
                }
            }
            // Target y one band height above currentY; the search looks for the last item whose
            // top is at or above it.
            int startBand2 = LineBreaker.this.currentY - (LineBreaker.this.bottomEdge - LineBreaker.this.topMargin);
            int startBand = 0;
            int endBand = itemCount - 1;
            // binary search on the items' vertical positions
            while (startBand + 1 < endBand) {
                int splitPoint = (startBand + endBand) >> 1;
                int probe = splitPoint;
                LayoutItem splitItem = (LayoutItem) LineBreaker.this.items.elementAt(probe);
                // Items with no position yet defer to the next item; the last one ends the probe.
                while (splitItem.top <= 0) {
                    if (probe < itemCount - 1) {
                        probe++;
                        splitItem = (LayoutItem) LineBreaker.this.items.elementAt(probe);
                    } else {
                        break;
                    }
                }
                if (splitItem.top > startBand2) {
                    endBand = splitPoint;
                } else {
                    startBand = splitPoint;
                }
            }
            // Keeps the returned index at 0 or more when the search narrowed down to the first
            // item.
            if (endBand <= 0) {
                endBand = 1;
            }
            return ((LayoutItem) LineBreaker.this.items.elementAt(endBand - 1)).getLevel();
        }
    }

    class Spacing {
        /**
         * Besides setting the band, this moves the cursor to its top-left corner, so it must be
         * called before beginLayout.
         */
        void setBounds(int leftMargin, int topMargin, int rightEdge, int bottomEdge) {
            LineBreaker.this.leftMargin = leftMargin;
            LineBreaker.this.currentWidth = leftMargin;
            LineBreaker.this.topMargin = topMargin;
            LineBreaker.this.currentY = topMargin;
            LineBreaker.this.rightEdge = rightEdge;
            LineBreaker.this.bottomEdge = bottomEdge;
        }

        void setRatio(int ratio) {
            LineBreaker.this.ratio = ratio;
        }

        /**
         * Returns the usable band height, the same value distributeSpace and resolveHeight measure
         * against.
         */
        int computeSlack() {
            return LineBreaker.this.bottomEdge - LineBreaker.this.topMargin;
        }

        /**
         * Returns the usable line width that addItem uses as the limit for a single item.
         */
        int computeWidth() {
            return LineBreaker.this.rightEdge - LineBreaker.this.leftMargin;
        }
    }
}
