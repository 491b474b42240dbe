package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Graphics;
import com.ralvavex.common.drawing.LineMetrics;
import com.ralvavex.common.parser.TextBuffer;

import java.util.Vector;

class SelectionView {
   public final Vector highlights = new Vector();
   // /////////////////////////////////////////////////////////////////////////
   TextLine document;
   Vector elements;
   Vector lines;
   Vector lineBreaks;
   private boolean[] lineHasContent;
   // /////////////////////////////////////////////////////////////////////////
   // anchor navigation
   public final LineCursor lineCursor = new LineCursor();
   // /////////////////////////////////////////////////////////////////////////
   // excerpt
   public final Excerpt excerpt = new Excerpt();
   // /////////////////////////////////////////////////////////////////////////
   // text selection
   public final Navigator navigator = new Navigator();



   // /////////////////////////////////////////////////////////////////////////
   // reset

   void setDocument(TextLine document) {
      this.document = document;
      elements = document.runs;
      lines = document.marks;
      lineBreaks = document.extras;
      highlights.removeAllElements();
      // Dropped so that line flags are rebuilt for the new document on first use.
      lineHasContent = null;
      lineCursor.valid = false;
      lineCursor.index = -1;
      navigator.selecting = false;
      // Both ends at -1 make the next setActive search from the top.
      navigator.start = navigator.end = -1;
   }


   void reset() {
      lineCursor.valid = false;
      navigator.selecting = false;
   }


   
   // /////////////////////////////////////////////////////////////////////////
   // paint

   public synchronized void paint(Graphics g, int clientW, int clientH, int backgroundColor) {
      // After release, or before any document is set, painting does nothing.
      if (null == document) return;

      // When the document is not cached, the background and stored highlights are drawn first, so
      // document.paint draws the text over them.
      if (!document.cached()) {
         g.setColor(backgroundColor);
         g.fillRect(0, 0, clientW, clientH);
         document.drawHighlights(g, highlights, false);
      }
      
      // A coloured selection on an uncached document is also drawn beneath the text.
      if (navigator.selecting && navigator.color >= 0 && !document.cached()) {
         int hlStart, hlEnd;
         // start and end may be in either order, and the lower one becomes hlStart.
         if (navigator.end > navigator.start) {
            hlStart = navigator.start;
            hlEnd = navigator.end;
         } else {
            hlStart = navigator.end;
            hlEnd = navigator.start;
         }
         Highlight h = new Highlight(0, 0, navigator.color);
         document.drawHighlight(g, hlStart, hlEnd, h, false);
      }
      document.paint(g, clientW, clientH, backgroundColor);

      // With a cached document, the stored highlights go on top instead, flagged true.
      if (document.cached()) {
         document.drawHighlights(g, highlights, true);
      }

      
      // The selection is drawn after the text when it has no colour or the document is cached. The
      // remaining case was drawn before the text.
      if (navigator.selecting && (navigator.color < 0 || document.cached())) {
         int hlStart, hlEnd;
         if (navigator.end > navigator.start) {
            hlStart = navigator.start;
            hlEnd = navigator.end;
         } else {
            hlStart = navigator.end;
            hlEnd = navigator.start;
         }
         boolean hasColor = navigator.color >= 0;
         Highlight h = hasColor
                       ? new Highlight(0, 0, navigator.color)
                       : null;
         document.drawHighlight(g, hlStart, hlEnd, h, hasColor);
      }

      // The line cursor's anchor is painted last, above the selection.
      if (lineCursor.valid) {
         int begin = ((Anchor)lines.elementAt(lineCursor.index)).getBegin();
         int end = ((Anchor)lines.elementAt(lineCursor.index)).getEnd();
         document.drawHighlight(g, begin, end, null, false);
      }
   }


   public synchronized void release() {
      document = null;
      elements = null;
      lines = null;
      lineBreaks = null;
      lineHasContent = null;
   }

   public class Excerpt {
      String getText() {
         int excerptWords = 3;
         boolean insideWord = false;
         TextBuffer buffer = new TextBuffer();
         char BLANK = 0x20;

         // Stops after three words. A word ends at the first underlined item after some text and
         // is followed by one space. A list without text gives an empty string.
         for (int i = 0; excerptWords > 0 && i < elements.size(); i++) {
            if (((LayoutItem)elements.elementAt(i)).isText()) {
               insideWord = true;
               buffer.appendSlice(((TextItem)elements.elementAt(i)).chars);
            }
            if (insideWord && ((LayoutItem)elements.elementAt(i)).isUnderlined()) {
               buffer.append(BLANK);
               insideWord = false;
               excerptWords--;
            }
         }

         return buffer.toString();
      }

   }

   public class LineCursor {
      // /////////////////////////////////////////////////////////////////////////
      // inner stuff
      private boolean valid = false;
      private int index = -1;


      // /////////////////////////////////////////////////////////////////////////
      // public
      public int getType() {
         if (index < 0 || index >= lines.size()) return -1;
         return ((Anchor)lines.elementAt(index)).kind();
      }


      int getTarget() {
         if (index < 0 || index >= lines.size()) return 0;
         return ((Anchor)lines.elementAt(index)).getIndex();
      }


      String getAddress() {
         if (index < 0 || index >= lines.size()) return null;
         return ((Anchor)lines.elementAt(index)).getHref();
      }


      byte[] getImageData() {
         if (index < 0 || index >= lines.size()) return null;
         Anchor i = (Anchor)lines.elementAt(index);
         // Only kind 5 anchors return data, which is read from the image item right after the
         // anchor's begin.
         if (i.kind() != 5) return null;
         return (((ImageItem)elements.elementAt(i.getBegin() + 1)).getData());
      }


      String getTitleText() {
         if (index < 0 || index >= lines.size()) return null;
         return ((Anchor)lines.elementAt(index)).getTitle();
      }


      boolean move(boolean forward) {
         // Any cursor movement ends text selection.
         navigator.selecting = false;
         if (lines.size() == 0) {
            valid = false;
         } else if (forward) {
            valid = true;
            index++;
            // Running past the last anchor returns false and parks the index at 0.
            if (index >= lines.size()) {
               valid = false;
               index = 0;
            }
         } else {
            valid = true;
            // With no position yet, moving backward starts from the last anchor. With 3 anchors,
            // index -1 becomes 2.
            if (index < 0) index = lines.size();
            index--;
            if (index < 0) {
               valid = false;
               index = lines.size() - 1;
            }
         }
         return valid;
      }


      boolean selectIndex(int i) {
         navigator.selecting = false;
         // An out-of-range index leaves the cursor as it was.
         if (i >= lines.size() || i < 0) return false;
         index = i;
         valid = true;
         return true;
      }


      int lookupAt(int x, int y) {
         navigator.selecting = false;
         int i; //line
         // Anchors are scanned last to first, so where anchors overlap the later one wins. The
         // loop leaves i at -1 when no anchor contains the point.
         for (i = lines.size() - 1; i >= 0; i--) {
            // get anchor range
            int begin = ((Anchor)lines.elementAt(i)).getBegin();
            int end = ((Anchor)lines.elementAt(i)).getEnd();

            // compute bounding box of the row being scanned
            LayoutItem firstItem = ((LayoutItem)elements.elementAt(begin));
            LayoutItem lastItem = firstItem;
            int minx = firstItem.left;
            int miny = firstItem.top;
            int height = firstItem.height;
            int lastx = minx;

            for (int j = begin + 1; j <= end; j++) {
               firstItem = lastItem;
               lastItem = (LayoutItem)elements.elementAt(j);
               // the anchor wraps onto a new row
               if (lastx > lastItem.left) {
                  if (x >= minx && x <= lastx + firstItem.width &&
                      y >= miny && y <= miny + height) {
                     break;
                  }
                  minx = lastItem.left;
                  miny = lastItem.top;
                  height = lastItem.height;
               }
               lastx = lastItem.left;
               miny = Math.min(miny, lastItem.top);
               height = Math.max(height, lastItem.height);
            }

            // check if point is in range
            if (x >= minx && x <= lastx + lastItem.width &&
                    y >= miny && y <= miny + height) return i;
         }
         return i;
      }


      boolean beginSelection() {
         navigator.selecting = false;
         if (lines.size() == 0) {
            valid = false;
            return false;
         }
         // An out-of-range index snaps to the first anchor.
         if (index < 0 || index >= lines.size()) index = 0;
         valid = true;
         return true;
      }


      void endSelection() {
         valid = false;
      }


      LineMetrics[] getPositions() {
         int n = lines.size();
         LineMetrics[] result = new LineMetrics[n];
         // One entry per anchor, in anchor order.
         for (int i = 0; i < n; i++) result[i] = metricsAt(i);
         return result;
      }


      private LineMetrics metricsAt(int i) {
         // get anchor range
         int begin = ((Anchor)lines.elementAt(i)).getBegin();
         int end = ((Anchor)lines.elementAt(i)).getEnd();

         // compute bounding box
         LayoutItem firstItem = ((LayoutItem)elements.elementAt(begin));
         int miny = firstItem.top;
         int maxy = firstItem.top + firstItem.height;

         // Items from begin up to, but not including, end widen the box.
         for (int j = begin + 1; j < end; j++) {
            firstItem = ((LayoutItem)elements.elementAt(j));
            if (miny > firstItem.top) miny = firstItem.top;
            if (maxy < firstItem.top + firstItem.height)
               maxy = firstItem.top + firstItem.height;
         }
         return new LineMetrics(miny, maxy - miny);
      }


   }

   // selection
   public class Navigator {
      // navigation
      private boolean selecting = false;
      private int start = -1;
      private int end = -1;
      private int color = -1;


      /*
       * Sets the select/non-select state of the navigator and resets the search.
       * Any highlight displayed by the lineCursor is cleared.
       *
       * @param  sel  boolean, true if text selection is enabled.
       * @return      false if selection was requested but nothing selectable
       *              was found.
       */
      boolean setActive(boolean sel) {
         lineCursor.valid = false;
         selecting = sel;
         if (selecting) {

            if (start < 0 || start >= elements.size() ||
                end < 0 || end >= elements.size()) {
               start = end = -1;
            } else { // start seeking from the previous position found
               // Backing up two items makes the first tested item the one just before the previous
               // run, so if that item is non-text the same run is found again. With a previous
               // start of 10, the scan tests item 9 first. A start of 0 or 1 goes negative, and
               // the search then restarts from the top.
               start = end = start - 2;
            }
            if (!seekNext(false, false)) {
               selecting = false;
               return false;
            }
         }
         return true;
      }


      /*
       * Adjust the selection by one unit, granularity is 'substring'.
       * @param  direction  moving direction code.
       * @return            true if a substring has changed its selection
       *                    state.
       */
      boolean selectNext(int direction) {
         lineCursor.valid = false;
         switch (direction) {
            case 1:
               return moveToLine(false);
            case 2:
               return seekPrevious(false, false);
            case 3:
               return moveToLine(true);
            default:
               return seekNext(false, false);
         }
      }


      /*
       * Adjust the selection by one mark, granularity is given by the
       * 'mark'.
       * @param  direction  moving direction code.
       * @return            true if the selection has changed.
       */
      boolean expand(int direction) {
         switch (direction) {
            case 1:
               return moveToLineEdge(false);
            case 2:
               return seekBackwardRun();
            case 3:
               return moveToLineEdge(true);
            default:
               return seekForwardRun();
         }
      }


      /*
       * Return the next range of selectable text delimited on the right by
       * non-selectable marks.
       * @param  reset  if true, the search begins from the start of this
       *                document (or the current selection).
       * @return        true if something has changed.
       */
      private boolean seekNext(boolean reset, boolean force) {
         boolean found = false;
         // Unless reset or forced, the scan must first cross a non-text item, so the run holding
         // the current end is not picked again.
         boolean skipping = reset | force;

         if (reset || start < 0) {
            start = 0;
            skipping = true;
         } else {
            start = end;
         }

         int lastIndex = elements.size() - 1;
         // start is advanced before it is tested, so index 0 is never a candidate. A found run
         // always spans consecutive text items.
         while (!found && start < lastIndex) {
            start++;
            if (skipping) {
               if (((LayoutItem)elements.elementAt(start)).isText()) {
                  found = true;
                  end = start;
                  while (end < lastIndex) {
                     end++;
                     LayoutItem item = (LayoutItem)elements.elementAt(end);
                     if (!item.isText()) {
                        end--;
                        break;
                     }
                  }
               }
            } else {
               if (!((LayoutItem)elements.elementAt(start)).isText()) {
                  skipping = true;
               }
            }
         }

         // if not found, get last substring
         if (!found && start >= lastIndex) {
            if (!reset)
               seekNext(true, false);

            return false;
         }

         // at this point, this document's selection is changed
         return true;
      }


      /*
       * Return the previous range of selectable text delimited on the left by
       * non-selectable marks.
       * @param  reset  if true, the search begins from the end of this
       *                document (or the current selection).
       * @return        true if something has changed.
       */
      private boolean seekPrevious(boolean reset, boolean force) {
         boolean found = false;
         boolean skipping = reset | force;
         int lastIndex = elements.size();

         if (reset || start >= lastIndex) {
            end = lastIndex;
            skipping = true;
         } else {
            end = start;
         }

         // This mirrors seekNext: end is decremented before testing, so the first candidate is the
         // last element.
         while (!found && end > 0) {
            end--;
            if (skipping) {
               if (((LayoutItem)elements.elementAt(end)).isText()) {
                  found = true;
                  start = end;
                  while (start > 0) {
                     start--;
                     LayoutItem item = (LayoutItem)elements.elementAt(start);
                     if (!item.isText()) {
                        start++;
                        break;
                     }
                  }
               }
            } else {
               if (!((LayoutItem)elements.elementAt(end)).isText()) {
                  skipping = true;
               }
            }
         }

         // if not found, get first substring
         if (!found && end <= 0) {
            if (!reset)
               seekPrevious(true, false);

            return false;
         }

         // at this point, this document's selection is changed
         return true;
      }


      /*
       * Adjust selection to the previous range of selectable text, on
       * another line, delimited on the left by non-selectable marks.
       * @return  true if something has changed.
       */
      private boolean seekBackwardRun() {
         boolean found = false;
         // When the selection grows forward (start before end), end stops on the last text item of
         // the run it reaches. Otherwise it keeps going to that run's first item.
         boolean reverse = start < end;
         boolean skipping = false;

         // get the next 'word' backwards
         while (!found && end > 0) {
            end--;
            if (skipping) {
               if (((LayoutItem)elements.elementAt(end)).isText()) {
                  found = true;
                  while (!reverse && end > 0) {
                     end--;
                     LayoutItem item = (LayoutItem)elements.elementAt(end);
                     if (!item.isText()) {
                        end++;
                        break;
                     }
                  }
               }
            } else {
               if (!((LayoutItem)elements.elementAt(end)).isText()) {
                  skipping = true;
               }
            }
         }

         // if not found, get first run
         if (!found && end <= 0) {
            while (end < elements.size()) {
               if (((LayoutItem)elements.elementAt(end)).isText()) {
                  return false;
               }
               end++;
            }
            return false;
         }

         // at this point, this document's selection is changed
         return true;
      }


      /*
       * Adjust selection to the next range of selectable text, on
       * another line, delimited on the left by non-selectable marks.
       * @return  true if something has changed.
       */
      private boolean seekForwardRun() {
         boolean found = false;
         // This uses <= where seekBackwardRun uses <, so a one-item selection extends end to the
         // run's last text item.
         boolean reverse = start <= end;
         boolean skipping = false;
         int lastIndex = elements.size() - 1;

         // get the next 'word' on the right
         while (!found && end < lastIndex) {
            end++;
            if (skipping) {
               if (((LayoutItem)elements.elementAt(end)).isText()) {
                  found = true;
                  while (reverse && end < lastIndex) {
                     end++;
                     LayoutItem item = (LayoutItem)elements.elementAt(end);
                     if (!item.isText()) {
                        end--;
                        break;
                     }
                  }
               }
            } else {
               if (!((LayoutItem)elements.elementAt(end)).isText()) {
                  skipping = true;
               }
            }
         }

         // if not found, get last run
         if (!found && end >= lastIndex) {
            while (end > 0) {
               if (((LayoutItem)elements.elementAt(end)).isText()) {
                  return false;
               }
               end--;
            }
            return false;
         }

         // at this point, this document's selection is changed
         return true;
      }


      /*
       * Adjust selection to the closest substring on the previous or next line.
       * @return  true if something has changed.
       */
      private boolean moveToLine(boolean backward) {
         // lineHasContent is built lazily by getLinePositions and dropped by setDocument, so a
         // new document recomputes it.
         if (lineHasContent == null) getLinePositions();

         // where are we?
         int i = 0;
         if (backward) {
            // Without this step, an end on a line's last item would count as the following line.
            end--;
         }
         // Break values are element indices, and a line's last item is its break minus one. i
         // becomes the first line whose last item lies beyond end. With breaks 5 and 9 and end 6,
         // i becomes 1.
         while (i < lineBreaks.size() &&
                end >= ((Integer)lineBreaks.elementAt(i)).intValue() - 1) i++;

         // now i contains the line break marking the end of the current line

         // and now jump to selectable text!
         if (backward) {
            i--;
            // find first selectable text
            while (i >= 0 && !lineHasContent[i]) i--;

            // if you don't find any, give up and undo the step back of end
            if (i < 0) {
               end++;
               return false;
            }
            start = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
            seekPrevious(false, true);

         } else {
            // find first selectable text
            while (i < lineBreaks.size() && !lineHasContent[i]) i++;

            // if you don't find any, give up
            if (i >= lineBreaks.size()) return false;
            end = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
            if (end >= elements.size()) end = elements.size() - 1;
            seekNext(false, true);
         }
         return true;
      }


      /*
       * Move the selection end to the end of the previous or next line
       * that has content.
       * @return  true if something has changed.
       */
      private boolean moveToLineEdge(boolean backward) {
         // Already at the first or last element, so there is nothing to move to.
         if (!backward && end == elements.size() - 1) return false;
         if (backward && end <= 0) return false;
         if (lineHasContent == null) getLinePositions();

         // where are we?
         int i = 0;
         if (backward) {
            // Without this step, an end on a line's last item would count as the following line.
            end--;
         }
         while (i < lineBreaks.size() &&
                end >= ((Integer)lineBreaks.elementAt(i)).intValue() - 1) i++;

         if (backward) {
            while (i > 0 && !lineHasContent[i]) i--;
            if (--i < 0) {
               end = 0;
               return false;
            }
            end = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
         } else {
            // skip to the line after the next one with content
            while (i < lineBreaks.size() && !lineHasContent[i]) i++;
            // With flags [true, false, false, true] and i at 0, i ends at 2, so end lands on the
            // last item of line 2, just before the next line with content.
            i++;
            while (i < lineBreaks.size() && !lineHasContent[i]) i++;
            i--;
            if (i >= lineBreaks.size()) return false;
            end = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
            if (end >= elements.size()) end = elements.size() - 1;
         }

         // an empty selection moves on once more, or back if that fails
         if (start == end && !moveToLineEdge(backward)) {
            moveToLineEdge(!backward);
            return false;
         }
         return true;
      }


      /*
       * Returns the current selection as a <code>String</code>.
       */
      String getText() {
         // The cap counts text items, not characters. Reaching 50 appends three dots.
         int maxChars = 50;
         int usefulCount = 0;
         TextBuffer buffer = new TextBuffer();
         char BLANK = 0x20;

         // Returns null unless selecting, with both ends inside the element list.
         if (start < 0 || start >= elements.size() ||
             end < 0 || end >= elements.size() || !selecting) return null;
         int low, high;
         if (start <= end) {
            low = start;
            high = end;
         } else {
            low = end;
            high = start;
         }
         for (int i = low; i <= high && usefulCount < maxChars; i++) {
            if (((LayoutItem)elements.elementAt(i)).isText()) {
               buffer.appendSlice(((TextItem)elements.elementAt(i)).chars);
               usefulCount++;
            } else {
               // A non-text underlined item is rendered as a single space.
               if (((LayoutItem)elements.elementAt(i)).isUnderlined()) {
                  buffer.append(BLANK);
               }
            }
         }
         // if truncated, add the ellipsis
         if (usefulCount >= maxChars) {
            buffer.append('.');
            buffer.append('.');
            buffer.append('.');
         }

         return buffer.toString();
      }


      int getStartOffset() {
         int pos = start <= end ? start : end;
         // Reports the level of the item just before the lower bound, or of item 0.
         if (pos > 0) pos--;
         return ((LayoutItem)elements.elementAt(pos)).level;
      }


      int getEndOffset() {
         int pos = start <= end ? end : start;
         // This reads the item before the upper bound, so that bound must be at least 1. The
         // result is that item's level plus one.
         return ((LayoutItem)elements.elementAt(pos - 1)).level + 1;
      }


      void setColor(int color) {
         this.color = color;
      }


      LineMetrics[] getLinePositions() {

         int begin = 0;
         int end = 0;
         LayoutItem firstItem = null;
         int length = elements.size();
         int lineIndex = 0;

         // Sized for every line but filled only for lines with content, so the result follows
         // content-line order, not break order.
         LineMetrics[] lineMetrics = new LineMetrics[lineBreaks.size()];
         lineHasContent = new boolean[lineBreaks.size()];

         for (int i = 0; i < lineBreaks.size(); i++) {
            end = ((Integer)lineBreaks.elementAt(i)).intValue();

            int miny = Integer.MAX_VALUE;
            int maxy = 0;

            // Line i covers items from the previous break up to, but not including, its own break,
            // clipped to the element count.
            for (int j = begin; j < end && j < length; j++) {
               firstItem = (LayoutItem)elements.elementAt(j);

               // Underlined and link items count toward neither a line's content nor its extent.
               if (firstItem.isUnderlined() || firstItem.isLink() == true)
                  continue;
               miny = Math.min(miny, firstItem.top);
               // maxy collects the tallest item height, not a bottom edge, and becomes the
               // LineMetrics height.
               maxy = Math.max(maxy, firstItem.height);
            }

            // A line with no counted item keeps maxy at 0, is flagged empty, and gets no entry.
            if (maxy > 0) {
               lineHasContent[i] = true;
               lineMetrics[lineIndex] = new LineMetrics(miny, maxy);
               lineIndex++;
            } else {
               lineHasContent[i] = false;
            }
            begin = end;
         }

         // copy into an array of the right size
         LineMetrics[] result = new LineMetrics[lineIndex];

         System.arraycopy(lineMetrics, 0, result, 0, lineIndex);

         return result;
      }


      // /////////////////////////////////////////////////////////////////////
      // select a whole line, counting only lines with content
      boolean selectLine(int lineNumber) {
         // This clears the line cursor. It can leave selecting false when nothing is selectable,
         // so selecting is set again below.
         setActive(true);
         if (lineHasContent == null) getLinePositions();
         if (lineNumber < 0) return false;
         int i = 0;
         int hits = -1;
         // lineNumber counts only lines with content. With flags [true, false, true] and
         // lineNumber 1, the loop stops with i at 3, and the decrement leaves it on line 2.
         while (lineNumber > hits && i < lineBreaks.size()) {
            if (lineHasContent[i]) {
               hits++;
            }
            i++;
         }
         i--;

         // is this a valid line number?
         if (lineNumber > hits) return false;

         selecting = true;
         if (i > 0) {
            // start sits on the last item of the previous line, using the same break-minus-one
            // rule as end.
            start = ((Integer)lineBreaks.elementAt(i - 1)).intValue() - 1;
         } else {
            start = 0;
         }
         end = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
         if (end >= elements.size()) {
            end = elements.size() - 1;
         }

         return true;
      }


      int lineAt(int positionInDocument) {
         int i = 0;
         int lineHitNeighbor = 0;
         if (lineHasContent == null) getLinePositions();

         for (; i < lineBreaks.size(); i++) {
            int anchorLocation = ((Integer)lineBreaks.elementAt(i)).intValue() - 1;
            if (anchorLocation >= elements.size()) anchorLocation = elements.size() - 1;
            LayoutItem item = (LayoutItem)elements.elementAt(anchorLocation);
            // Step back to the nearest text item at or before the line's end, so that its level
            // can be compared.
            while (!(item instanceof TextItem) && anchorLocation > 0) {
               anchorLocation--;
               item = (LayoutItem)elements.elementAt(anchorLocation);
            }
            int level1 = item.getLevel(); //nearest
            // Returns the number of content lines before the first line whose text reaches
            // positionInDocument.
            if (positionInDocument <= level1) {
               return lineHitNeighbor;
            } else if (lineHasContent[i]) {
               lineHitNeighbor++;
            }
         }
         // position lies beyond the last line break
         return lineHitNeighbor - 1;
      }


      synchronized void addHighlight(Highlight highlight) {
         highlights.addElement(highlight);
      }
   }
}
