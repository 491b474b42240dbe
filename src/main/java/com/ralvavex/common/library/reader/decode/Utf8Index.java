/*
 * Maps between byte offsets and character indexes in one UTF-8 record without decoding it. The
 * constructor walks the bytes once, storing each character's count of continuation bytes in two
 * bits, and keeps a checkpoint, a character index at a multiple of four with its byte offset, near
 * a chosen byte offset. offsetOf and charIndexOf start from the checkpoint when the target lies
 * beyond it, otherwise from the first lead byte, sum whole four-character entries, then resolve
 * the last few characters; only offsetOf moves the checkpoint.
 */
package com.ralvavex.common.library.reader.decode;

public class Utf8Index {

    // Four 2-bit counts of continuation bytes per entry, one count per character.
    private byte[] flags;
    private int cachedOffset;
    private int cachedIndex;
    // Continuation bytes at the start of the record, left over from the previous record's last char.
    private int leadingTrailBytes;

    /**
     * Counts continuation bytes (10xxxxxx) at the start; 0 for an empty array.
     */
    static int countLeadingTrailBytes(byte[] data) {
        int p;
        for (p = 0; p < data.length &&
                (data[p] & 0xc0) == 0x80;
             p++) {
        }
        return p;
    }

    Utf8Index(byte[] data, int length) {
        this(data, length, 0);
    }

    /**
     * cacheLimit is the byte offset lookups are expected to target; the checkpoint ends at the
     * last four-character boundary at or before it.
     */
    Utf8Index(byte[] data, int length, int cacheLimit) {
        // ceil(data.length / 4) entries, enough because a record never holds more characters than
        // bytes.
        this.flags = new byte[((data.length - 1 >> 2) + 1)];

        int q = 0;
        int r = 0;
        int p = countLeadingTrailBytes(data);
        this.leadingTrailBytes = p;
        this.cachedOffset = p;
        while (p < length) {
            int extraBytes = 0;
            byte lead;
            // Example: 0xE2 (1110xxxx) shifts to 0xC4, then 0x88, giving 2 extra bytes; ASCII and
            // stray continuation bytes give 0.
            if (((lead = data[p]) & 0xc0) == 192)
                do {
                    extraBytes++;
                    lead <<= 1;
                } while (((lead & 0xc0) != 128) && (extraBytes < 4));
            p += extraBytes + 1;

            this.flags[q] = (byte) (this.flags[q] | extraBytes << (r << 1));

            r++;
            if (r > 3) {
                r = 0;
                q++;
                if (cacheLimit >= p) {
                    this.cachedIndex = (q << 2);
                    this.cachedOffset = p;
                }
            }
        }
    }

    /**
     * Returns base plus the byte offset of character charIndex, moving the checkpoint to the start
     * of its four-character entry.
     */
    public int offsetOf(int base, int charIndex) {

        int p = this.leadingTrailBytes;
        int q = 0;

        if (charIndex >= this.cachedIndex) {
            p = this.cachedOffset;
            q = this.cachedIndex >> 2;
        }
        int r = charIndex >> 2;
        for (; q < r; q++) {
            byte b = this.flags[q];
            p += (b & 0x3) + (b >> 2 & 0x3) + (b >> 4 & 0x3) + (b >> 6 & 0x3) + 4;
        }
        this.cachedOffset = p;
        this.cachedIndex = (q << 2);

        byte b = this.flags[r];
        for (int k = 0; k < (charIndex & 0x3); k++) {
            p += (b & 0x3) + 1;
            b >>= 2;
        }
        return p + base;
    }

    /**
     * Example: four 1-byte characters, no leading bytes, offset 3: the entry sum reaches 4, one
     * step back gives 3, so the result is 4 - 1 = 3.
     */
    int charIndexOf(int offset) {
        if (offset <= this.leadingTrailBytes) {
            return 0;
        }
        int i = this.leadingTrailBytes;
        int j = 0;
        int k = 0;
        byte m = 0;
        if (offset >= this.cachedOffset) {
            i = this.cachedOffset;
            j = this.cachedIndex >> 2;
        }
        int n;
        for (n = j; (i < offset) && (n < this.flags.length); n++) {
            m = this.flags[n];
            i += (m & 0x3) + (m >> 2 & 0x3) + (m >> 4 & 0x3) + (m >> 6 & 0x3) + 4;
        }
        // Step back over the characters of the last entry that lie past the offset.
        if (i > offset) {
            i -= (m >> 6 & 0x3) + 1;
            k = 1;
        }
        if (i > offset) {
            i -= (m >> 4 & 0x3) + 1;
            k = 2;
        }
        if (i > offset) {
            i -= (m >> 2 & 0x3) + 1;
            k = 3;
        }
        n = (n << 2) - k;
        return n;
    }
}
