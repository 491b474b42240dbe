/*
 * Abstract thread base that holds the reader callbacks for subclasses and leaves the work in
 * process to them.
 */
package com.ralvavex.common;

import com.ralvavex.common.library.reader.ReaderCallbacks;

public abstract class ReaderThread extends Thread
{
	protected final static String appName = "EbookReader";

	protected final ReaderCallbacks reader;

	protected ReaderThread(final ReaderCallbacks reader)
	{
		this.reader = reader;
	}
	
	public abstract void process();
}
