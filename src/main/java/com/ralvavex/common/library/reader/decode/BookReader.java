/*
 * Turns one stored book into decoded text pages. The constructor opens the book's record file,
 * reads its header and checks its rights. getPage then maps a byte position in the book's text to
 * a text record, reads it, strips its trailing entries, decrypts it when the header asks,
 * decompresses it by the header's compression type and decodes it in the header's encoding. For
 * compression type 72, record bounds come from a HuffCdicReader table and the bytes from a
 * HuffCdicDecompressor; both are built on first need and kept. Other types use fixed-size records,
 * and the last page built is cached so later positions inside the same record reuse it.
 */
package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.filesystem.PDBFactory;
import com.ralvavex.common.filesystem.ReadPDB;
import com.ralvavex.common.library.reader.BookItem;
import com.ralvavex.common.library.reader.InvalidBookException;
import com.ralvavex.common.library.reader.Security;
import com.ralvavex.common.parser.ParserState;
import com.ralvavex.common.parser.StreamParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One instance per open book, holding the record file open until close; getPage changes
 * currentRecord, the cached page and the lazily built tables, so calls on one instance must not
 * overlap.
 */
public class BookReader {
    private static final int RECORD_HEADER_SIZE = 16;
    private static final int MAX_UTF8_CHAR_LEN = 3;
    private final ReadPDB pdbFile;
    public final BookHeader header;
    /**
     * Number of text records; valid record numbers run 1..recordTotal because record 0 holds the
     * header.
     */
    private final int recordTotal;
    /**
     * Built on first use for compression type 72 and kept for the reader's life.
     */
    private HuffCdicDecompressor huffReader;
    private HuffCdicReader datpTable;
    private final String identifier;
    /**
     * Record of the last page looked up; getPage overwrites it before reading it.
     */
    private int currentRecord;
    /**
     * Stays -1 until setDensity runs, and getPageCount treats any value of 0 or less as one page.
     */
    private int bytesPerPage = -1;
    private Page cachedPage = null;

    /**
     * Expands a compressed record into output and returns the number of bytes written. It stops
     * early, without error, when output is full, input runs out or a back reference reaches before
     * the start of output, so the result may be shorter than the record's text. Each input byte k
     * selects a token: 0 and 9 to 127 are copied as they are, 1 to 8 announce a run of k literal
     * bytes, 128 to 191 start a two-byte back reference, and 192 to 255 stand for a space followed
     * by k ^ 0x80.
     */
    private static int decompressPalmDoc(byte[] data, byte[] output, int dataLength) {
        int i = 0;
        byte b;
        int j;
        int k;
        nextToken:
        for (j = 0; j < dataLength; ) {
            b = data[(j++)];
            k = b & 0xFF;

            // k comes from b & 0xFF, so k <= 0 matches only 0, which is copied as a plain byte.
            if ((k <= 0) || (k >= 9)) {
                if (k < 128) {
                    if (i >= output.length) {
                        break nextToken;
                    }
                    output[(i++)] = ((byte) k);
                } else if (k >= 192) {
                    // Example: 0xE5 writes a space, then 0x65; both bytes must fit, so a single
                    // free slot ends decoding.
                    if (i + 2 > output.length) {
                        break nextToken;
                    }
                    output[(i++)] = 32;
                    output[(i++)] = ((byte) (k ^ 0x80));
                } else {
                    // Back reference: 11-bit distance, 3-bit length plus three.
                    if (j >= data.length) {
                        break nextToken;
                    }
                    // Example: bytes 0x80 0x2B give k = 0x802B, distance 0x2B >> 3 = 5 and length
                    // (0x2B & 7) + 3 = 6.
                    k = (k << 8) + (data[(j++)] & 0xFF);
                    int distance = (k & 0x3FFF) >> 3;
                    if (distance > i) {
                        break nextToken;
                    }
                    for (int n = (k & 0x7) + 3; ; n--) {
                        if (n == 0) {
                            continue nextToken;
                        }
                        if (i >= output.length) {
                            break nextToken;
                        }
                        // Copying one byte at a time lets the source overlap bytes just written,
                        // so distance 1 with length 6 repeats the last byte six times.
                        output[i] = output[(i - distance)];
                        i++;
                    }
                }
            } else {
                // Literal run of k bytes.
                for (; ; ) {
                    if (k == 0)
                        break;
                    // A run asking for more bytes than either buffer holds ends decoding after the
                    // bytes that fit.
                    if ((i >= output.length) || (j >= data.length)) {
                        break nextToken;
                    }
                    k--;
                    output[(i++)] = data[(j++)];
                }
            }
        }
        return i;
    }

    /**
     * Opens the record file and parses the header from the file header and record 0. A failed
     * rights check deletes the book's settings file and the book and reports EXPIRED, while any
     * other failure is reported as CORRUPTED. Both paths call close first; pdbFile is still null
     * when opening failed, which close checks.
     */
    public BookReader(BookItem item, PDBFactory factory, Security security)
            throws InvalidBookException {
        try {
            this.identifier = item.getIdentifier();
            this.pdbFile = factory.getReadPDB(this.identifier);
            this.header = new BookHeader(this.pdbFile.getHeader(), this.pdbFile.getRecord(0));

            if (!this.header.validateDrm(security)) {
                factory.deletePDB(factory.getBookSettings(this.identifier));
                factory.deletePDB(this.identifier);
                throw new InvalidBookException(InvalidBookException.EXPIRED);
            }

            // Text starts at record 1.
            this.currentRecord = 1;
            this.recordTotal = this.header.textRecordCount;
        } catch (InvalidBookException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new InvalidBookException(InvalidBookException.CORRUPTED);
        }
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public ReadPDB getPdbFile() {
        return this.pdbFile;
    }

    /**
     * Runs the markup probe at most once per header and keeps the result in header.markupProbe: 0
     * means not yet probed, 1 probed without success, 2 unlocked. The value becomes 1 before
     * parsing, so a probe is not repeated when the token check fails.
     */
    public boolean isUnlocked() {
        if (this.header.markupProbe == 0) {
            this.header.markupProbe = 1;
            ParserState parser = new StreamParser(this);
            parser.tryMatch(0, false, null);
            int i = 0;
            // The loop repeats only while getStart returns a value outside 0 to 2; each handled
            // case sets i and leaves.
            do {
                switch (parser.getStart()) {
                    case 0:
                        i = 1;
                        break;
                    case 1:
                        i = 1;
                        break;
                    case 2:
                        boolean[] firstFlag = new boolean[1];
                        boolean[] secondFlag = new boolean[1];
                        // Only this branch can mark the book unlocked, when readToken returns 1.
                        short s = parser.readToken(firstFlag, secondFlag);
                        i = 1;
                        if (s == 1) {
                            this.header.markupProbe = 2;
                        }
                        break;
                }
            }
            while (i == 0);
        }

        return this.header.markupProbe == 2;
    }

    /**
     * Returns the page holding a byte position of the decoded text, or null when the position is
     * at or past header.textLength or maps to no text record. The result may be the cached object
     * itself, so a caller holding an earlier page sees its charOffset change.
     */
    public Page getPage(int position) {
        // Cache hit when position lies in [startOffset, startOffset + recordSize) of the last
        // page; only charOffset is recomputed.
        if ((this.cachedPage != null) && (this.cachedPage.startOffset <= position) && (position < this.header.textLength)) {
            if (this.cachedPage.startOffset + this.cachedPage.recordSize > position) {
                this.cachedPage.setOffset(position - this.cachedPage.startOffset);
                return this.cachedPage;
            }
        }

        Page result = new Page();

        // Sets currentRecord, which the rest of this method and the type 72 size lookup read.
        this.currentRecord = recordForChar(position);
        if ((this.currentRecord <= 0) || (this.currentRecord > this.recordTotal) || (position >= this.header.textLength)) {
            return null;
        }

        byte[] record = this.pdbFile.getRecord(this.currentRecord);
        byte[] buffer = new byte[record.length];
        System.arraycopy(record, 0, buffer, 0, record.length);
        int decodedLength = 0;
        byte[] output = null;

        int trailingDataSize = 0;

        int internalRecordSize = this.header.textRecordSize;

        // Trailing entries flagged in the header sit at the end of the record and take no part in
        // decryption or decompression.
        int trailingSectionSize = BookHeader.sumTrailingSizes(buffer, this.header.trailingEntryFlags);
        byte[] uncompressedData = new byte[buffer.length - trailingSectionSize];

        if (this.header.encryptionType != 0) {
            PukallCipher pukallCipher = new PukallCipher();
            if ((this.header.compression & 0xFF) == 72) {
                int uncompressedTrailingSize = BookHeader.trailingDataSize(buffer, buffer.length, this.header.encoding);
                // For type 72 the cipher also stops before a further trailing block, measured on
                // the still encrypted bytes, and that block is copied across unchanged.
                int dataSizeBeforeTrailing = buffer.length - trailingSectionSize - uncompressedTrailingSize;
                pukallCipher.decrypt(this.header.keyBlock, buffer, 0, uncompressedData, 0, dataSizeBeforeTrailing, true);
                System.arraycopy(buffer, dataSizeBeforeTrailing, uncompressedData, dataSizeBeforeTrailing, uncompressedTrailingSize);
            } else {
                pukallCipher.decrypt(this.header.keyBlock, buffer, 0, uncompressedData, 0, buffer.length - trailingSectionSize, true);
            }
        } else {
            System.arraycopy(buffer, 0, uncompressedData, 0, buffer.length - trailingSectionSize);
        }
        // Measured again on the decrypted bytes; this tail is left out of decompression.
        trailingDataSize = BookHeader.trailingDataSize(uncompressedData, uncompressedData.length, this.header.encoding);
        int copiedSize = 0;
        switch (this.header.compression & 0xFF) {
            // Uncompressed text is used as it stands; for UTF-8 the last byte is dropped and no
            // trailing data is counted.
            case 1:
                output = uncompressedData;
                decodedLength = uncompressedData.length;
                if (this.header.encoding.equals("UTF-8")) {
                    decodedLength--;
                    trailingDataSize = 0;
                }

                break;
            case 2:
                // decompressPalmDoc never writes past this buffer, so a full record gets
                // textRecordSize + 16 bytes at most.
                output = new byte[this.header.textRecordSize + 16];
                decodedLength = decompressPalmDoc(uncompressedData, output, uncompressedData.length - trailingDataSize);
                // copyTrailingData gets the output and the decoded length; the count it returns is
                // added to the text length below.
                copiedSize = BookHeader.copyTrailingData(output, decodedLength, uncompressedData, this.header.encoding);
                trailingDataSize = copiedSize;
                break;
            case 72:
                // The decompressor is built once; if its tables fail to load, output stays null
                // and the page carries the error text instead of throwing.
                if (this.huffReader == null) {
                    try {
                        this.huffReader = new HuffCdicDecompressor(this.pdbFile, this.header.huffRecordStart, this.header.huffRecordCount);
                    } catch (IOException e) {
                        this.huffReader = null;
                    }

                    if (this.huffReader == null) {
                        break;
                    }
                }

                if (this.datpTable == null)
                    loadDatpTable();
                // The table gives this record's decoded size, which also becomes the page's
                // recordSize for cache hits.
                internalRecordSize = this.datpTable.getRecordSize(this.currentRecord);
                output = new byte[internalRecordSize + trailingDataSize];
                decodedLength = this.huffReader.decompress(uncompressedData, output, uncompressedData.length - trailingDataSize);
                copiedSize = BookHeader.copyTrailingData(output, decodedLength, uncompressedData, this.header.encoding);
                trailingDataSize = copiedSize;
                break;
            default:
                // Unknown compression types leave output null, which yields the error page.
                trailingDataSize = 0;
                break;
        }
        int totalLength = decodedLength + trailingDataSize;
        int offset = 0;

        if (output == null) {
            result.text = "An error occur, sorry".toCharArray();
        } else {
            if (this.header.encoding.equals("UTF-8")) {
                if (output != null)
                    offset = Utf8Index.countLeadingTrailBytes(output);
                else {
                    offset = 0;
                }
            }
            // windows-1252 goes through CharClass's decoder; every other encoding name goes to the
            // JDK, and an unsupported name yields the error text.
            if (this.header.encoding.equals("windows-1252")) {
                result.text = CharClass.decodeWindows1252(output, offset, totalLength);
            } else {
                try {
                    result.text = new String(output, offset, totalLength - offset, this.header.encoding).toCharArray();
                } catch (UnsupportedEncodingException e) {
                    result.text = "An error occur, sorry".toCharArray();
                }
            }
        }

        // Byte position of the record's first byte in the whole text, so position - startOffset is
        // the offset inside this record.
        result.startOffset = getRecordStartChar(this.currentRecord);
        if (this.header.encoding == "UTF-8") {
            // The index turns that in-record byte offset into a char index for charOffset and sets
            // its lookup checkpoint near it.
            result.utf8Index = new Utf8Index(output, totalLength, position - result.startOffset);
        }

        result.setOffset(position - result.startOffset);
        result.length = result.text.length;
        // Decoded size for type 72, textRecordSize otherwise; the cache test uses it as the page's
        // span.
        result.recordSize = internalRecordSize;

        if (result.text == null) {
            return null;
        }
        this.cachedPage = result;
        return result;
    }

    /**
     * Builds the type 72 record table; recordForChar, getRecordStartChar and getPage each call it
     * on first need.
     */
    private void loadDatpTable() {
        datpTable = new HuffCdicReader(pdbFile, header.datpRecordStart, header.datpRecordCount);
    }

    /**
     * Maps a byte position of the text to its 1-based text record: by table lookup for type 72,
     * otherwise by division, e.g. 5000 / 4096 + 1 = 2.
     */
    int recordForChar(int position) {

        if ((this.header.compression & 0xFF) == 72) {
            if (this.datpTable == null) {
                loadDatpTable();
            }
            return this.datpTable.findRecord(position);
        }
        return position / this.header.textRecordSize + 1;
    }

    /**
     * Inverse of recordForChar: the byte position of a record's first byte, e.g. record 2 of
     * 4096-byte records starts at 4096.
     */
    int getRecordStartChar(int recordIndex) {
        if ((this.header.compression & 0xFF) == 72) {
            if (this.datpTable == null) {
                loadDatpTable();
            }
            return this.datpTable.getRecordStart(recordIndex);
        }
        return (recordIndex - 1) * this.header.textRecordSize;
    }

    /**
     * Image numbers count from header.firstImageRecord, so image 1 reads that record; an index
     * outside 1..recordCount-1 after the shift gives null.
     */
    public byte[] getImageRecord(int imageIndex) {
        imageIndex += this.header.firstImageRecord - 1;
        if ((imageIndex < this.pdbFile.getRecordCount()) && (imageIndex > 0))
            return this.pdbFile.getRecord(imageIndex);
        return null;
    }

    /**
     * Example: 480 x 800 at 160 dpi gives 480 * 800 * 14 / 25600 = 210, and 210 >> 3 = 26.
     */
    public void setDensity(int screenWidth, int screenHeight, int dpi) {
        this.bytesPerPage = (screenWidth * screenHeight * 14 / (dpi * dpi) >> 3);
    }

    /**
     * Adds screen area over dpi squared, times 4, to height over dpi, times 64, both truncated;
     * e.g. 480 x 800 at 160 dpi gives 15 * 4 + 5 * 64 = 380.
     */
    public static int computeLayoutKey(int screenWidth, int screenHeight, int dpi) {
        return (screenWidth * screenHeight / (dpi * dpi) << 2) + (screenHeight / dpi << 6);
    }

    /**
     * Never less than 1; e.g. 100 at 26 per page gives 100 / 26 + 1 = 4, and an exact multiple
     * such as 52 still gives 3.
     */
    public int getPageCount(int contentLength) {
        if (this.bytesPerPage <= 0) {
            return 1;
        }
        if (contentLength < 0) {
            return 1;
        }
        return contentLength / this.bytesPerPage + 1;
    }

    /**
     * Start of a 1-based page, with pages below 1 mapped to 0; e.g. page 3 at 26 per page starts
     * at 52.
     */
    public int getPageOffset(int pageNumber) {
        if (pageNumber < 1) {
            return 0;
        }
        return (pageNumber - 1) * this.bytesPerPage;
    }

    public void close() {
        if (this.pdbFile != null)
            this.pdbFile.close();
    }

    /**
     * One decoded text record plus the position requested inside it.
     */
    public static class Page {
        public char[] text;
        public Utf8Index utf8Index;
        /**
         * Byte position of the record's first byte within the whole text.
         */
        public int startOffset;
        /**
         * Index into text of the requested position.
         */
        public int charOffset;
        /**
         * Length of text in chars, which differs from recordSize for multi-byte encodings.
         */
        public int length;
        public int recordSize;

        /**
         * offset is a byte offset inside the record; with a UTF-8 index it becomes a char index,
         * otherwise bytes and chars are taken one to one.
         */
        public void setOffset(int offset) {
            if (this.utf8Index != null)
                this.charOffset = this.utf8Index.charIndexOf(offset);
            else
                this.charOffset = offset;
        }
    }
}
