package com.ralvavex.common.library.reader;

import com.ralvavex.common.drawing.Font;
import com.ralvavex.common.drawing.FontFactory;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.LibrarySettings;
import com.ralvavex.common.library.reader.decode.BookHeader;
import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.library.reader.index.DecodeException;
import com.ralvavex.common.library.reader.index.HuffDecoder;
import com.ralvavex.common.library.reader.index.RecordIndexSearcher;
import com.ralvavex.common.parser.ParserState;
import com.ralvavex.common.parser.RunParser;
import com.ralvavex.common.parser.SearchThread;
import com.ralvavex.common.parser.StreamParser;

import java.util.Vector;

/**
 * <code>BookManager</code> class provides general information for managing books.
 * 
 * <code>BookManager</code> provides a variety of functions: 
 * <ul><li>Lists the books (a list of <code>BookItem</code> objects)
 * available in the Library</li>
 * <li>Deletes books from the Library</li>
 * <li>Searches inside books and looks up words in dictionaries.</li></ul></p>
 * 
 * @see BookItem
 * 
 */
public class BookManager
{

	private PDBFactory pdbFactory;
	private BookItem[] dictionaries;
	public final BookIndexing bookIndexing;

	/**
	 * @param pdbFactory
	 *            the factory giving access to the book files
	 */
	public BookManager( PDBFactory pdbFactory )
	{
		this.pdbFactory = pdbFactory;
		bookIndexing = new BookIndexing();

	}

	/**
	 * Returns the list of books from the Library.
	 * <p>
	 * The list is organized alphabetically, using book
	 * titles as keys. For each element, the list provides a {@link BookItem}
	 * object. Returns <code>null</code> if the factory lists no books.
	 * </p>
	 * 
	 * @return the list of books in the Library or <code>null</code>.
	 */
	public BookItem[] list()
	{

		Vector v = pdbFactory.listEBooks();
		Vector dicVector = new Vector();
		// When the factory lists nothing, dictionaries keeps its previous value (null on first
		// use) and null is returned.
		if( v != null )
		{
			int n = v.size();
			// The dictionary list is rebuilt on every call from the books that opened and report a
			// dictionary code.
			BookItem[] books = new BookItem[n];
			for( int i = 0; i < n; i++ )
			{
				try
				{
					BookItem book = new BookItem( (String)v.elementAt( i ), pdbFactory );
					books[i] = book;
					if( book.isDictionary() )
					{
						dicVector.addElement( book );
					}
				}
				catch( Exception e )
				{
					// A file whose header cannot be read still gets an entry, so the array holds
					// one item per listed identifier.
					books[i] = new BookItem( (String)v.elementAt( i ) );
				}
			}
			int dn = dicVector.size();
			dictionaries = new BookItem[dn];
			for( int i = 0; i < dn; i++ )
			{
				dictionaries[i] = (BookItem)dicVector.elementAt( i );
			}
			// Sorts the books by title, ignoring case, with a selection sort
			for( int i = 0; i < n - 1; i++ )
			{
				// Each pass finds the smallest title after i. It swaps that title in only if it
				// sorts strictly before books[i].
				String tempMin = books[i].getTitle().toLowerCase();
				String minElement = books[i + 1].getTitle().toLowerCase();
				int minIndex = i + 1;
				for( int j = i + 2; j < n; j++ )
				{
					if( minElement.compareTo( books[j].getTitle().toLowerCase() ) > 0 )
					{
						minElement = books[j].getTitle().toLowerCase();
						minIndex = j;
					}
				}
				if( tempMin.compareTo( minElement ) > 0 )
				{
					BookItem temp = books[i];
					books[i] = books[minIndex];
					books[minIndex] = temp;
				}
			}
			return books;
		}
		return null;
	}

	/**
	 * Lists the books when no dictionary list exists yet. If the factory returns nothing, the list
	 * stays null.
	 */
	private BookItem[] getDictionaries()
	{
		if( dictionaries == null )
		{
			list();
		}
		return dictionaries;
	}

	/**
	 * Starts an asynchronous search for a word in a book. Progress and results
	 * are reported to the given <code>SearchEvents</code> object.
	 * 
	 * @param eventQueue
	 *            the object which gets the results of the search.
	 * @param clue
	 *            the word to search on.
	 * @param flags
	 *            the search flags.
	 * @param index
	 *            the position where the search starts.
	 * @param maxHits
	 *            the count passed to the search task; a negative value means no limit.
	 * @param document
	 *            the document to run the search on.
	 * @param security
	 *            the security used to open the document.
	 * @param fontFactory
	 *            the factory used to get the default font.
	 * @param xbound
	 *            the width of the text area.
	 * @param ybound
	 *            the height of the text area.
	 * 
	 * @throws InvalidBookException
	 *             if the document cannot be read.
	 * 
	 */

	public void asyncSearch( SearchEvents eventQueue, String clue, int flags, int index,
			int maxHits, BookItem document, Security security, FontFactory fontFactory, int xbound,
			int ybound ) throws InvalidBookException
	{
		if( clue != null && clue.length() > 0 )
		{
			int matchFlags = 1 | ( flags & 0x10 ) | ( flags & 8 );

			BookReader bookBuffer = openSearchDocument( eventQueue, document, fontFactory, security,
					xbound, ybound );
			// openSearchDocument has already closed the queue when it returns null.
			if( bookBuffer == null ) return;
			// Searching never begins before the start position read from the book. A smaller
			// requested index is raised to that position.
			int startIndex = findFirstMatchPosition( bookBuffer );
			if( index < startIndex )
			{
				index = startIndex;
			}
			SearchTask searchTask = new SearchTask( bookBuffer );
			int occurrences = maxHits;
			// A negative count means no limit and is passed to the task as Integer.MAX_VALUE.
			if( maxHits < 0 )

			{
				occurrences = Integer.MAX_VALUE;
			}

			searchTask.startTextSearch( eventQueue, clue, matchFlags, true, occurrences, index,
					bookBuffer.header.getRecordCount() - 1 );
		}
		else
		{
			// An empty or null clue closes the queue with true, without opening the book.
			eventQueue.close( true );
			return;
		}
	}

	/**
	 * Rejects empty bounds or a missing font factory before opening the book. Unset font settings
	 * fall back to the factory defaults. A zero-height font also closes the queue with false.
	 * Otherwise the queue covers records 0 to count - 1.
	 */
	private BookReader openSearchDocument( SearchEvents eventQueue, BookItem document,
			FontFactory fontFactory, Security security, int xbound, int ybound )
			throws InvalidBookException
	{
		if( xbound <= 0 || ybound <= 0 || fontFactory == null )
		{
			eventQueue.close( false );
			return null;
		}
		BookReader bookBuffer = new BookReader( document, pdbFactory, security );
		BookViewSettings viewSettings = LibrarySettings.getInstance().getBookViewSettings();
		if( viewSettings == null )
		{
			viewSettings = new BookViewSettings();
		}
		if( viewSettings.getDefaultFontName() == null )
		{
			viewSettings.setDefaultFontName( fontFactory.getDefaultFamilyName() );
		}
		if( viewSettings.getDefaultFontSize() <= 0 )
		{
			viewSettings.setDefaultFontSize( fontFactory.getDefaultFontSize() );
		}
		Font defaultFont = fontFactory.getFont( viewSettings.getDefaultFontName(), viewSettings
				.getDefaultFontSize(), viewSettings.isFontAlwaysBold(), false, false );
		if( defaultFont.getHeight() <= 0 )
		{
			bookBuffer.close();
			eventQueue.close( false );
			return null;
		}

		bookBuffer.setDensity( xbound, ybound, defaultFont.getHeight() );
		eventQueue.init( 0, bookBuffer.header.getRecordCount() - 1 );
		return bookBuffer;

	}

	private int findFirstMatchPosition( BookReader bookBuffer ) throws InvalidBookException
	{

		int startIndex = 0;
		ParserState pullParser; // A pull parser over the book

		// Locked books are read with RunParser and unlocked ones with StreamParser.
		if( !bookBuffer.isUnlocked() )
		{
			pullParser = new RunParser( bookBuffer );
		}
		else
		{
			pullParser = new StreamParser( bookBuffer );
		}
		// At most 100 counted tokens are read. Tags 64 and 67 never count. After a tag 65 that is
		// not open, nothing counts until a tag 65 that is open.
		int limit = 100;
		int loopTagInZone = 0;
		// Starts from getEnd and falls back to getStart. A seek of 0 ends the loop.
		int seek = pullParser.getEnd();
		if( seek == 0 )
		{
			seek = pullParser.getStart();
		}
		boolean readFirstMatch = false;
		// Reads tokens until tag 2 gives the start position, the parser ends
		// or the limit of counted tokens is used up
		while( !readFirstMatch && seek != 0 && limit > 0 )
		{
			switch( seek )
			{
				case 1:
					if( loopTagInZone == 0 )
					{
						--limit;
					}
					break;

				case 2:
					boolean[] isopen = new boolean[1];
					isopen[0] = false;
					boolean[] isSimpleTag = new boolean[1];
					isSimpleTag[0] = false;
					int tag = pullParser.readToken( isopen, isSimpleTag );
					switch( tag )
					{
						case 2:
							readFirstMatch = true;
							// The parser depth at tag 2 becomes the start index.
							startIndex = pullParser.getDepth();
							break;

						case 64:
						case 67:
							break;

						case 65:
							loopTagInZone = !isopen[0] ? 1 : 0;
							break;

						default:
							if( loopTagInZone == 0 )

							{
								--limit;
							}
							break;
					} // end Switch( tag )
					break;
				default:
					break;

			} // end switch( seek ), (many seek values are ignored here)
			seek = pullParser.getStart();

		}

		// Running out of tokens or of the count budget without reaching tag 2 is reported as a bad
		// format.
		if( !readFirstMatch )
		{
			bookBuffer.close();
			throw new InvalidBookException( InvalidBookException.BAD_FORMAT );
		}
		return startIndex;

	}

	/**
	 * Performs a lookup in the book collection to find the words translated by the given word.
	 * 
	 * @param clue
	 *            the word to look up.
	 * @param languagePair
	 *            the language/meaning pair to search for.
	 * @return array of result IndexItem objects, or <code>null</code> if clue is <code>null</code>.
	 * @throws NoDictionaryException
	 *             if no dictionaries are available.
	 */
	public IndexItem[] lookup( String clue, int languagePair ) throws NoDictionaryException
	{
		Vector vResult = new Vector();
		// A null clue returns null before any dictionary is checked, so it never raises
		// NoDictionaryException.
		if( clue == null ) return null;
		getDictionaries();
		if( dictionaries != null && dictionaries.length > 0 )
		{

			for( int i = 0; i < dictionaries.length; i++ )
			{
				// The low byte of languagePair must equal bits 8-15 of the dictionary code. Code
				// 0x0709 matches any pair whose low byte is 0x07.
				if( (languagePair & 0xFF) == ( (dictionaries[i].getDictionaryCode() >>> 8) & 0xff ) )
				{
					searchDictionary( clue, i, vResult );
				}
			}

			// When dictionaries exist but none match, an empty array is returned instead of an
			// exception.
			IndexItem[] result = new IndexItem[vResult.size()];
			for( int i = 0; i < vResult.size(); i++ )
			{
				result[i] = (IndexItem)vResult.elementAt( i );
			}
			return result;
		}
		throw new NoDictionaryException( "No dictionary available" );
	}

	/**
	 * @param word
	 *            the clue to search for.
	 * @param dic
	 *            index of the dictionary used.
	 * @param results
	 *            vector of result IndexItem objects.
	 * @return true if a result is found, false otherwise.
	 */
	private boolean searchDictionary( String word, int dic, Vector results )
	{
		boolean isFound = false;
		Vector matches = new Vector();
		try
		{
			String dicIdentifier = dictionaries[dic].getIdentifier();
			ReadPDB pdb = pdbFactory.getReadPDB( dicIdentifier );
			// reads the header every time
			BookHeader header = new BookHeader( pdb.getHeader(), pdb.getRecord( 0 ) );
			// A negative value means the dictionary has no index to search.
			if( header.mainIndexRecord < 0 )
			{
				return false;
			}
			RecordIndexSearcher searcher = new RecordIndexSearcher( pdb, header.mainIndexRecord );
			searcher.openSubReader( header.inflectionIndexRecord );
			HuffDecoder decoder = new HuffDecoder( searcher );

			searcher.collectMatches( word, matches, true );
			if( matches.size() > 0 )
			{
				isFound = true;
			}

			for( int i = 0; i < matches.size(); i++ )
			{
				int[] match = (int[])matches.elementAt( i );
				String title = searcher.getString( match[0], match[1] );
				int position = decoder.lookup( match[0], match[1] );
				results.addElement( new IndexItem( dicIdentifier, header.getFullTitle(), title,
						position, header.inputLanguage, header.outputLanguage, "short entry of " + title
								+ ": not implemented in the alpha version" ) );
			}

		}
		catch( DecodeException e )
		{
			// Decoding errors report false, but results already added for this dictionary stay in
			// the vector.
			isFound = false;
		}
		catch( InvalidBookException e )
		{
			isFound = false;
		}
		return isFound;

	}

	/**
	 * Deletes the book and its settings from the Library.
	 * 
	 * @param book
	 *            to delete
	 * @return boolean telling whether the deletion was successful or not.
	 * 
	 */
	public boolean delete( BookItem book )
	{
		String identifier = book.getIdentifier();
		// The settings file is deleted first and its result is ignored. The return value reflects
		// only the book file.
		pdbFactory.deletePDB( pdbFactory.getBookSettings( identifier ) );
		// The next lookup lists the dictionaries again, so a deleted one is not opened.
		dictionaries = null;
		return pdbFactory.deletePDB( identifier );
	}

	public class BookIndexing
	{
		/**
		 * Private, so only the enclosing manager creates its single instance.
		 */
		private BookIndexing()
		{
		}

		/**
		 * The one book kept open between getWord calls. It is replaced when another identifier is
		 * asked for and released by closeCurrentOpenedBook.
		 */
		private BookReader currentDocument = null;

		/**
		 * Starts an asynchronous pass over the book that reports data for indexing
		 * to the given <code>SearchEvents</code> object.
		 * 
		 */

		public void asyncGetDataForIndexing( int flags, SearchEvents eventQueue, int index,
				int skipCount, BookItem document, Security security, FontFactory fontFactory,
				int xbound, int ybound ) throws InvalidBookException
		{
			// Uses the same opening and start-position rules as asyncSearch, with no clue check.
			BookReader bookBuffer = openSearchDocument( eventQueue, document, fontFactory, security,
					xbound, ybound );
			if( bookBuffer == null ) return;
			int startIndex = findFirstMatchPosition( bookBuffer );
			if( index < startIndex )
			{
				index = startIndex;
			}
			SearchTask searchThread = new SearchTask( bookBuffer );
			int occurrences = skipCount;
			if( skipCount < 0 )
			{
				occurrences = Integer.MAX_VALUE;
			}
			searchThread.startIndexSearch( eventQueue, flags, true, occurrences, index,
					bookBuffer.header.getRecordCount() - 1 );

		}

		public String getWord( int bufferSize, Security security, BookItem document, int index,
				int charIndex ) throws InvalidBookException
		{
			if( index < 0 ) return "";
			if( currentDocument == null
					|| !document.getIdentifier().equals( currentDocument.getIdentifier() ) )
			{
				closeCurrentOpenedBook();
				currentDocument = new BookReader( document, pdbFactory, security );
			}

			// An index equal to the record count still passes this check.
			if( index > currentDocument.header.getRecordCount() ) return "";
			SearchThread searchThread = new SearchThread( currentDocument, null );

			return searchThread.readTextChecked( bufferSize, index, charIndex );
		}

		public void closeCurrentOpenedBook()
		{
			// Does nothing when no book is open.
			if( currentDocument != null )
			{
				currentDocument.close();
			}
			currentDocument = null;
		}

	}

}
