package com.ralvavex.common.library.reader;

import com.ralvavex.common.parser.FontMetrics;

/**
 * A layout item whose kind decides its size. Only the default and custom kinds take the font
 * height. Only the default kind takes a whitespace width, and the others are zero-width.
 */
class TypedReaderItem extends LayoutItem {
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_BOOKMARK = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_HIGHLIGHT = 4;
    public static final int TYPE_CUSTOM = 5;
    public static final int TYPE_ERASE = 6;
    public int kind;
    
    public TypedReaderItem(int kind, FontMetrics metrics, int lvl) {
        this.kind = kind;
        level = lvl;
        item = metrics;
        
        if(kind == TYPE_CUSTOM || kind == TYPE_DEFAULT)
        	height = metrics.getHeight();
        else
        	height = 0;
        ascent = metrics.getBaseline();
        descent = metrics.getDescent();
        width = kind == TYPE_DEFAULT ? metrics.getFont().getWhitespaceWidth() : 0;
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
    public void setChar(int cWidth) {
        this.height = cWidth;
    }
}
