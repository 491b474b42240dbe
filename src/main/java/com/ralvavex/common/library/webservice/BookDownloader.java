package com.ralvavex.common.library.webservice;

import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.PDBUtilities;
import com.ralvavex.common.filesystem.WritePDB;
import com.ralvavex.common.net.DownloadEventListener;
import com.ralvavex.common.net.WebLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for downloading books. 
 **/
public class BookDownloader
{
    /**
     * The entry length in bytes.
     **/
    private static final int RECORD_ENTRY_LENGTH = 8;
    /**
     * The header length in bytes.
     **/
    private static final int HEADER_LENGTH = 78;
    /**
     * Manages HTTP requests
     **/
    private WebLoader loader;
    /**
     * Manages PDB creation, caching
     **/
    private PDBFactory pdbFactory;
    /**
     * The total number of records that will be downloaded.
     **/
    private int recordCount;
    /**
     *  The index of the next record to read from the HTTP Stream. 
     **/
    private int currentRecord = 0;
    /**
     *  The cumulative number of bytes read from the stream. 
     **/
    private int bytesRead = 0;
    /**
     *  The HTTP stream.
     **/
    private InputStream inputStream;
    /**
     *  The total length of the HTTP stream.
     **/
    private int totalLength;
    /**
     *  The pdb header (all download has not finished yet)
     **/
    private byte[] header;


    /**
     * Creates a new instance of BookDownloader
     *
     * @param pf    The PDBFactory instance,
     *              used to create the local cache PDB files
     * @param l     The WebLoader instance, managin HTTP requests
     **/
    public BookDownloader(PDBFactory pf, WebLoader l)
    {
        pdbFactory = pf;
        loader = l;
    }

    /**
     * Downloads a full PDB from an URL
     * @param url The URL to load
     * @param listener The callback providing download progression request
     * @return The PDB identifier or null if the file download was aborted
     * @throws IOException when the stream fails or ends early; no partial PDB is left
     **/
    public final String download(String url, DownloadEventListener listener) throws IOException
    {
        log("download", "Downloading " + url);

        recordCount = 0;
        currentRecord = 0;
        bytesRead = 0;
        totalLength = 0;

        // Download the file
        // Start loading URL
        // The method returns an InputStream
        // The difficulty here is that we can potentially download
        // a big file. We need to record download of individual records.
        // The first step is to read the header. This way, we can
        // subsequently read each record separately.
        WebLoader.GetStreamResult result = loader.getStream(url);

        // Check return mime type
        if (result == null || result.contentType == null)
        {
            // The GetStream call failed
            return null;
        }
        try
        {
            String contentType = result.contentType;
            if (!contentType.equals("application/x-ralvavex-ebook"))
            {
                // Return null
                return null;
            }

            if (result != null)
            {
                inputStream = result.stream;
                if (result.length > Integer.MAX_VALUE)
                {
                    log("download", "Data length is too big (> Integer.MAXVALUE)");
                    return null;
                }

                totalLength = result.length;

                // Read the header by hand (see below)
                readHeader();

                // A PDB header is entirely known after the reception of
                // every byte before the first record (78 + recordCount x 8
                // bytes, then the pad).
                // The creation of the corresponding PDB file must be done here

                if (listener != null)
                {
                    listener.begin(totalLength);
                }

                // Create a WritePDB
                String name = PDBUtilities.getPDBName(header);
                String filename = pdbFactory.createBookIdentifier(name);
                WritePDB writePDB = pdbFactory.getWritePDB(filename, header);
                if (writePDB == null)
                {
                    // The header is incorrect
                    // Returns null
                    return null;
                }

                // Start the record loading
                // (see below). The complexity here is that we must respect
                // 2 requirements :
                // - no record must be loaded before another (there must
                //   be the same number of record in the index as the number of
                //   actually present records)
                // - if the user cancel the download, we don't have to let
                //   the download trash another that has already been 
                //   downloaded
                // So, the records are written one by one to a WritePDB.
                // If the download is cancelled, the WritePDB is closed and
                // the PDB is deleted.

                // Load the records
                try
                {
                    byte[] data;
                    while ((data = readNextRecord()) != null)
                    {
                        boolean loadMoreRecords = true;
                        if (listener != null)
                        {
                            // Then, notify the listener to check for a cancel
                            loadMoreRecords = listener.progress(bytesRead);
                        }
                        if (!loadMoreRecords)
                        {
                            // Abort the download and remove the cache PDB
                            writePDB.close();
                            pdbFactory.deletePDB(filename);
                            return null;
                        }
                        writePDB.addRecord(data);
                    }
                }
                catch (IOException e)
                {
                    // A failed read leaves no partial cache PDB either
                    writePDB.close();
                    pdbFactory.deletePDB(filename);
                    throw e;
                }

                // All records have been loaded without cancelation.
                // We can close the download process and have it returns the PDB identifier.
                writePDB.close();
                if (listener != null)
                {
                    listener.end();
                }

                return filename;
            }

            // The GetStream call failed
            return null;
        }
        finally
        {
            // The HTTP stream is released whatever the outcome
            result.stream.close();
        }
    }

    /**
     * Returns the amount of bytes read
     **/
    public long getBytesRead()
    {
        return bytesRead;
    }

    /**
     * Loads the next record.
     * We need to load them one by one because we want to
     * receive a notification when each record has been downloaded
     * in order to check with the listener if we are allowed to
     * continue. The returned record candidate is released if a cancel
     * is needed.
     **/
    private byte[] readNextRecord() throws IOException
    {
        // Load a single record
        if (currentRecord < recordCount)
        {
            log("loadRecord", "Dowloading record " + currentRecord);

            // Start at offset and load till the offset of the next record.
            // The stream length is used for the last record.

            // Get the Offset of this and the next record
            // in order to compute the size to download
            int start = PDBUtilities.getOffset(header, currentRecord);
            int end;
            if ( currentRecord < (recordCount-1) )
            {
                end = PDBUtilities.getOffset(header, currentRecord+1);
            } else
            {
                end = totalLength;
            }

            // The offsets must follow the data already read and stay inside the stream
            if (start < bytesRead || end < start || end > totalLength)
            {
                throw new IOException("Invalid record offset for record " + currentRecord);
            }

            for (int skipped = bytesRead; skipped < start; skipped++)
            {
                // Skip the amount of data not wanted
                if (inputStream.read() < 0)
                {
                    throw new IOException("Stream ended before record " + currentRecord);
                }
            }
            bytesRead = start;

            // Wait for new data
            int size = end - start;
            byte[] current = new byte[size];

            // Read one by one ... not the fastest way; a stream that ends early is an error
            for (int i = 0; i < current.length; i++)
            {
                if (inputStream.read(current, i, 1) < 0)
                {
                    throw new IOException("Stream ended inside record " + currentRecord);
                }
                bytesRead++;
            }

            currentRecord++;
            return current;
        }

        return null;
    }

    /**
     * Reads the PDB header and the record table
     **/
    private void readHeader() throws IOException
    {
        // Read the header with 
        // inputStream.read(byte[], offset, 1)
        // and get the recordCount
        // from the header

        // Read initial header
        byte[] initialHeader = new byte[HEADER_LENGTH];
        for (int i = 0; i < initialHeader.length; i++)
        {
            if (inputStream.read(initialHeader, i, 1) < 0)
            {
                throw new IOException("Stream ended inside the header");
            }
            bytesRead++;
        }

        // Get the record count from the header
        recordCount = PDBUtilities.getRecordCount(initialHeader);
        log("loadHeader", "Header says " + recordCount + " records");

        // Read the record (offset, id) table
        int tableSize = recordCount * RECORD_ENTRY_LENGTH;
        header = new byte[HEADER_LENGTH + tableSize];

        System.arraycopy(initialHeader, 0, header, 0, HEADER_LENGTH);

        for (int i = HEADER_LENGTH; i < HEADER_LENGTH + tableSize; i++)
        {
            if (inputStream.read(header, i, 1) < 0)
            {
                throw new IOException("Stream ended inside the header");
            }
            bytesRead++;
        }

        // The header handed to getWritePDB is every byte before the first record, pad included
        if (recordCount > 0 && PDBUtilities.getOffset(header, 0) > header.length)
        {
            byte[] completeHeader = new byte[PDBUtilities.getOffset(header, 0)];
            System.arraycopy(header, 0, completeHeader, 0, header.length);
            for (int i = header.length; i < completeHeader.length; i++)
            {
                if (inputStream.read(completeHeader, i, 1) < 0)
                {
                    throw new IOException("Stream ended inside the header");
                }
                bytesRead++;
            }
            header = completeHeader;
        }
    }

    private void log(String method, String msg)
    {
    }
}
