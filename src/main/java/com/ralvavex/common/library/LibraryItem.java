package com.ralvavex.common.library;

/**
 * This define the interface for a generic library item
 */
public interface LibraryItem
{
	/** Enumeration for a book */
	int BOOK = 0;

	/** Enumeration for a subscribtion */
	int SUBSCRIBTION = 1;

	/** Gets this node's identifier */
	String getIdentifier();

	/** Gets this node's title */
	String getTitle();

	/** Returns BOOK or SUBSCRIBTION */
	int getItemType();
}
