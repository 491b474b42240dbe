/*
 * Keeps one shared set of three settings objects and stores them as records 0, 1 and 2 of a single
 * PDB file: view settings, feed settings, then the caller's PersistentSettingTool. loadSettings
 * must run before saveSettings or the getters, because it creates the objects and opens the file
 * that saveSettings writes back to. PersistentSettingTool reaches this class through getInstance.
 */
package com.ralvavex.common.library;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PDBFile;
import com.ralvavex.common.library.reader.BookViewSettings;
import com.ralvavex.common.library.rss.FeedSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the library settings
 */
public class LibrarySettings
{
	/** The FeedSettings object */
	private FeedSettings feedSettings;

	/** The BookViewSettings object */
	private BookViewSettings bookViewSettings;

	/** The PersistentSettingTool object */
	private PersistentSettingTool persistentSettings;

	/** The settings pdb file */
	private PDBFile settingsRecord;

	/** The settings instance */
	private static LibrarySettings instance = null;

	/** Gets the settings instance  */
	public static LibrarySettings getInstance()
	{
		// Created on first call; the constructor is also public, so callers can build separate
		// instances that this method never returns.
		if (instance == null)
		{
			instance = new LibrarySettings();
		}

		return instance;
	}

	/** Constructor */
	public LibrarySettings()
	{
		// Every field stays null until loadSettings runs, so the getters return null and
		// saveSettings throws a NullPointerException before then.
		bookViewSettings = null;
		feedSettings = null;
		persistentSettings = null;
		settingsRecord = null;
	}

	/** Loads settings from the "PARAMETER_PAR" PDB */
	public boolean loadSettings(PDBFactory pdbFactory, String name, PersistentSettingTool pst)
	{
		boolean correctlyLoaded = true;

		// Create objects
		bookViewSettings = new BookViewSettings();
		feedSettings = new FeedSettings();
		// Only the reference is kept, so saveSettings writes whatever this tool holds at save
		// time.
		persistentSettings = pst;

		// Open settings file
		settingsRecord = new PDBFile(pdbFactory, name, "PARAMETER_PAR", "MPAR", null);

		// Load records
		if (settingsRecord.getRecordCount() > 2)
		{
			// Read BookViewSettings
			try
			{
				// Reached only when the file has at least three records; each record is read in
				// its own try block, so a bad record 0 still lets records 1 and 2 load, and the
				// failed object keeps whatever it held when its read threw.
				DataInputStream bais = new DataInputStream(new ByteArrayInputStream(settingsRecord.getRecord(0)));
				bookViewSettings.read(bais);
			}
			catch (Exception ex)
			{
				logError(ex);
				correctlyLoaded = false;
			}

			// Read FeedSettings
			try
			{
				DataInputStream bais = new DataInputStream(new ByteArrayInputStream(settingsRecord.getRecord(1)));
				feedSettings.read(bais);
			}
			catch (Exception ex)
			{
				logError(ex);
				correctlyLoaded = false;
			}

			// Read PersistentSettings
			try
			{
				DataInputStream bais = new DataInputStream(new ByteArrayInputStream(settingsRecord.getRecord(2)));
				persistentSettings.read(bais);
			}
			catch (Exception ex)
			{
				logError(ex);
				correctlyLoaded = false;
			}
		}
		else
		{
			// With fewer than three records nothing is read; the fresh objects keep their
			// constructor defaults, false is returned, and saveSettings can still write them out.
			logError(null);
			correctlyLoaded = false;
		}

		// True only when all three records were read without an exception.
		return correctlyLoaded;
	}

	/** Returns the BookViewSettings object */
	public BookViewSettings getBookViewSettings()
	{
		return bookViewSettings;
	}

	/** Returns the FeedSettings object */
	public FeedSettings getFeedSettings()
	{
		return feedSettings;
	}

	/** Saves settings */
	public void saveSettings() throws IOException
	{
		ByteArrayOutputStream baos;

		// Save BookViewSettings
		baos = new ByteArrayOutputStream();
		bookViewSettings.write(new DataOutputStream(baos));

		// Each slot is overwritten if it exists and appended otherwise; on an empty file the three
		// addRecord calls rely on each append taking the next index, giving records 0, 1 and 2 in
		// order.
		if (settingsRecord.getRecordCount() > 0)
		{
			settingsRecord.setRecord(baos.toByteArray(), 0);
		} else
		{
			settingsRecord.addRecord(baos.toByteArray());
		}

		// Save FeedSettings
		baos = new ByteArrayOutputStream();
		feedSettings.write(new DataOutputStream(baos));

		if (settingsRecord.getRecordCount() > 1)
		{
			settingsRecord.setRecord(baos.toByteArray(), 1);
		} else
		{
			settingsRecord.addRecord(baos.toByteArray());
		}

		// Save PersistentSettings
		baos = new ByteArrayOutputStream();
		persistentSettings.write(new DataOutputStream(baos));

		if (settingsRecord.getRecordCount() > 2)
		{
			settingsRecord.setRecord(baos.toByteArray(), 2);
		} else
		{
			settingsRecord.addRecord(baos.toByteArray());
		}

		// Commit changes
		settingsRecord.save();
	}

	/** Called on a loading error; does nothing */
	private void logError(Exception ex)
	{
		
	}
}
