package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.decode.BookReader;
import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StreamParser extends ParserState {
    public static final int MODE_PLAIN = 0;
    public static final int MODE_TAG = 1;
    public static final int MODE_ENTITY = 2;
    public static final int MODE_ATTRIBUTE = 3;
    public static final int MODE_COMMENT = 4;
    public static final int MODE_DECLARATION = 5;
    private HtmlParser tokenizer;
    private int pendingMode;
    private ShortStack nodeStack = new ShortStack();
    private ElementStack stateStack = new ElementStack();
    private TextStyle currentState;
    private ShortStack lookahead = new ShortStack();
    private int lookaheadPos = 0;
    private int restoredPosition;
    private int lastResult;
    private short lastTag;
    private boolean lastClosing;
    private boolean lastSelfClosing;
    private TagStack pending = new TagStack();
    private short tag;
    private boolean closing;
    private boolean selfClosing;
    private final TextBuffer buffer = new TextBuffer();
    boolean[] appendNext = {false};
    int[] moreCount = {0};

    public StreamParser(BookReader reader) {
        this.tokenizer = new HtmlParser(reader);
        this.tokenizer.addHandler(Tables.HANDLER_FULL);
        this.tokenizer.setState(Tables.START_STATE);
        this.restoredPosition = -1;
    }

    public boolean tryMatch(int position, boolean checkTags, TextStyle base) {
        this.nodeStack.clear();
        this.lookahead.clear();
        this.lookaheadPos = 0;
        this.stateStack.clear();
        this.currentState = base;
        this.tag = 0;
        resetBuffer();
        resetPending();
        this.tokenizer.clearTokens();
        this.tokenizer.seek(position);
        this.pendingMode = 0;
        this.restoredPosition = -1;
        // No token is pending after a seek, so getEnd reports 0, as RunParser's does.
        this.lastResult = 0;
        if (position != 0) {
            this.nodeStack.push((short) 1);
            this.nodeStack.push((short) 2);
            this.stateStack.push(new TextStyle(base));
            this.stateStack.push(new TextStyle(base));
            return !checkTags || this.tokenizer.advanceToken();
        }
        return true;
    }

    public void process(int position, int restoredPosition, TextStyle base, ShortStack savedTags, ElementStack savedStyles) {
        this.lookahead.clear();
        this.lookaheadPos = 0;
        this.currentState = base;
        this.tag = 0;
        resetBuffer();
        resetPending();
        this.tokenizer.clearTokens();
        this.restoredPosition = restoredPosition;
        this.tokenizer.seek(position);
        this.pendingMode = 0;
        this.nodeStack = savedTags;
        this.stateStack = savedStyles;
        int diff = this.nodeStack.getSize() - this.stateStack.size();
        while (diff > 0) {
            this.nodeStack.pop();
            diff--;
        }
        while (diff < 0) {
            this.stateStack.pop();
            diff++;
        }
    }

    public int getDepth() {
        return this.tokenizer.getPosition();
    }

    public int getStart() {
        int result;
        if (this.lookaheadPos != this.lookahead.getSize()) {
            this.lastClosing = true;
            this.lastTag = this.lookahead.getAt(this.lookaheadPos++);
            this.lastSelfClosing = false;
            if (this.lookaheadPos == this.lookahead.getSize()) {
                this.lookahead.clear();
                this.lookaheadPos = 0;
            }
            if (getDepth() > this.restoredPosition) {
                this.nodeStack.pop();
                this.stateStack.pop();
            }
            this.lastResult = 2;
            return 2;
        }
        if (this.tag == 0) {
            int savedIndex = this.tokenizer.getPosition();
            result = scan();
            if (result == 2) {
                if (this.tag == 44) {
                    this.tag = 38;
                } else if (this.tag == 45) {
                    this.tag = 40;
                } else if (this.tag == 46 || this.tag == 47) {
                    result = 3;
                    this.tag = 0;
                }
            }
            if (result == 0 || result == 1 || result == 3) {
                this.lastResult = result;
                return result;
            } else if (result == 4 || !acceptTag(savedIndex)) {
                return 4;
            }
        } else {
            result = 2;
        }
        if (this.closing && getDepth() > this.restoredPosition) {
            this.nodeStack.pop();
            this.stateStack.pop();
        } else if (!this.selfClosing && getDepth() > this.restoredPosition) {
            this.nodeStack.push(this.tag);
            if (this.currentState != null) {
                TextStyle info;
                if (this.stateStack.size() > 0) {
                    info = new TextStyle(this.stateStack.top());
                } else {
                    info = new TextStyle(this.currentState);
                }
                info.applyTag(this.tag, this.pending);
                this.stateStack.push(info);
            }
        }
        this.lastResult = result;
        this.lastTag = this.tag;
        this.lastClosing = this.closing;
        this.lastSelfClosing = this.selfClosing;
        this.tag = 0;
        return 2;
    }

    public int getEnd() {
        return this.lastResult;
    }

    public TextBuffer getBuffer() {
        return this.buffer;
    }

    public short readToken(boolean[] isClosing, boolean[] isSelfClosing) {
        isClosing[0] = this.lastClosing;
        isSelfClosing[0] = this.lastSelfClosing;
        return this.lastTag;
    }

    public TextStyle getFlags() {
        return this.stateStack.size() > 0 ? this.stateStack.top() : this.currentState;
    }

    private void resetBuffer() {
        this.buffer.clear();
    }

    private void resetPending() {
        this.pending.clear();
    }

    private int scan() {
        int[] stateValue = new int[]{0};
        int[] tokenValue = new int[]{0};
        int phaseCode = this.pendingMode;
        int skipTag = 0;
        if (this.pendingMode == 1) {
            this.closing = true;
            this.tokenizer.setState(1);
        } else if (this.pendingMode == 5) {
            this.tokenizer.setState(0);
        } else {
            this.tokenizer.setState(this.tokenizer.getStartState());
        }
        byte status;
        do {
            int limitArg = Integer.MAX_VALUE;
            if (this.tokenizer.getState() == this.tokenizer.getStartState() && phaseCode == 0) {
                limitArg = HtmlParser.TOKEN_LIMIT;
            }
            status = this.tokenizer.nextTokenWithLimit(stateValue, limitArg);
            switch (status) {
                case (byte) 0:
                    if (this.tokenizer.matchState(stateValue[0], tokenValue)) {
                        if (tokenValue[0] != 16 && tokenValue[0] != 6) {
                            this.appendNext[0] = false;
                            this.moreCount[0] = 0;
                        }
                        switch (tokenValue[0]) {
                            case (byte) 1:
                            case (byte) 9:
                                this.selfClosing = tokenValue[0] == 9;
                                if (skipTag == 0) {
                                    if (this.tag == 49) {
                                        this.pendingMode = this.closing ? 0 : 5;
                                    }
                                    return 2;
                                }
                                this.tag = 0;
                                phaseCode = 0;
                                break;
                            case (byte) 4:
                                this.closing = true;
                                phaseCode = 1;
                                skipTag = 0;
                                break;
                            case (byte) 5:
                                this.closing = false;
                                skipTag = 0;
                                phaseCode = 1;
                                break;
                            case (byte) 6:
                                this.tokenizer.copyTokenText(this.buffer, false, false, this.appendNext[0]);
                                return askForMore(1, this.appendNext, this.moreCount);
                            case (byte) 7:
                            case (byte) 10:
                                switch (phaseCode) {
                                    case (byte) 1:
                                        skipTag = 1;
                                        this.tokenizer.setState(3);
                                        continue;
                                    case (byte) 4:
                                        flushPending(true, true);
                                        phaseCode = 2;
                                        continue;
                                    default:
                                        this.tokenizer.setState(3);
                                        continue;
                                }
                            case (byte) 8:
                                if (phaseCode != 3) {
                                    skipTag = 1;
                                    this.tokenizer.setState(3);
                                    break;
                                } else {
                                    phaseCode = 4;
                                    break;
                                }
                            case (byte) 11:
                                if (phaseCode == 3) {
                                    this.pending.empty = true;
                                    phaseCode = 2;
                                }
                                switch (phaseCode) {
                                    case (byte) 1:
                                        this.tag = this.tokenizer.lookupName();
                                        if (!OpcodeTable.isKnownTag(this.tag)) {
                                            this.tag = 0;
                                        }
                                        if (this.closing || this.tag == 0) {
                                            this.tokenizer.setState(3);
                                            skipTag = this.tag == 0 ? 1 : 0;
                                        } else {
                                            phaseCode = 2;
                                        }
                                        if (skipTag == 0) {
                                            resetPending();
                                        }
                                        continue;
                                    case (byte) 2:
                                        short saved = this.tokenizer.lookupName();
                                        boolean stop = saved == '\u0000';
                                        if (!stop) {
                                            this.pending.push(saved);
                                            phaseCode = 3;
                                            continue;
                                        } else {
                                            this.tokenizer.setState(2);
                                            continue;
                                        }
                                    case (byte) 4:
                                        phaseCode = 2;
                                        continue;
                                    default:
                                        continue;
                                }
                            case (byte) 16:
                                return askForMore(this.tokenizer.matchEntityToken(this.buffer, this.appendNext[0]), this.appendNext, this.moreCount);
                            case (byte) 18:
                                return 3;
                        }
                    }
                    break;
                case (byte) 1:
                    skipTag = 1;
                    this.pendingMode = 0;
                    this.appendNext[0] = false;
                    this.moreCount[0] = 0;
                    this.tokenizer.setState(3);
                    break;
                case (byte) 2:
                case (byte) 3:
                    return 0;
            }
        } while (status != (byte) 2);
        return 0;
    }

    // An ampersand or a combining mark after the token asks for more input, at most five times in a row.
    private int askForMore(int result, boolean[] flags, int[] counts) {
        char c = this.tokenizer.nextChar();
        if ((c == '&' || ((c >= 768 && c < 880) || ((c >= 8400 && c < 8448) || (c >= 65056 && c < 65072)))) && counts[0] < 5) {
            flags[0] = true;
            counts[0]++;
            return 4;
        }
        flags[0] = false;
        counts[0] = 0;
        return result;
    }

    private boolean acceptTag(int savedIndex) {
        if (this.closing && OpcodeTable.isVoid(this.tag)) {
            reset();
            return false;
        }
        boolean tagOpen = false;
        int size = this.nodeStack.getSize();
        byte candidate = OpcodeTable.getLevel(this.tag);
        if (OpcodeTable.isVoid(this.tag)) {
            this.selfClosing = true;
            if ((size != 0 && OpcodeTable.inMask(topLevel(), candidate)) || (size == 0 && candidate == OpcodeTable.levelHead)) {
                return true;
            }
            reset();
            return false;
        } else {
            if (this.closing || OpcodeTable.isAutoClosing(this.tag)) {
                tagOpen = true;
            }
            if (size != 0) {
                boolean nestedMatch;
                int pos = 0;
                boolean found = false;
                boolean isUnaryFlag = OpcodeTable.matchesByLevel(candidate) && !this.closing;
                do {
                    boolean match;
                    short node = nodeAt(pos);
                    byte level = OpcodeTable.getLevel(node);
                    if (isUnaryFlag) {
                        match = level == candidate;
                    } else {
                        match = node == this.tag;
                    }
                    nestedMatch = OpcodeTable.inTable(tagOpen, candidate, level);
                    if (match) {
                        found = true;
                    }
                    if (found || !nestedMatch) {
                        break;
                    }
                    pos++;
                } while (pos < size);
                if (found && (OpcodeTable.isAutoClosing(this.tag) || this.closing)) {
                    if (!this.closing) {
                        pos++;
                    }
                    for (int i = 0; i < pos; i++) {
                        this.lookahead.push(nodeAt(i));
                    }
                    return false;
                } else if (this.closing) {
                    reset();
                    return false;
                } else {
                    if (OpcodeTable.inMask(topLevel(), candidate)) {
                        if (this.tag == 44) {
                            for (int i2 = 0; i2 < this.nodeStack.getSize(); i2++) {
                                if (this.nodeStack.getAt(i2) == 44) {
                                    reset();
                                    return false;
                                }
                            }
                            if (0 == 0) {
                                reset();
                                return false;
                            }
                        } else if (OpcodeTable.isTablePart(this.tag)) {
                            this.selfClosing = false;
                        }
                        return true;
                    }
                    reset();
                    return false;
                }
            } else if (this.closing) {
                reset();
                return false;
            } else if (candidate == OpcodeTable.levelHtml || candidate == OpcodeTable.levelBody) {
                return true;
            } else {
                reset();
                return false;
            }
        }
    }

    public boolean flushPending(boolean closeOpt, boolean forceFlag) {
        boolean result = this.tokenizer.copyTokenText(this.pending.peekText(), closeOpt, forceFlag);
        if (result) {
            this.pending.empty = true;
        } else {
            this.pending.pop();
        }
        return result;
    }

    public void reset() {
        this.tag = 0;
        resetPending();
    }

    public byte topLevel() {
        return levelAt(0);
    }

    public byte levelAt(int position) {
        return OpcodeTable.getLevel(nodeAt(position));
    }

    public short peekTop() {
        return this.nodeStack.peek();
    }

    public short nodeAt(int position) {
        return this.nodeStack.peekAt(position);
    }

    public TagStack getAttributes() {
        return this.pending;
    }

    // Layout: size, position, node count, attribute count, node bytes, padded to four bytes.
    public byte[] saveState() throws IOException {
        int attrCount = 0;
        int nodeCount = this.nodeStack.getSize();
        int padding = 4 - ((nodeCount + attrCount) % 4);
        if (padding >= 4) {
            padding = 0;
        }
        int bufferSize = 12 + ((nodeCount * 1) + (attrCount * 1)) + padding;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize + 4);
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(bufferSize);
        dos.writeInt(getDepth());
        dos.writeInt(nodeCount);
        dos.writeInt(attrCount);
        for (int i = 0; i < nodeCount; i++) {
            dos.writeByte((byte) this.nodeStack.getAt(i));
        }
        for (int i2 = 0; i2 < padding; i2++) {
            dos.writeByte(0);
        }
        return out.toByteArray();
    }

    public void restoreState(byte[] data) {
    }
}
