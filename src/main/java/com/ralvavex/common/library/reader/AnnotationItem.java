package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.decode.Annotation;

/**
 * 
 * Represent annotation information (like a bookmark or a note) associated with a book.
 * 
 */
public class AnnotationItem
{
	/* Mask for annotation types used by the library.*/
	private static final int BT_NONE = 0;
	public static final int BT_BOOKMARK = 1;
	public static final int BT_NOTE = 2;
	public static final int BT_HIGHLIGHT = 4;
	/**
	 * Bookmark, note and highlight use bits 0 to 2, so this mask is 7. isValidType accepts only
	 * combinations of these bits.
	 */
	private static final int BT_STANDARD_MASK = BT_BOOKMARK | BT_NOTE | BT_HIGHLIGHT;
	
	private static final int BT_FLAG_8 = 8;
	private static final int BT_FLAG_16 = 16;
	private static final int BT_FLAG_32 = 32;
	static final int BT_MASK_LOW7 = 127;
	
	private static final int BT_TYPE_MASK = BT_STANDARD_MASK | BT_FLAG_8 | BT_FLAG_16 | BT_FLAG_32;
	private static final int BT_MASK_54 = BT_FLAG_32 | BT_FLAG_16 | BT_NOTE | BT_HIGHLIGHT;
	public static final int BT_AUDIO = 64;
	
	static final int BT_FLAG_16K = 0x4000;
	
	private static final int BT_FLAG_32K = 0x8000;
	static final int BT_COLOR_SHIFT = 15;
	static final int BT_FLAG_32_ALT = BT_FLAG_32;
	static final int BT_COLOR_MASK = 15;
		
	private final int recordId;
	private final int startPosition;
	private final int end;
	private final int position;
	private final int pageNumber;
	private final int type;
	private final int rawColor;
	private String title;
	
	AnnotationItem( int recordId, Annotation annotation, String title )
	{
		this.recordId = recordId;
		startPosition = annotation.getType();
		end = annotation.getSubtype();
		position = annotation.getFlags();
		pageNumber = annotation.getCount();
		type = annotation.getExtra();
		rawColor = annotation.getSize();
		this.title = title;
	}
	
	/**
	 * Returns the record ID of the annotation item.
	 * @return The record ID.
	 */
	int getRecordId()
	{
		return recordId;
	}
	
	/**
	 * Returns the start position of the annotation.
	 * 
	 * @return The start position of the annotation.
	 * 
	 */	
	int getStart()
	{
		return startPosition;
	}
	
	/**
	 * Returns the end position of the annotation.
	 * 
	 * @return The annotation end position.
	 *  
	 */
	int getEnd()
	{
		return end;
	}
	
	/**
	 * Returns the position of the annotation.
	 * 
	 * @return The annotation position.
	 * 
	 */
	public int getPosition()
	{
		return position;
	}
	
	/**
	 * Returns the page number of the annotation.
	 * 
	 * @return The page number on which the annotation is.
	 * 
	 */
	public int getPageNumber()
	{
		return pageNumber;
	}
	
    /**
     * Returns the annotation type.
     */
    public int getType()
	{
		return type;
	}
    
    int getRawColor()
    {
    	return rawColor;
    }
    
    /**
     * Returns the highlight color as 0xRRGGBB, or white when the annotation
     * is not a colored highlight.
     */
    int getColor()
    {
    	// Only a plain highlight, with type exactly 4, has a color. A type that combines highlight
    	// with other bits falls back to white.
    	if (type != BT_HIGHLIGHT) return 0xffffff;
    	// All four low bits of the raw value must be set for it to carry a color.
    	if ((rawColor & BT_COLOR_MASK) != BT_COLOR_MASK) return 0xffffff;
    	// Reorders the raw bytes into RGB: raw 0xAABBCC0F gives 0xCCBBAA. Red comes from bits
    	// 8-15, green from bits 16-23 and blue from the top byte.
    	int color = ((rawColor & 0xff0000) >>> 8) | ((rawColor & 0xff00) << 8) | ((rawColor & 0xff0000ff) >>> 24);
		return color;
    }
	
	/**
	 * Checks that an annotation type only uses the standard annotation bits.
	 * 
	 */
	static boolean isValidType(int type) {
		// Zero and any mix of 1, 2 and 4 pass. A value such as 8 or 64 fails because it sets a bit
		// outside the standard mask.
		return (type & BT_STANDARD_MASK) == type;
	}
	
	/* 
	 * Returns the title of the annotation. 
	 * 
	 * @return The title of the annotation.
	 */
	public String getTitle()
	{
		return title;
	}

	/*
	 * Changes the title of the annotation. 
	 *  
	 */
	void setTitle(String title) {
		this.title = title;
	}
}
