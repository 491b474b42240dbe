package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.FontMetrics;

/**
 * A layout item whose kind decides its size. Only glue and line breaks take the font
 * height. Only glue takes a whitespace width, and the others are zero-width.
 */
class TypedReaderItem extends LayoutItem {
    public static final int GLUE = 0;
    public static final int BLOCK_BREAK = 1;
    public static final int PARAGRAPH_BREAK = 2;
    public static final int INDENTED_BREAK = 3;
    public static final int PAGE_BREAK = 4;
    public static final int LINE_BREAK = 5;
    public static final int PAGE_START = 6;
    public int kind;
    
    public TypedReaderItem(int kind, FontMetrics metrics, int lvl) {
        this.kind = kind;
        level = lvl;
        item = metrics;
        
        if(kind == LINE_BREAK || kind == GLUE)
        	height = metrics.getHeight();
        else
        	height = 0;
        ascent = metrics.getBaseline();
        descent = metrics.getDescent();
        width = kind == GLUE ? metrics.getFont().getWhitespaceWidth() : 0;
    }
    
    /**
     * Always reports underlined, whatever the kind.
     */
    public boolean isUnderlined(){
    	return true;
    }
    
    /**
     * The given value is stored as the height.
     */
    public void setHeight(int height) {
        this.height = height;
    }
}
