/*
 * Drives an HtmlParser tokenizer in plain mode through a small state machine and turns its tokens
 * into a stream of integer result codes. A caller positions it with tryMatch or process, then
 * calls getStart repeatedly, reading getEnd, readToken, getBuffer and getFlags after each step.
 * The state field selects the step: two opening steps, a scanning state that reads tokens and
 * copies their text into buf1, short follow-up states after some tokens, and two closing steps
 * once the tokenizer reports status 2 or 3. After the closing steps every call returns 0. count
 * tracks the text column so that tabs expand to eight-column stops, and saveState and restoreState
 * carry state and count.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.library.reader.decode.EndianReader;
import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RunParser extends ParserState {
    public static final int MODE_NONE = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_SCAN = 2;
    public static final int MODE_SKIP = 3;
    public static final int MODE_QUOTED = 4;
    public static final int MODE_FIELD = 5;
    public static final int MODE_ESCAPE = 6;
    public static final int MODE_CLOSE = 7;
    public static final int MODE_END = 8;
    public static final int MODE_BREAK = 9;
    public static final int MODE_LAST = 8;
    /**
     * Eight spaces is the widest padding a single tab can need, so appendChars never asks for more
     * than this array holds.
     */
    public static final char[] SPACES = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Current step, read by getStart, getEnd and readToken: 0, 1 and 2 open, 5 scans, 6, 7 and 8
     * follow particular tokens, 3 and 4 close, and 9 is final.
     */
    private int state;
    /**
     * Column of the current text; it is the starting column for tab expansion, and token 15 resets
     * it to 0.
     */
    private int count;
    private int lastStatus;
    /**
     * One-element out-parameter that matchState fills with the matched token kind, which getEnd
     * later reads.
     */
    private int[] token = {0};
    private final TextBuffer buf1 = new TextBuffer();
    private TextStyle currentState;
    /**
     * buf2 holds a copy of the text during expandTabs so buf1 can be rebuilt, and buf3 holds each
     * slice copied between tabs.
     */
    private final TextBuffer buf2 = new TextBuffer();
    private final TextBuffer buf3 = new TextBuffer();
    private HtmlParser stack;

    /**
     * The tokenizer starts in the scan state with the plain handler, and tryMatch or process must
     * seek it before getStart is called.
     */
    public RunParser(BookReader reader) {
        this.stack = new HtmlParser(reader);
        this.stack.addHandler(Tables.HANDLER_PLAIN);
        this.stack.setState(Tables.SCAN_STATE);
    }

    /**
     * Position 0 starts the opening sequence, and any other position resumes directly in the
     * scanning state, keeping the tab column. This method always returns true.
     */
    public boolean tryMatch(int position, boolean checkTags, TextStyle base) {
        boolean result = true;
        this.currentState = base;
        if (position == 0) {
            this.state = 0;
            // lastStatus 1 makes getEnd report 0 in state 5 until a token has actually been read.
            this.lastStatus = 1;
            // The text starts at column 0, whatever an earlier pass left in the count.
            this.count = 0;
        } else {
            // Resuming skips the two opening steps.
            this.state = 5;
            this.lastStatus = 1;
        }
        this.stack.seek(position);
        // With checkTags set, the first step after a resumed position is taken here and its result
        // code is discarded.
        if (checkTags && position != 0) {
            getStart();
        }
        return result;
    }

    /**
     * restoredPosition and the saved stacks are ignored, and nothing is consumed before the first
     * getStart.
     */
    public void process(int position, int restoredPosition, TextStyle base, ShortStack savedTags, ElementStack savedStyles) {
        tryMatch(position, false, base);
    }

    /**
     * This is the tokenizer's position, which saveState records as its second int.
     */
    public int getDepth() {
        return this.stack.getPosition();
    }

    /**
     * Advances one step and returns the code getEnd then reports; it loops only when a token
     * matches no state or the tokenizer reports status 1.
     */
    public int getStart() {
        int[] result = new int[]{0};
        boolean cont;
        do {
            cont = false;
            switch (this.state) {
                // Opening sequence: the first two calls return 2, with readToken giving 1 and then
                // 2 and neither flag set.
                case 0:
                    this.state = 1;
                    return getEnd();
                case 1:
                    this.state = 2;
                    return getEnd();
                case 2:
                case 6:
                case 8:
                    this.state = 5;
                    // fall through
                case 5:
                    // Status 0 is a token, status 1 skips one input position and retries, and
                    // statuses 2 and 3 start the closing sequence.
                    this.lastStatus = this.stack.nextTokenWithLimit(result, HtmlParser.TOKEN_LIMIT);
                    switch (this.lastStatus) {
                        case 0:
                            if (!this.stack.matchState(result[0], this.token)) {
                                cont = true;
                                break;
                            }
                            switch (this.token[0]) {
                                case 13:
                                    // With more than one character, the text minus its last
                                    // character is returned first as code 1 through state 7, and
                                    // the next call returns 3 and counts one column for that last
                                    // character; a single-character token returns 3 at once.
                                    if (this.stack.totalLength() > 1) {
                                        this.state = 7;
                                        copyTokens();
                                        this.buf1.assignSlice(this.buf1, 0, this.buf1.getLength() - 1);
                                        this.count += this.buf1.getLength();
                                        break;
                                    }
                                    this.count++;
                                    break;
                                case 14:
                                    // Same split as token 13, but tabs are expanded from column
                                    // count before the last character is dropped; if nothing
                                    // remains, state 8 returns code 3 immediately.
                                    this.state = 7;
                                    copyTokens();
                                    expandTabs(this.count);
                                    this.buf1.assignSlice(this.buf1, 0, this.buf1.getLength() - 1);
                                    if (this.buf1.getLength() != 0) {
                                        this.count += this.buf1.getLength();
                                        break;
                                    }
                                    this.state = 8;
                                    this.count++;
                                    return getEnd();
                                case 15:
                                    // State 6 makes readToken return 32 with the entity flag set,
                                    // and the next call goes back to scanning.
                                    this.state = 6;
                                    this.count = 0;
                                    break;
                                case 17:
                                    // The state stays 5, so getEnd returns 1 and buf1 holds the
                                    // whole token text.
                                    copyTokens();
                                    this.count += this.buf1.getLength();
                                    break;
                                default:
                                    break;
                            }
                            return getEnd();
                        case 1:
                            this.stack.seek(this.stack.getPosition() + 1);
                            cont = true;
                            break;
                        case 2:
                        case 3:
                            this.state = 3;
                            break;
                        default:
                            break;
                    }
                    if (!cont) {
                        return getEnd();
                    }
                    break;
                // Second half of a split token: it returns 3, and state 8 resumes scanning on the
                // following call.
                case 7:
                    this.state = 8;
                    this.count++;
                    return getEnd();
                // Closing sequence: after status 2 or 3 the caller sees code 2 with readToken 2
                // and the tag flag, then code 2 with readToken 1, then 0 from then on.
                case 3:
                    this.state = 4;
                    return getEnd();
                case 4:
                    this.state = 9;
                    return getEnd();
                case 9:
                    return getEnd();
                default:
                    break;
            }
        } while (cont);
        return 0;
    }

    /**
     * Derives the code from state alone, or from lastStatus and token in state 5, so repeated
     * calls read no input.
     */
    public int getEnd() {
        switch (this.state) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return 2;
            case 5:
                switch (this.lastStatus) {
                    case 0:
                        switch (this.token[0]) {
                            case 13:
                                return 3;
                            case 14:
                                return 3;
                            case 15:
                                return 2;
                            case 17:
                                return 1;
                            default:
                                return 0;
                        }
                    case 1:
                    case 2:
                    case 3:
                        return 0;
                    default:
                        return 0;
                }
            case 7:
                return 1;
            case 8:
                return 3;
            case 9:
                return 0;
        }
        return 0;
    }

    public TextBuffer getBuffer() {
        return this.buf1;
    }

    /**
     * States 5, 7, 8 and 9 return 0 and leave both arrays unchanged.
     */
    public short readToken(boolean[] inTagOut, boolean[] inEntityOut) {
        switch (this.state) {
            case 1:
                inTagOut[0] = false;
                inEntityOut[0] = false;
                return 1;
            case 2:
                inTagOut[0] = false;
                inEntityOut[0] = false;
                return 2;
            case 3:
                inTagOut[0] = true;
                inEntityOut[0] = false;
                return 2;
            case 4:
                inTagOut[0] = true;
                inEntityOut[0] = false;
                return 1;
            case 6:
                inTagOut[0] = false;
                inEntityOut[0] = true;
                return 32;
            default:
                return 0;
        }
    }

    public TextStyle getFlags() {
        return this.currentState;
    }

    /**
     * A single token is assigned directly, and several tokens are concatenated after reserving
     * their total length.
     */
    private void copyTokens() {
        if (this.stack.tokenCount() == 1) {
            this.buf1.assignFrom(this.stack.tokenAt(0));
            return;
        }
        int length = this.stack.totalLength();
        this.buf1.clear();
        this.buf1.reserve(length);
        this.stack.appendTokensTo(this.buf1);
    }

    // Expands tabs to the next multiple of eight columns, starting at the given column.
    private void expandTabs(int column) {
        int lastEnd = 0;
        int tabCount = 0;
        int search = 0;
        boolean eof = false;
        int pos = 0;
        int endpos = this.buf1.getLength();
        // The first pass only counts tabs, so buf1 can be reserved once.
        while (search < endpos && !eof) {
            pos = this.buf1.indexOf('\t', search, -1);
            eof = pos == -1;
            if (!eof) {
                tabCount++;
                search = pos + 1;
            }
        }
        this.buf2.assignFrom(this.buf1);
        // Each tab becomes one to eight spaces, which adds at most seven characters.
        int maxsize = this.buf2.getLength() + (tabCount * 7);
        this.buf1.clear();
        this.buf1.reserve(maxsize);
        lastEnd = this.buf2.getLength() - 1;
        int w = column;
        search = 0;
        eof = false;
        while (search < this.buf2.getLength() && !eof) {
            pos = this.buf2.indexOf('\t', search, -1);
            eof = pos == -1;
            if (!eof) {
                lastEnd = pos;
                this.buf3.assignSlice(this.buf2, search, pos - search);
                this.buf1.appendBuffer(this.buf3);
                w += pos - search;
                // Pad reaches the next multiple of eight and is never zero. Starting at column 3,
                // "ab\tc" gives w 5 and pad 3, so "c" starts at column 8; at w 8 the pad is 8.
                int pad = 8 - (w & 7);
                this.buf1.appendChars(SPACES, pad);
                w += pad;
                search = pos + 1;
            }
        }
        // Appends the text after the last tab.
        this.buf3.assignSlice(this.buf2, lastEnd + 1, this.buf2.getLength() - (lastEnd + 1));
        this.buf1.appendBuffer(this.buf3);
    }

    /**
     * Each call returns a newly constructed stack.
     */
    public TagStack getAttributes() {
        return new TagStack();
    }

    /**
     * Writes four big-endian ints, 16 bytes in all: 12, the byte size of the three ints that
     * follow, then the tokenizer position, state and count.
     */
    public byte[] saveState() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(12);
        dos.writeInt(getDepth());
        dos.writeInt(this.state);
        dos.writeInt(this.count);
        return out.toByteArray();
    }

    /**
     * Accepts exactly eight bytes, read as state and then count, and leaves the tokenizer position
     * unchanged.
     */
    public void restoreState(byte[] data) throws IOException {
        if (data.length != 8) {
            throw new IOException("wrong parser state data");
        }
        EndianReader input = new EndianReader(data, true);
        this.state = input.readInt();
        this.count = input.readInt();
    }
}
