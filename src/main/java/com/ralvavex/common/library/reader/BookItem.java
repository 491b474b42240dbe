package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Dimension;
import com.ralvavex.common.drawing.Image;
import com.ralvavex.common.drawing.ImageFactory;
import com.ralvavex.common.drawing.ImageTools;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.LibraryItem;
import com.ralvavex.common.library.reader.decode.BookHeader;

/**
 * Represent an entry in the Library
 * 
 */
public class BookItem implements LibraryItem
{
	// Refuses cover bitmaps less than 90 pixels on the sum of their sides.
	private static final int MIN_COVER_SIZE = 90;
	

	/* values of documents' types*/
	/** Corresponds to a corrupted document, possibly with an unknown format */
	public static final int BOOKTYPE_ERROR = -1;  /* 0xFFFFFFFF */ 
	private static final int NO_FLAGS = 0;
	private static final int FLAG_ONE = 1;
	/** Default type for a book */
	public static final int BOOKTYPE_BOOK = FLAG_ONE << 1;
	public static final int BOOKTYPE_PALMDOC = BOOKTYPE_BOOK | FLAG_ONE;
	/** Audio book */
	public static final int BOOKTYPE_AUDIO = BOOKTYPE_PALMDOC + 1;
	
	/**
	 * News types start at 2 << 7 = 0x100. isEnews excludes both 0x100 and 0x1FF, so only 0x101 to
	 * 0x1FE count.
	 */
	private static final int ENEWS_TYPE_START = BOOKTYPE_BOOK << 7;
	private static final int ENEWS_TYPE_BASE = ENEWS_TYPE_START | 0x01;
	private static final int ENEWS_TYPE_END= 0x01FF;
	
	/**
	 * Document types start at 0x200, and isEdoc accepts 0x201 to 0x2FE. XLS is 0x201 | 2 = 0x203,
	 * which is the start plus three.
	 */
	private static final int EDOC_TYPE_START = ENEWS_TYPE_END + 1;
	public static final int BOOKTYPE_PICS = EDOC_TYPE_START + 1;
	public static final int BOOKTYPE_WORD = EDOC_TYPE_START + 2;
	public static final int BOOKTYPE_XLS = BOOKTYPE_PICS | (FLAG_ONE << 1);
	public static final int BOOKTYPE_PPT = EDOC_TYPE_START + 4;
	public static final int BOOKTYPE_TEXT = EDOC_TYPE_START + 5;
	public static final int BOOKTYPE_HTML = EDOC_TYPE_START + 6;
	private static final int EDOC_TYPE_END = 0x02FF;
	private static final int EDOC_TYPE_LIMIT = 0x02FF;
	
	private final PDBFactory factory;
	private final String identifier;
	private final String pdbName;
	private final int lastModified;
	private final String title;
	private final int type;
	private final int textLength;
	private final int coverRecordIndex;
	private final int size;
	private final int bookDate;
	private final short dictionaryCode;
	private int lastReadPageNumber;
	private int lastReadPosition;
	
	
	/**
	 * Placeholder for a file that cannot be read. The title "ERROR" keeps sorting by title
	 * working. The null factory makes cover art and reading-state loading return early, so the
	 * last-read values stay -1.
	 */
	BookItem( String identifier )
	{
		this.identifier = identifier;
		factory = null;
		pdbName = null;
		lastModified = 0;
		title = "ERROR";
		type = BOOKTYPE_ERROR;
		textLength = 0;
		size = 0;
		coverRecordIndex = 0;
		bookDate = 0;
		dictionaryCode = -1;
		lastReadPageNumber = -1;
		lastReadPosition = -1;
	}

	public int getItemType()
	{
		return BOOK;
	}
	
	
	/**
	 * The PDB is closed in every case, including when reading the header throws. Only values
	 * copied from the header are kept.
	 */
	public BookItem( String identifier, PDBFactory factory ) throws InvalidBookException
	{
		ReadPDB pdb = null;
		try
		{
			pdb = factory.getReadPDB( identifier );
			// A missing or unreadable file gives no PDB.
			if( pdb == null ) throw new InvalidBookException( InvalidBookException.CORRUPTED );
			BookHeader header = new BookHeader( pdb.getHeader(), pdb.getRecord(0) );
			this.identifier = identifier;
			this.factory = factory;
			pdbName = header.getTitle();
			lastModified = header.getModificationDate();
			title = header.getFullTitle();
			type = header.getBookType();
			textLength = header.getRecordCount();
			size = pdb.fileSize();
			bookDate = header.getCreationDate();
			coverRecordIndex = header.firstImageRecord;
			dictionaryCode = header.dictionaryCode;
			lastReadPageNumber = -1;
			lastReadPosition = -1;
		}
		finally
		{
			if( pdb != null ) pdb.close();
		}
	}
	
	public boolean isEbook()
	{
		if( (type > 0) && (type < BOOKTYPE_AUDIO) )
		{
			return true;
		}
		return false;
	}

	public boolean isEnews()
	{
		if( (type > ENEWS_TYPE_START) && (type < ENEWS_TYPE_END) )
		{
			return true;
		}
		return false;
	}
	
	public boolean isEdoc()
	{
		if( (type > EDOC_TYPE_START) && (type < EDOC_TYPE_END) )
		{
			return true;
		}
		return false;
	}
	
	public boolean isDictionary()
	{
		// The error placeholder sets -1, so both -1 and 0 mean the book is not a dictionary.
		return (dictionaryCode != -1 && dictionaryCode != 0);
	}
	
	short getDictionaryCode()
	{
		return dictionaryCode;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getAuthors()
	{
		return "";
	}
	
	public String getContributors()
	{
		return "";
	}
	
	public String getPublisher()
	{
		return "";
	}
	
	public String getImprint()
	{
		return "";
	}
	
	public String getISBN()
	{
		return "";
	}
	
	public String getSubject()
	{
		return "";
	}
	
	public String getSubjectCode()
	{
		return "";
	}
	
	public String getPublishingDate()
	{
		return "";
	}
	
	/**
	 * @return The text length of the book.
	 */
	public int getTextBookLength()
	{
		return textLength;
	}
	
	/**
	 * Based on the length, returns the estimated reading time.
	 * @return The estimated time to read the book.
	 */
	public int getReadingTime()
	{	
		return getReadingTime( textLength );
	}
	
	
	public int getReadingTime( int wordCount )
	{
		// + binds tighter than >>, so this adds w/2048 and w/4096, each rounded half up. For
		// example, 10000 gives 5 + 2 = 7.
		int readingTime = ( (wordCount >> 10) + 1 >> 1 ) + ( (wordCount >> 11) + 1 >> 1 );
		// Any positive count yields at least 1, so a short text never shows zero. A count of 0
		// stays 0.
		if( (readingTime <= 0) & (wordCount > 0) ) readingTime = 1;
		return readingTime;
	}

    
	
    /**
     * Return the book size. It represents the main PDB file size when
     * the instance is created.
     */

    public int getSize()
    {
		return size;
	}
    
    public int getBookDate()
    {
		return bookDate;
	}
	
	
	/**
	 * Returns the cover art associated with the book.
	 * 
	 * @param imageFactory the factory used to create the cover art.
	 * @param maximumSize the dimension passed to the factory for the cover image.
	 * @return The cover image, or <code>null</code> when there is none or it is too small.
	 * 
	 */
	public Image getCoverArt( ImageFactory imageFactory, Dimension maximumSize )
	{
		if( factory == null ) return null;
		
		ReadPDB pdb = factory.getReadPDB( identifier );
		if( pdb == null ) return null;
		
		byte[] buffer = null;
		Image cover = null;
		int coverIndex = coverRecordIndex;
		// Record 0 holds the header, so a cover index of 0, or one at or beyond the record count,
		// means there is no cover.
		if( coverIndex < pdb.getRecordCount() && coverIndex > 0 )
		{
			buffer = pdb.getRecord( coverIndex );
		}
		if( buffer == null )
		{
			pdb.close();
			return null;
		}
		Dimension media = new Dimension();
		ImageTools.getImageInfo( buffer, media );
		// The size is read from the bitmap before decoding. A 40 by 40 image sums to 80 and is
		// refused.
		if( media.height + media.width >= MIN_COVER_SIZE )
		{
			cover = imageFactory.getImage( buffer, maximumSize );
		}
		if( pdb != null ) pdb.close();
		
		return cover;
	}
	


	// Reads the last reading position and page number from the annotation store.
	void loadReadingState()
	{
		// Items built without a factory never load, so both values stay -1.
		if( factory == null ) return;
		AnnotationStore store = new AnnotationStore( factory, identifier, pdbName, lastModified );
		lastReadPosition = store.getSequence();
		lastReadPageNumber = store.getCount();
	}
	
	
	/**
	 * Returns the last read page number of the book.
	 * 
	 * @return The page number on which the book was read.
	 * 
	 */
	public int getLastReadPageNumber()
	{
		// -1 means not loaded yet. One load fills both the page and the position. A negative
		// stored value triggers another load on the next call.
		if( lastReadPageNumber < 0 )
		{
			loadReadingState();
		}
		return lastReadPageNumber;
	}

	
	/**
	 * Returns the last read position of the book.
	 * 
	 * @return The position of the book in which the book was read
	 * @see #getTextBookLength()
	 * 
	 */
	public int getLastReadPosition()
	{
		if( lastReadPosition < 0 )
		{
			loadReadingState();
		}
		return lastReadPosition;
	}

	
}
