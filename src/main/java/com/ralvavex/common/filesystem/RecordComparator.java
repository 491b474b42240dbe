package com.ralvavex.common.filesystem;

/**
 * addRecord only tests whether the result is 1 or more.
 */
public interface RecordComparator
{
	/**
	 * @param i0 
	 * @param i1
	 * @return -1 if i0 < i1, 0 if i0 = i1, and 1 if i0 > i1
	 */
	int compare(byte[] i0, byte[] i1);
}
