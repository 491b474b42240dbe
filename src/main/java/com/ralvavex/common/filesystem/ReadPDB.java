/*
 * Reads a stored PDB: header bytes, records by index, then close.
 */
package com.ralvavex.common.filesystem;

public interface ReadPDB
{
	byte[] getHeader();
	
	byte[] getRecord(int index);
	
	int fileSize();

	int getRecordCount();

	int getLastModificationDate();

	void close();
}
