/*
 * Reads fields from a PDB header byte array at fixed offsets, and holds the offsets that PDBFile
 * also uses to build headers. Multi-byte values are big-endian.
 */
package com.ralvavex.common.filesystem;

public class PDBUtilities
{
	static final int ATTRIBUTES_OFFSET = 32;
	static final int CREATION_DATE_OFFSET = 36;
	static final int MODIFICATION_DATE_OFFSET = 40;
	static final int TYPE_OFFSET = 60;
	static final int CREATOR_OFFSET = 64;
	static final int NEXT_RECORD_ID_OFFSET = 68;
	static final int RECORD_COUNT_OFFSET = 76;
	static final int RECORD_LIST_OFFSET = 78;
	static final int VERSION_OFFSET = 8;
	
	private PDBUtilities() { }

    public static String getPDBName(byte[] buf)
    {
        // Takes the first 32 bytes in the platform's default charset and trims the padding.
        String s = new String(buf, 0, 32);
        return s.trim();
    }

    public static int getLastModificationDate(byte[] buf)
    {
    	int idx = MODIFICATION_DATE_OFFSET;
        return (
        		(buf[idx++] << 24) + ((buf[idx++] & 0xff) << 16) + ((buf[idx++] & 0xff) << 8) 
        		+ (buf[idx++] & 0xff));
    }
    
    public static String getType(byte[] buf)
    {
        String s = new String(buf, TYPE_OFFSET, 4);
        return s;
    }
    
    public static int getNextRecordID(byte[] header)
    {
    	int idx = NEXT_RECORD_ID_OFFSET;
        return ((header[idx++] << 24) + ((header[idx++] & 0xff) << 16) + ((header[idx++] & 0xff) << 8) + (header[idx++] & 0xff));
    }
    
    public static int getRecordCount(byte[] header)
    {
    	int idx = RECORD_COUNT_OFFSET;
        // Unsigned 16-bit, so counts range from 0 to 65535.
        return (((header[idx++] & 0xff) << 8) + (header[idx++] & 0xff));
    }
    
    public static int getOffset(byte[] header, int index)
    {
    	int idx = RECORD_LIST_OFFSET + index * 8;
        return ((header[idx++] << 24) + ((header[idx++] & 0xff) << 16) + ((header[idx++] & 0xff) << 8) + (header[idx++] & 0xff));
    }
    
    public static int getID(byte[] header, int index)
    {
    	int offset = RECORD_LIST_OFFSET + index * 8;
    	int idx = offset + 5;
        // The ID is the last three bytes of the eight-byte entry, whose first four bytes are the
        // offset read by getOffset.
        return (((header[idx++] & 0xff) << 16) + ((header[idx++] & 0xff) << 8) + (header[idx++] & 0xff));
    }
    
}
