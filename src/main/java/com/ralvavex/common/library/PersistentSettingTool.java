/*
 * Holds string settings by name and stores them as consecutive writeUTF name/value pairs with no
 * count prefix. load and save go through the LibrarySettings singleton, which keeps this table as
 * its third record beside view and feed settings.
 */
package com.ralvavex.common.library;

import com.ralvavex.common.filesystem.PDBFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PersistentSettingTool
{
	/** The values hashtable */
	private Hashtable values;

	public PersistentSettingTool()
	{
		values = new Hashtable();
	}

	/** Sets a value */
	public void set(String name, String value)
	{
		// Hashtable rejects null keys and values, so a null name or value throws
		// NullPointerException here.
		values.put(name, value);
	}

	/** Gets a value */
	public String get(String name, String defaultValue)
	{
		String value = (String)values.get(name);

		if (value != null)
		{
			return value;
		} else
		{
			return defaultValue;
		}
	}

	/** Loads parameters */
	public boolean load(PDBFactory pdbFactory, String name)
	{
		// Hands this tool to the singleton, so later saves write this table.
		return LibrarySettings.getInstance().loadSettings(pdbFactory, name, this);
	}

	/** Saves parameters */
	public void save() throws IOException
	{
		LibrarySettings.getInstance().saveSettings();
	}

	/** Loads settings from a stream */
	public void read(DataInputStream bais) throws IOException
	{
		// Clearing first means a read that fails partway leaves only the pairs read so far.
		values.clear();

		try
		{
			// The loop stops only at end of stream; a trailing name with no value is dropped
			// because readUTF throws before the put, and other IOExceptions propagate.
			while (true)
			{
				String name = bais.readUTF();
				String value = bais.readUTF();

				values.put(name, value);
			}
		} catch (EOFException e)
		{
			// End of file, just stop reading
		}
	}

	/** Writes settings to a stream */
	public void write(DataOutputStream dos) throws IOException
	{
		// Pairs are written in Hashtable key order, which read does not depend on.
		Enumeration enumeration = values.keys();

		while (enumeration.hasMoreElements())
		{
			String name = (String)enumeration.nextElement();
			String value = (String)values.get(name);

			dos.writeUTF(name);
			dos.writeUTF(value);
		}

		dos.flush();
	}
}
