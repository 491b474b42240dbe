/*
 * Receives notice when a book is opened or has been closed.
 */
package com.ralvavex.common.library.reader;

public interface BookLoadListener {
	void openBook(BookItem item) throws Exception;
	void onBookClosed();
}
