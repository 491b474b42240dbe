package com.ralvavex.common.library.reader.decode;

import com.ralvavex.common.filesystem.RecordComparator;

/**
 * Orders the annotation file: the header, payload and DATA records in arrival order, then the
 * item records by start and end. AnnotationStore.findItems scans from the top down and stops at
 * the first record that is not an item.
 */
public class HeaderComparator implements RecordComparator {
    public int compare(byte[] i0, byte[] i1) {
        boolean item0 = Annotation.isItem(i0);
        boolean item1 = Annotation.isItem(i1);
        if (item0 != item1) {
            return item0 ? 1 : -1;
        }
        if (!item0) {
            return 0;
        }
        int c = compareInts(EndianReader.readIntAt(i0, 8, true), EndianReader.readIntAt(i1, 8, true));
        return c != 0 ? c : compareInts(EndianReader.readIntAt(i0, 12, true), EndianReader.readIntAt(i1, 12, true));
    }

    private static int compareInts(int a, int b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }
}
