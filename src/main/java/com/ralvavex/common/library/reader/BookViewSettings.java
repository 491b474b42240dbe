/*
 * Holds the reader's display preferences (font, margins, line spacing, colors, justification, link
 * underlining and search highlight color) and stores them as one length-prefixed binary block. The
 * write method produces the block and the read method parses it back. Both walk the fields in the
 * same fixed order, so that order, the size formula and the field list must change together.
 * BookManager reads an instance from LibrarySettings and fills in a missing font name or size from
 * the FontFactory before building the search font.
 */
package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.decode.EndianReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class BookViewSettings
{
	private String defaultFontName;
	private int defaultFontSize;
	private boolean fontAlwaysBold;
	private int defaultXMargin;
	private int defaultYMargin;
	private int defaultLineSpacing;
	private int defaultTextColor;
	private int defaultLinkColor;
	private int defaultBGColor;
	private boolean defaultJustified;
	private boolean linkUnderlined;
	private int searchResultBGColor;

	/**
	 * A null font name and a size of -1 mean "not chosen yet"; openSearchDocument in BookManager
	 * replaces them with the FontFactory defaults. Colors are packed 24-bit values, for example
	 * 0xFFFFFF for the background.
	 */
	public BookViewSettings()
	{
		defaultFontName = null;
		defaultFontSize = -1;
		defaultXMargin = 8;
		defaultYMargin = 4;
		defaultLineSpacing = 2;
		defaultTextColor = 0x000000;
		defaultLinkColor = 0x0000FF;
		defaultBGColor = 0xFFFFFF;
		defaultJustified = true;
		linkUnderlined = true;
		fontAlwaysBold = false;
		searchResultBGColor = 0xffff00;
	}

	public final String getDefaultFontName()
	{
		return defaultFontName;
	}

	public final void setDefaultFontName( String defaultFontName )
	{
		this.defaultFontName = defaultFontName;
	}

	public final int getDefaultFontSize()
	{
		return defaultFontSize;
	}

	public final void setDefaultFontSize( int defaultFontSize )
	{
		this.defaultFontSize = defaultFontSize;
	}

	public final boolean isFontAlwaysBold()
	{
		return fontAlwaysBold;
	}

	public final void setFontAlwaysBold( boolean fontAlwaysBold )
	{
		this.fontAlwaysBold = fontAlwaysBold;
	}

	public final int getDefaultXMargin()
	{
		return defaultXMargin;
	}

	public final void setDefaultXMargin( int defaultXMargin )
	{
		this.defaultXMargin = defaultXMargin;
	}

	public final int getDefaultYMargin()
	{
		return defaultYMargin;
	}

	public final void setDefaultYMargin( int defaultYMargin )
	{
		this.defaultYMargin = defaultYMargin;
	}

	public final int getDefaultLineSpacing()
	{
		return defaultLineSpacing;
	}

	public final void setDefaultLineSpacing( int defaultLineSpacing )
	{
		this.defaultLineSpacing = defaultLineSpacing;
	}

	public final int getDefaultTextColor()
	{
		return defaultTextColor;
	}

	public final void setDefaultTextColor( int defaultTextColor )
	{
		this.defaultTextColor = defaultTextColor;
	}

	public final int getDefaultLinkColor()
	{
		return defaultLinkColor;
	}

	public final void setDefaultLinkColor( int defaultLinkColor )
	{
		this.defaultLinkColor = defaultLinkColor;
	}

	public final int getDefaultBGColor()
	{
		return defaultBGColor;
	}

	public final void setDefaultBGColor( int defaultBGColor )
	{
		this.defaultBGColor = defaultBGColor;
	}

	public final boolean isDefaultJustified()
	{
		return defaultJustified;
	}

	public final void setDefaultJustified( boolean defaultJustified )
	{
		this.defaultJustified = defaultJustified;
	}

	public final boolean areLinkUnderlined()
	{
		return linkUnderlined;
	}

	public final void setUnderlinedLink( boolean linkUnderlined )
	{
		this.linkUnderlined = linkUnderlined;
	}

	public final int getSearchResultBGColor()
	{
		return searchResultBGColor;
	}

	public final void setSearchResultBGColor( int searchResultBgColor )
	{
		this.searchResultBGColor = searchResultBgColor;
	}

	/**
	 * Reads a block-size int first and then pulls exactly that many bytes, so the whole block
	 * leaves the stream even when the format check below fails.
	 */
	public void read( DataInputStream dis ) throws EOFException, IOException
	{
		int size = dis.readInt();

		byte[] buffer = new byte[size];
		dis.readFully( buffer, 0, size );
		EndianReader er = new EndianReader( buffer, true );
		int nameLength = er.readInt();
		// The block is the name-length int (4 bytes), two bytes per name character, seven ints
		// (28), three booleans (3) and one int (4), which gives 39 + 2 * length. A 5-character
		// name makes a 49-byte block.
		if( size != ( ( nameLength << 1 ) + 39 ) )
			throw new IOException( "Wrong settings format" );

		// The byte count is twice the character count because each character takes two bytes, as
		// written by writeChars.
		defaultFontName = er.readUtf16( 2 * nameLength );
		defaultFontSize = er.readInt();
		defaultXMargin = er.readInt();
		defaultYMargin = er.readInt();
		defaultLineSpacing = er.readInt();
		defaultTextColor = er.readInt();
		defaultLinkColor = er.readInt();
		defaultBGColor = er.readInt();
		defaultJustified = er.readBoolean();
		linkUnderlined = er.readBoolean();
		fontAlwaysBold = er.readBoolean();
		searchResultBGColor = er.readInt();
	}

	/**
	 * Writes fields in the same order that read parses them, behind a leading size that excludes
	 * the size int itself.
	 */
	public void write( DataOutputStream dos ) throws IOException
	{
		if( defaultFontName != null )
		{
			dos.writeInt( 39 + ( ( defaultFontName.length() << 1 ) ) );
			dos.writeInt( defaultFontName.length() );
			dos.writeChars( defaultFontName );
		}
		else
		{
			// A null name is stored with a zero length and no character bytes, so the block is the
			// fixed 39 bytes.
			dos.writeInt( 39 );
			dos.writeInt( 0 );
		}

		dos.writeInt( defaultFontSize );
		dos.writeInt( defaultXMargin );
		dos.writeInt( defaultYMargin );
		dos.writeInt( defaultLineSpacing );
		dos.writeInt( defaultTextColor );
		dos.writeInt( defaultLinkColor );
		dos.writeInt( defaultBGColor );
		dos.writeBoolean( defaultJustified );
		dos.writeBoolean( linkUnderlined );
		dos.writeBoolean( fontAlwaysBold );
		dos.writeInt( searchResultBGColor );
	}

}
