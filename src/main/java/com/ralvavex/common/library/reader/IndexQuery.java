package com.ralvavex.common.library.reader;

import com.ralvavex.common.library.reader.decode.BookHeader;
import com.ralvavex.common.library.reader.index.DecodeException;
import com.ralvavex.common.library.reader.index.HuffDecoder;
import com.ralvavex.common.library.reader.index.RecordIndexSearcher;

/**
 * Cursor over the entries of a book's index.
 */
public class IndexQuery {
    private final RecordIndexSearcher indexReader;
	private final HuffDecoder offsetResolver;
	private final BookHeader header;
	private final String bookKey;
	private final int[] docIndex = {1, 0};

	IndexQuery(String bookKey, BookHeader header, RecordIndexSearcher indexReader) {
		this.bookKey = bookKey;
		this.header = header;
		this.indexReader = indexReader;
		this.offsetResolver = new HuffDecoder(indexReader);
	}

	/**
	 * Position the cursor on the start position
	 * @return the first index position
	 */
	public IndexItem getFirstItem() {
        //Setup the start position
        docIndex[0] = 1;
        docIndex[1] = 0;
        try {
            if (!indexReader.searchExact(docIndex[0], docIndex[1])) {
                return null;
            } else {
                return createItem();
            }
        } catch (DecodeException e) {
            return null;
        }
	}

	/**
	 * @return <code>true</code> if there is an item after the cursor, else <code>false</code>
	 */
	public boolean hasNextItem() {
        return indexReader.searchForward(docIndex[0], docIndex[1]);
	}

	/**
	 * @return <code>true</code> if there is an item before the cursor, else <code>false</code>
	 */
	public boolean hasPreviousItem() {
        return indexReader.searchBackward(docIndex[0], docIndex[1]);
	}

	/**
	 * @return the next index item relative to the current cursor position
	 */
	public IndexItem getNextItem() {
        try {
            if (!indexReader.nextMatch(docIndex)) {
                return null;
            } else {
                return createItem();
            }
        } catch (DecodeException e) {
            return null;
        }
	}

	/**
	 * @return the previous index item relative to the current cursor position
	 */
	public IndexItem getPreviousItem() {
        try {
            if (!indexReader.previousMatch(docIndex)) {
                return null;
            } else {
                return createItem();
            }
        } catch (DecodeException e) {
            return null;
        }
	}

    /**
     * Moves the cursor to the given search string.
     * @param search the search string.
     * @return the item at the found position, or <code>null</code>.
     */
    public IndexItem searchItem(String search) {
        try {
            indexReader.searchText(search, docIndex, false, true);
            if (!indexReader.searchExact(docIndex[0], docIndex[1])) {
                return null;
            } else {
                return createItem();
            }
        } catch (DecodeException e) {
            return null;
        }
    }

    private IndexItem createItem() throws DecodeException {
        String title = indexReader.getString(docIndex[0], docIndex[1]);
        int position = offsetResolver.lookup(docIndex[0], docIndex[1]);
        return new IndexItem(bookKey, header.getFullTitle(),title, position, header.inputLanguage, header.outputLanguage, "");
    }

}
