/*
 * Holds a book guide entry, with its title, target and type byte, plus a position that callers in
 * the package set later.
 */
package com.ralvavex.common.library.reader;

/**
 * Represents the guide items for a book.
 * 
 */
public class GuideItem
{
	static final byte TYPE_NONE = 0;
	static final byte TYPE_TEXT = 2;
	private final String title;
	private final String target;
	private final byte type;
	/**
	 * Not set by the constructor, so it reads 0 until setPosition is called.
	 */
	private int position;
	
	GuideItem( String title, String target, byte type )
	{
		this.target = target;
		this.title = title;
		this.type = type;
	}

	byte getType()
	{
		return type;
	}

	int getPosition()
	{
		return position;
	}
	
	void setPosition( int position )
	{
		this.position = position;
	}

	String getTarget()
	{
		return target;
	}

	/**
	 * @return the guide item title.
	 */
	public String getTitle()
	{
		return title;
	}
	
}
