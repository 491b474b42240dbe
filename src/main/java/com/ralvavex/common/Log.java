/*
 * Static console logger that prefixes each message by level and, after keepLogsInMemory is called,
 * also keeps the unprefixed messages in a size-bounded in-memory buffer. getLogs and clearLogs
 * read or reset that buffer, so they expect keepLogsInMemory to have run first. Calling diseable
 * turns off both console output and buffering for the rest of the run.
 */
package com.ralvavex.common;

public class Log
{
	public static int TODO = 0;
	public static int DEBUG = 1;
	public static int WARNING = 3;
	public static int ERROR = 5;

	private static boolean loggingEnabled = true;
	/**
	 * Stays null until keepLogsInMemory is called; while it is null, write only prints to the
	 * console.
	 */
	private static StringBuffer logBuffer = null;
	private static int maxLogSize = 32000;

	public static void keepLogsInMemory()
	{
		logBuffer = new StringBuffer();
	}

	public static boolean enabled()
	{
		return loggingEnabled;
	}

	public static void diseable()
	{
		loggingEnabled = false;
	}

	/**
	 * Hands back everything buffered so far and starts a new empty buffer, so each message is
	 * returned at most once.
	 */
	public static String getLogs()
	{
		String logs = logBuffer.toString();
		logBuffer = new StringBuffer();
		return logs;
	}

	public static void clearLogs()
	{
		logBuffer = new StringBuffer();
	}

	public static void log( int level, String message )
	{
		write(level, message );
	}

	public static void log( int level, String message, Throwable e )
	{
		write( level, "Exception occurred: "+message+
			            "\nException class:    "+e.getClass().getName()+
			            "\nException message:  "+e.getMessage()+
			            "\nException stack trace:" );
		// The stack trace goes to standard error on its own and never reaches the in-memory
		// buffer.
		e.printStackTrace();
	}

	public static void log( int level, boolean condition, String message )
	{
		if ( condition )
		{
			write(level, message);
		}
	}

	public static void log( int level, byte[] bytes )
	{
		// Checked here as well so the byte string is not built when logging is off.
		if ( !loggingEnabled )
		{
			return;
		}
		StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++ )
		{
			// Bytes come out as signed decimal values, each followed by a space; for example {1,
			// -2} gives "1 -2 ".
			buffer.append(bytes[i] + " ");
		}
		write(level, buffer.toString() );
	}

	private static void write( int level, String message )
	{
		if ( loggingEnabled )
		{
			// Levels without a constant, such as 2 or 4, fall through to the "UNKNOW" prefix.
			if ( level == TODO)
				System.out.println( "TODO->" + message );
				else if ( level == DEBUG)
					System.out.println( "DEBUG>" + message );
				else if ( level == ERROR)
					System.out.println( "ERROR>" + message );
				else if ( level == WARNING)
					System.out.println( "WARN->" + message );
				else 
					System.out.println( "UNKNOW" + message );

			// Keep a bounded copy of the messages when in-memory logging is on.
			if ( logBuffer != null )
			{
				// Past 32000 characters the oldest 16000 are dropped before appending, so the
				// buffer can run over the limit by one message; for example a length of 32010
				// drops to 16010.
				if ( logBuffer.length() > maxLogSize )
				{
					logBuffer.delete(0, maxLogSize/2);
				}
				logBuffer.append(message+"\n");
			}
		}
	}
}
