package com.ralvavex.common.net;

/**
 * Interface that the callee should support if the code wants to make a
 * download and show event to the user.
 */
public interface DownloadEventListener {
    // Basic download events
	void begin(int expectedFileSize);

	/**
	 * Reports the current download progress.
	 */
	boolean progress(int currentProgres);

	/**
	 * Counterpart of begin, signalling that the download has finished.
	 */
	void end();

	// This is called if there is an error.
	void error(String msg);

	// This is called if there is an warning.
	void warn(String msg);

}
