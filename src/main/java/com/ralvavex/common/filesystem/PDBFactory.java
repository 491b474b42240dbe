/*
 * Declares the storage operations the PDB code relies on: listing books and feeds, opening readers
 * and writers by identifier, deleting, deriving identifiers from names, and reporting free space.
 */
package com.ralvavex.common.filesystem;

import java.util.Vector;

public interface PDBFactory
{
	// File system operations
	
	Vector listEBooks();
	
	String getBookSettings(String identifier);
	
	ReadPDB getReadPDB(String identifier);
	
	WritePDB getWritePDB(String identifier, byte[] header);
	
	boolean deletePDB(String identifier);

	Vector listFeeds();

	String createFeedIdentifier(String feedUrl);
	
	String createBookIdentifier(String bookFilename);
	
	String createFeedBookIdentifier(String feedEntryId);

	int getAvailableBytes();
}
