/*
 * Receives records in order after its header; close finishes writing.
 */
package com.ralvavex.common.filesystem;

public interface WritePDB
{
	boolean addRecord(byte[] data);
	
	void close();
}
