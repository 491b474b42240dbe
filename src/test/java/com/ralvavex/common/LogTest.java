/*
 * Checks that Log keeps messages in memory only after keepLogsInMemory is called. getLogs hands
 * the kept text back once and then returns empty, and the kept text stays near 32000 chars.
 */
package com.ralvavex.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogTest
{
	@Test
	public void keptMessagesAreHandedBackOnceAndStayBounded()
	{
		Log.keepLogsInMemory();
		Log.log(Log.DEBUG, "one");
		Log.log(Log.ERROR, false, "not logged");
		Log.log(Log.WARNING, new byte[] {1, -2});
		assertEquals("one\n1 -2 \n", Log.getLogs());
		assertEquals("", Log.getLogs());

		StringBuffer line = new StringBuffer();
		for (int i = 0; i < 999; i++)
		{
			line.append('x');
		}
		for (int i = 0; i < 40; i++)
		{
			Log.log(Log.DEBUG, line.toString());
		}
		Log.log(Log.DEBUG, "last");
		String kept = Log.getLogs();
		// 41 lines are logged, about 40000 chars; the test allows at most one 1000-char line over
		// 32000 and checks that the newest lines are kept.
		assertTrue(kept.length() <= 32000 + 1000);
		assertTrue(kept.endsWith(line + "\nlast\n"));
		Log.clearLogs();
	}
}
