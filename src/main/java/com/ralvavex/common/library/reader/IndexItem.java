/*
 * Holds one dictionary lookup result, built by BookManager.searchDictionary: the dictionary
 * identifier and title, the matched headword, its position and the dictionary's input and output
 * language words.
 */
package com.ralvavex.common.library.reader;

/**
 * Result of a dictionary lookup.
 * 
 * @see #getTitle()
 * 
 */
public class IndexItem
{
	private final String identifier;
	private final String dicTitle;
	private final String title;
	private final String description;
	private final int position;
	private final int languageInBits;
	private final int languageOutBits;
	
	IndexItem(	String identifier,
				String dicTitle, 
				String title, 
				int position, 
				int languageInBits, 
				int languageOutBits, 
				String description )
	{
		this.identifier = identifier;
		this.dicTitle = dicTitle;
		this.title = title;
		this.position = position;
		this.languageInBits = languageInBits;
		this.languageOutBits = languageOutBits;
		this.description = description;
	}


	/**
	 * @return the index item title.
	 */
	public String getTitle()
	{
		return title;
	}
	
	
	/**
	 * @return the dictionary title.
	 */
	public String getDicTitle()
	{
		return dicTitle;
	}
	
	public byte getLanguageIn()
	{
		return (byte)(languageInBits & 0xff);
	}
	
	/**
	 * Takes bits 10 to 17 of the language word, while getLanguageIn takes bits 0 to 7, so neither
	 * returns bits 8 and 9. For 0x0C09 this gives 3 and the main language gives 9. A value above
	 * 127 turns negative in the byte cast.
	 */
	public byte getSubLanguageIn()
	{
		return (byte)((languageInBits >> 10)& 0xff);
	}
	
	public byte getLanguageOut()
	{
		return (byte)(languageOutBits & 0xff);
	}
	
	public byte getSubLanguageOut()
	{
		return (byte)((languageOutBits >> 10) & 0xff);
	}
	
	String getIdentifier()
	{
		return identifier;
	}
	
	int getPosition()
	{
		return position;
	}
}
