/*
 * Carries one search hit back to the search callbacks: the book identifier, the page and total
 * page count, the start position of the page, the span of the match and its text.
 */
package com.ralvavex.common.library.reader;

/**
 * Object passed to callbacks with the new search result.
 * 
 */
public class FoundItem
{
	private final String identifier;
	private final int page;
	private final int bookMaxPages;
	private final int pageBeginPos;
	private final int beginPosition;
	private final int endPosition;
	private final String text;
	
	FoundItem( String identifier, int page, int bookMaxPages, int pageBeginPos, int beginPosition, int endPosition, String text )
	{
		this.identifier = identifier;
		this.page = page;
		this.bookMaxPages = bookMaxPages;
		this.pageBeginPos = pageBeginPos;
		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
		this.text = text;
	}
	
	/**
	 * Builds a one-position hit without page data: page and bookMaxPages are 0, text is null and
	 * the end is one past the begin. A begin of 120 gives an end of 121.
	 */
	public FoundItem( String identifier, int pageBeginPos, int beginPosition )
	{
		this( identifier, 0, 0, pageBeginPos, beginPosition, beginPosition + 1, null );
	}

	public int getPage()
	{
		return page;
	}

	public int getBookMaxPages()
	{
		return bookMaxPages;
	}
	
	public String getText()
	{
		return text;
	}
	
	public int getPageBeginPos()
	{
		return pageBeginPos;
	}
	
	public int getBeginPosition()
	{
		return beginPosition;
	}
	
	public int getEndPosition()
	{
		return endPosition;
	}
	
	String getIdentifier()
	{
		return identifier;
	}
	
}
