/*
 * Describes a link span in laid-out text: begin and end positions (-1 while unset), a kind, a
 * target index or an href, and a title. parse fills the target from a TagStack, the splitting
 * constructor cuts one anchor in two at a count, and moveBegin shifts a span without changing its
 * length.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.TagStack;

public class Anchor
{
        static final int KIND_0 = 0;

        static final int KIND_1 = 1;

        static final int KIND_2 = 2;

        static final int KIND_3 = 3;

        static final int KIND_4 = 4;

        static final int KIND_5 = 5;

        static final int KIND_6 = 6;

        static final int KIND_7 = 7;
        
        static final int KIND_8 = 8;

        static final int KIND_9 = 9;

        static final int KIND_10 = 10;

        static final int KIND_11 = 11;

        private int begin = -1;

        private int end = -1;

        private final int baseType;

        private int kind = KIND_0;

        private int index = -1;

        private String href = null;

        private String title = null;

        public Anchor(int baseType)
        {
            this.baseType = baseType;
        }

        /**
         * Splits anchor at count. This copy starts at 0 and keeps the part past count, and the
         * source is cut to end at count. For example, source end 30 and count 12 give this end 18
         * and source end 12. An unset source end stays -1 here.
         */
        public Anchor(Anchor anchor, int count)
        {
            this.baseType = anchor.baseType;
            this.index = anchor.index;
            this.begin = 0;
            this.end = anchor.end != -1 ? anchor.end - count : anchor.end;
            this.kind = anchor.kind;
            this.href = anchor.href;
            this.title = anchor.title;
            anchor.end = count;
        }

        /**
         * The index lookup for code 59 wins. The href for code 97 is read only when that lookup
         * returns -1, and it is kept even when it does not start with http and false is returned.
         */
        public boolean parse(TagStack tagStack)
        {
            if ((index = tagStack.lookupIndex((short) 59)) != -1)
            {
                kind = KIND_3;
                return true;
            }

            if (((href = tagStack.lookupText((short) 97)) != null)
                    && (href.toLowerCase().startsWith("http")))
            {
                kind = KIND_1;
                return true;
            }

            return false;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        void setBegin(int begin)
        {
            this.begin = begin;
        }

        void setEnd(int end)
        {
            this.end = end;
        }

        /**
         * Keeps the span length: begin 5 and end 12, moved to 20, give end 27.
         */
        void moveBegin(int pos)
        {
            end = end - begin + pos;
            begin = pos;
        }

        public int getBegin()
        {
            return begin;
        }

        public int getEnd()
        {
            return end;
        }

        /**
         * An unset index is stored as 0, so later reads also see 0.
         */
        public int getIndex()
        {
            if (index < 0)
            {
                index = 0;
            }
            return index;
        }

        public String getHref()
        {
            return href;
        }

        public String getTitle()
        {
            return title;
        }

        int getBaseType()
        {
            return baseType;
        }

        /**
         * Only KIND_1 is passed through; every other kind, including KIND_3 set by parse, reports
         * baseType.
         */
        int kind()
        {
            if (kind == KIND_1)
            {
                return KIND_1;
            }
            return baseType;
        }
    }
