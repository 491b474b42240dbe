/*
 * Keeps a PDB database wholly in memory: the constructor loads every record through the factory's
 * reader, callers read, replace, insert and remove records by position or by record ID, and save
 * rebuilds the header and writes every record through a new writer. Record IDs map to positions
 * through recordIndexes, whose values are one-element int arrays, so positions can be shifted in
 * place when records move. The dirty flag, set by each change, decides whether save writes
 * anything.
 */
package com.ralvavex.common.filesystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PDBFile
{
	private final RecordComparator comparator;
	private final String identifier;
	private final PDBFactory factory;
	private final String type;
	private final String pdbName;
	private final Vector records;
	/**
	 * Maps an Integer record ID to a one-element int array holding that record's position in
	 * records; changing element[0] moves the mapping without putting it again.
	 */
	private final Hashtable recordIndexes;
	private boolean dirty;
	private int nextRecordId;

	public PDBFile(PDBFactory factory, String identifier, String pdbName, String type, RecordComparator comparator)
	{
		this.identifier = identifier;
		this.factory = factory;
		this.pdbName = pdbName;
		this.type = type;
		this.comparator = comparator;
		
		records = new Vector();
		recordIndexes = new Hashtable();
		
        // A null reader makes getHeader throw inside load, which is caught, so a missing database
        // starts empty.
        load(factory.getReadPDB(identifier)); 
	}
	
	private void load(ReadPDB inputStream)
	{
	    dirty = false;
	    
	    try
	    {
	    	byte[] header = inputStream.getHeader();
	    	
	        // A stored name or type that differs from the expected one marks the file dirty, so
	        // the next save rewrites the header.
	        if (!pdbName.equals(PDBUtilities.getPDBName(header)))
	        {
	            dirty = true;
	        }

            if (!type.equals(PDBUtilities.getType(header)))
            {
                dirty = true;
            }
	        
            // New IDs from addRecord continue from the stored counter, so they do not collide with
            // IDs already in the file.
            nextRecordId = PDBUtilities.getNextRecordID(header);
            
            int recordCount = PDBUtilities.getRecordCount(header);

            records.ensureCapacity(recordCount);
	        for(int i=0; i<recordCount; i++)
	        {
	        	int[] id = new int[1];
	        	id[0] = i;
	        	recordIndexes.put(new Integer(PDBUtilities.getID(header, i)), id);
	        	records.addElement(inputStream.getRecord(i));
	        }
	    }
	    catch(Exception e)
	    {
	        // Any failure while reading leaves an empty file rather than a partial one, with IDs
	        // restarting at 0.
	        records.removeAllElements();
	        recordIndexes.clear();
	        nextRecordId = 0;
	    }
        finally
        {
            if (inputStream != null)
            {
            	inputStream.close();
            }
            inputStream = null;
        }
	}
	
	public void reload()
	{
		// load appends, so what is held goes first.
		records.removeAllElements();
		recordIndexes.clear();
        load(factory.getReadPDB(identifier));	    
	}
	
	public void clear()
	{
		dirty = true;
		records.removeAllElements();
		recordIndexes.clear();
		nextRecordId = 0;
	}
	
	public int getRecordCount()
	{
		return records.size();
	}
    
    public byte [] getRecord(int index) throws ArrayIndexOutOfBoundsException
    {
        return (byte[])records.elementAt(index);
    }
    
    public byte [] readRecord(int id)
    {
    	return (byte[])records.elementAt(((int[])recordIndexes.get(new Integer(id)))[0]);
    }
    
	/**
	 * Scans every mapping and returns -1 when no ID maps to the position.
	 */
	public int getRecordId(int index)
	{
		Enumeration keys = recordIndexes.keys();
		while(keys.hasMoreElements())
		{
			Integer key = (Integer)keys.nextElement();
			if (((int[])recordIndexes.get(key))[0] == index)
			{
				return key.intValue();
			}
		}
		return -1;
	}

	public void removeRecord(int id)
	{
		// Like every other change, a removal marks the file dirty, so save writes it.
		dirty = true;
		// An unknown ID gives a null lookup and a NullPointerException here, before any record is
		// removed.
		int index = ((int[])recordIndexes.get(new Integer(id)))[0];
		records.removeElementAt(index);
		// Positions after the removed one drop by one; removing position 1 of three records moves
		// the ID at position 2 to 1.
		Enumeration recordIndexesEnum = recordIndexes.elements();
		while(recordIndexesEnum.hasMoreElements())
		{
			int[] element = (int[])recordIndexesEnum.nextElement();
			if (element[0] > index)
			{
				--element[0];
			}
		}
		recordIndexes.remove(new Integer(id));
	}
    
    public void setRecord(byte [] record, int index) throws ArrayIndexOutOfBoundsException
    {
        dirty = true;
        records.setElementAt(record, index);
    }
    
    public void writeRecord(byte [] record, int id) throws ArrayIndexOutOfBoundsException
    {
        dirty = true;
        records.setElementAt(record, ((int[])recordIndexes.get(new Integer(id)))[0]);
    }

    public void markDirty()
    {
        dirty = true;
    }
    
	public int addRecord(byte[] record)
	{
		int index;
		
		dirty = true;

		if (comparator == null)
		{
			index = records.size(); 
		}
		else
		{
			for (index=0; index<records.size(); index++)
			{
				// Stops at the first record that compares greater, so a new record goes after
				// equal ones; with stored keys 1, 3, 5 and a new 3 it lands at position 2.
				if (comparator.compare((byte[])records.elementAt(index), record) >= 1)
				{
					break;
				}
			}				
			// Mappings at or past the insertion point move up one before the new record is placed
			// there.
			Enumeration recordIndexesEnum = recordIndexes.elements();
			while(recordIndexesEnum.hasMoreElements())
			{
				int[] element = (int[])recordIndexesEnum.nextElement();
				if (element[0] >= index)
				{
					++element[0];
				}
			}
		}

		records.insertElementAt(record, index);
		int[] newElement = new int[1];
		newElement[0] = index;
		recordIndexes.put(new Integer(nextRecordId++), newElement);		

		return nextRecordId-1;
	}
	
    private byte[] buildHeader()
    {
    	int creationDate = (int)(System.currentTimeMillis() / 1000);
    	int modificationDate = creationDate;
    	
    	// Seventy-eight fixed bytes, eight per record entry, and two bytes after the list.
    	byte[] header = new byte[80 + 8*getRecordCount()];
        
    	byte[] data = pdbName.getBytes();
    	System.arraycopy(data, 0, header, 0, data.length > 32 ? 32 : data.length);
    	int idx = PDBUtilities.CREATION_DATE_OFFSET;
        header[idx++] = (byte)(creationDate>>24);
        header[idx++] = (byte)((creationDate>>16) & 0xff);
        header[idx++] = (byte)((creationDate>>8) & 0xff);
        header[idx++] = (byte)(creationDate & 0xff);
        header[idx++] = (byte)(modificationDate>>24);
        header[idx++] = (byte)((modificationDate>>16) & 0xff);
        header[idx++] = (byte)((modificationDate>>8) & 0xff);
        header[idx++] = (byte)(modificationDate & 0xff);

    	data = type.getBytes();
    	// The type must give at least four bytes, or arraycopy throws.
    	System.arraycopy(data, 0, header, PDBUtilities.TYPE_OFFSET, 4); 
    	data = "MOBI".getBytes();
    	System.arraycopy(data, 0, header, PDBUtilities.CREATOR_OFFSET, 4);
		idx = PDBUtilities.NEXT_RECORD_ID_OFFSET;
    	header[idx++] = (byte)(nextRecordId>>24);
    	header[idx++] = (byte)((nextRecordId>>16) & 0xFF);
    	header[idx++] = (byte)((nextRecordId>>8) & 0xFF);
    	header[idx++] = (byte)(nextRecordId & 0xFF);
		idx = PDBUtilities.RECORD_COUNT_OFFSET;
		int s = records.size();
		// Only the low 16 bits of the count are stored.
		header[idx++] = (byte)((s>>8) & 0xFF);
		header[idx++] = (byte)(s & 0xFF);
		Enumeration keys = recordIndexes.keys();
		while(keys.hasMoreElements())
		{
			Integer key = (Integer)keys.nextElement();
			s = key.intValue();
			// Each entry holds a four-byte offset, an attribute byte left zero, and the ID in its
			// last three bytes.
			idx = PDBUtilities.RECORD_LIST_OFFSET + ((int[])recordIndexes.get(key))[0] * 8;
			
			header[idx+5] = (byte)((s>>16) & 0xFF);
			header[idx+6] = (byte)((s>>8) & 0xFF);
			header[idx+7] = (byte)(s & 0xFF);			
		}
		
		// Records follow the header back to back; with a 96-byte header and records of 10 and 20
		// bytes the offsets are 96 and 106.
		int offset = header.length;
		idx = PDBUtilities.RECORD_LIST_OFFSET;
		for (s=0; s<getRecordCount(); s++)
		{
			header[idx++] = (byte)(offset>>24);
			header[idx++] = (byte)((offset>>16) & 0xFF);
			header[idx++] = (byte)((offset>>8) & 0xFF);
			header[idx++] = (byte)(offset & 0xFF);
			
			idx+=4;
			offset += ((byte[])records.elementAt(s)).length;			
		}		
		
		return header;
    }
    
    public boolean save()
    {
        // A clean file skips writing and still reports success.
        if (dirty)
        {
            byte[] header = buildHeader();
            WritePDB writer = factory.getWritePDB(identifier, header);
            // Without a writer the file stays dirty and false is returned, so a later save tries
            // again.
            if (writer == null)
            {
                return false;
            }
            int s = records.size();
            for(int i=0; i<s; i++)
            {
                writer.addRecord((byte[])records.elementAt(i));
            }
            writer.close();
            dirty = false;
        }
        
        return true;
    }
}
