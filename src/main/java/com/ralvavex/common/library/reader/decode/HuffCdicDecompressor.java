package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.filesystem.ReadPDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decompresses HUFF/CDIC text records. The HUFF record holds the code tables, the CDIC records
 * that follow it the phrases; a code selects a phrase, and a phrase not yet marked literal is
 * itself compressed and is expanded (then cached) on first use.
 */
class HuffCdicDecompressor {
    private static final int HUFF_SIGNATURE = 0x48554646; // "HUFF"
    private static final int CDIC_SIGNATURE = 0x43444943; // "CDIC"

    // Per top code byte: code length (bits 0-4), terminal flag (bit 7), and the maximum code.
    private final int[] codeLengths = new int[256];
    private final boolean[] terminal = new boolean[256];
    private final long[] tableMax = new long[256];
    // Per code length 1..32: the smallest and largest 32-bit left-aligned codes.
    private final long[] min32 = new long[33];
    private final long[] max32 = new long[33];
    private byte[][] phrases;
    private boolean[] literal;

    HuffCdicDecompressor(ReadPDB pdb, int huffRecord, int count) throws IOException {
        byte[] huff = pdb.getRecord(huffRecord);
        if (huff == null || EndianReader.readIntAt(huff, 0, true) != HUFF_SIGNATURE) {
            throw new IOException("HUFF record expected");
        }
        int off1 = EndianReader.readIntAt(huff, 8, true);
        int off2 = EndianReader.readIntAt(huff, 12, true);
        for (int i = 0; i < 256; i++) {
            int v = EndianReader.readIntAt(huff, off1 + 4 * i, true);
            int len = v & 0x1F;
            codeLengths[i] = len;
            terminal[i] = (v & 0x80) != 0;
            tableMax[i] = ((((v >>> 8) & 0xFFFFFFFFL) + 1) << (32 - len)) - 1;
        }
        for (int len = 1; len <= 32; len++) {
            long min = EndianReader.readIntAt(huff, off2 + 8 * (len - 1), true) & 0xFFFFFFFFL;
            long max = EndianReader.readIntAt(huff, off2 + 8 * (len - 1) + 4, true) & 0xFFFFFFFFL;
            min32[len] = min << (32 - len);
            max32[len] = ((max + 1) << (32 - len)) - 1;
        }

        int n = 0;
        for (int r = 1; r < count; r++) {
            byte[] cdic = pdb.getRecord(huffRecord + r);
            if (cdic == null || EndianReader.readIntAt(cdic, 0, true) != CDIC_SIGNATURE) {
                throw new IOException("CDIC record expected");
            }
            if (phrases == null) {
                int total = EndianReader.readIntAt(cdic, 8, true);
                phrases = new byte[total][];
                literal = new boolean[total];
            }
            int inRecord = Math.min(1 << EndianReader.readIntAt(cdic, 12, true), phrases.length - n);
            for (int j = 0; j < inRecord; j++, n++) {
                int at = 16 + readShortAt(cdic, 16 + 2 * j);
                int word = readShortAt(cdic, at);
                phrases[n] = new byte[word & 0x7FFF];
                System.arraycopy(cdic, at + 2, phrases[n], 0, phrases[n].length);
                literal[n] = (word & 0x8000) != 0;
            }
        }
        if (phrases == null) {
            throw new IOException("no CDIC record");
        }
    }

    private static int readShortAt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    /**
     * Decodes the first length bytes of data into output and returns the number of bytes written,
     * at most output.length.
     */
    int decompress(byte[] data, byte[] output, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(output.length);
        unpack(data, length, out, output.length);
        byte[] text = out.toByteArray();
        System.arraycopy(text, 0, output, 0, text.length);
        return text.length;
    }

    private void unpack(byte[] data, int length, ByteArrayOutputStream out, int limit) {
        long bitsLeft = 8L * length;
        int pos = 0;
        int n = 32;
        long window = window(data, length, pos);
        while (out.size() < limit) {
            if (n <= 0) {
                pos += 4;
                window = window(data, length, pos);
                n += 32;
            }
            long code = (window >>> n) & 0xFFFFFFFFL;
            int top = (int) (code >>> 24);
            int len = codeLengths[top];
            long max;
            if (terminal[top]) {
                max = tableMax[top];
            } else {
                while (len < 32 && code < min32[len]) {
                    len++;
                }
                max = max32[len];
            }
            n -= len;
            bitsLeft -= len;
            if (bitsLeft < 0 || len == 0) {
                break;
            }
            int r = (int) ((max - code) >>> (32 - len));
            if (r < 0 || r >= phrases.length) {
                break;
            }
            if (!literal[r]) {
                // Marked first, so a phrase that refers to itself ends instead of recursing.
                literal[r] = true;
                ByteArrayOutputStream expanded = new ByteArrayOutputStream();
                unpack(phrases[r], phrases[r].length, expanded, Integer.MAX_VALUE);
                phrases[r] = expanded.toByteArray();
            }
            out.write(phrases[r], 0, Math.min(phrases[r].length, limit - out.size()));
        }
    }

    /**
     * The 8 bytes from pos, big-endian; bytes past length read as 0.
     */
    private static long window(byte[] data, int length, int pos) {
        long w = 0;
        for (int i = pos; i < pos + 8; i++) {
            w = (w << 8) | (i < length ? data[i] & 0xFF : 0);
        }
        return w;
    }
}
