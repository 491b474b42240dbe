/*
 * Keeps a stack of frames, each an opcode with the tags active at a text position, packed into an
 * int array plus a table of string attribute values, so the element state at a position can be
 * saved, copied and rebuilt. emit pushes a frame by draining a TagStack, and popIf drops the top
 * frame; both ignore positions earlier than the last one seen. decodeTo replays every frame from
 * the root into a ShortStack of opcodes and an ElementStack of styles. serialize writes the codes
 * and strings to bytes, and the byte-array constructor reads that layout back and recounts the
 * frames.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.library.reader.Anchor;
import com.ralvavex.common.library.reader.decode.EndianReader;
import com.ralvavex.common.cache.ElementStack;
import com.ralvavex.common.cache.TextStyle;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each frame is laid out as header, position, tag entries, trailer. Header and trailer both hold
 * packCode(op, argCount, size), where argCount is the frame's total int count and size the number
 * of strings it added, so the trailer alone tells popFrame how much to drop.
 */
public class CodeBuffer {

  public static final short OP_NOP = 0x0000;
  public static final short OP_PUSH = 0x0001;
  public static final short OP_NEW = 0x0002;
  public static final short OP_BRANCH = 0x0003;
  public static final short OP_CALL = 0x0004;
  public static final short OP_ELSE = 0x0005;
  public static final short OP_CASE = 0x0006;
  public static final short OP_GOTO = 0x0007;
  public static final short OP_IF = 0x0008;
  public static final short OP_INT = 0x0009;
  public static final short OP_BYTE = 0x000A;
  
  /**
   * Written after the string count and byte length; the byte-array constructor throws when the
   * marker read there differs.
   */
  private static final int MAGIC_VERSION = 0xfdea;

  private int[] codes;
  private int codeCount;
  /**
   * Number of frames held; decodeTo walks exactly this many.
   */
  private int depth;
  private StringTable strings;
  /**
   * Latest position accepted by emit or popIf, -1 when empty; calls with a smaller position are
   * ignored.
   */
  private int lastPosition;

  /**
   * Growable list of string attribute values used as a stack: emit appends a frame's strings and
   * popFrame removes them from the end.
   */
  private static class StringTable {
    private TextBuffer[] items;
    private int count;

    private StringTable() {
      items = new TextBuffer[8];
      count = 0;
    }

    /**
     * Shares the other table's TextBuffer objects and sizes the array to exactly count, so the
     * next add grows it; an empty source gets the default 8 slots.
     */
    private StringTable(StringTable other) {
      this.count = other.count;
      if (other.count > 0) {
        this.items = new TextBuffer[other.count];
      } else {
        this.items = new TextBuffer[8];
      }
      for (int i = 0; i < this.count; ++i) {
        this.items[i] = other.items[i];
      }
    }

    /**
     * Grows by doubling once only one free slot is left, e.g. at count 7 of 8 slots, then returns
     * the new entry's index, which emit packs into the upper half of the tag's code.
     */
    private int add(TextBuffer str) {
      if (count >= items.length - 1) {
        TextBuffer[] newItems = new TextBuffer[items.length << 1];
        for (int i = 0; i < items.length; ++i) {
          newItems[i] = items[i];
        }
        items = newItems;
      }
      items[count] = new TextBuffer(str);
      ++count;
      return count - 1;
    }

    /**
     * Counts two bytes per char, the same width the byte-array constructor uses when decoding
     * string bytes.
     */
    private int byteSize() {
      int byteSize = 0;
      for (int i = 0; i < count; ++i) {
        byteSize += (items[i].getLength() * 2);
      }
      return byteSize;
    }
    
    private TextBuffer get(int i) {
      return items[i];
    }

    /**
     * Only lowers count; later adds overwrite the dropped slots.
     */
    private void truncate(int numToTruncate) {
      count = count - numToTruncate;
    }
    
    private void clear() {
      count = 0;
    }
  }

  public CodeBuffer() {
    codes = new int[16];
    codeCount = 0;
    depth = 0;
    lastPosition = -1;
    strings = new StringTable();
  }

  /**
   * The code array is sized to exactly codeCount, so ensureCapacity reallocates on the next emit.
   */
  public CodeBuffer(CodeBuffer other) {
    codeCount = other.codeCount;
    codes = new int[codeCount];
    for (int i = 0; i < codeCount; ++i) {
      codes[i] = other.codes[i];
    }
    depth = other.depth;
    lastPosition = other.lastPosition;
    strings = new StringTable(other.strings);
  }
  
  /**
   * Reads the layout serialize writes: code count and codes, then string count, string byte
   * length, marker, the string bytes, padding to a multiple of four, and one length per string.
   * position becomes lastPosition.
   */
  public CodeBuffer(byte[] buffer, int position) throws Exception {
    final EndianReader streamReader = new EndianReader(buffer, true);

    int numCodes = streamReader.readInt();
    codes = new int[numCodes];
    codeCount = numCodes;
    depth = 0;
    lastPosition = position;
    strings = new StringTable();

    // depth is rebuilt by walking frames: at each header keyNum is loaded with that frame's int
    // count and counted down, so the next header comes when it reaches zero. E.g. frames of 5 and
    // 3 ints give headers at 0 and 5, depth 2.
    int keyNum = 0;
    for (int i = 0; i < numCodes; ++i) {
      codes[i] = streamReader.readInt();
      if (keyNum <= 0) {
        keyNum = argCountOf(codes[i]);
        depth += 1;
      }
      keyNum--;
    }

    int numStrings = streamReader.readInt();
    int stringBytesLength = streamReader.readInt();
    int codeVersionMarker = streamReader.readInt();
    if (codeVersionMarker != MAGIC_VERSION) throw new Exception("wrong encoding");
    
    byte[] stringBytes = streamReader.readBytes(stringBytesLength);
    
    // Pads to the next multiple of four: 6 string bytes need 2, while 8 give 4, which the next
    // line turns into 0.
    int stringPadBytes = 4 - stringBytesLength % 4;
    if (stringPadBytes >= 4) stringPadBytes = 0;
    streamReader.skip(stringPadBytes);
    
    char[] chars;
    String stringChars;
    int curpos = 0;
    for (int i = 0; i < numStrings; i++) {
      int len = streamReader.readInt();
      // A string whose length would run past the string bytes becomes empty, but curpos still
      // advances by its length.
      if (curpos+(len<<1) <= stringBytes.length) {
        chars = new char[len];
        for (int s = 0; s < len; ++s) {
          // Two bytes per char, high byte first; the low byte is masked so a negative byte does
          // not sign-extend into the high bits.
          chars[s] = (char) (((short) (stringBytes[curpos+(s << 1)] << 8)) + (((short) stringBytes[curpos+(s << 1) + 1]) & 0x00FF));
        }
        stringChars = new String(chars);
      }
      else stringChars="";
      strings.add(new TextBuffer(stringChars));
      curpos += len << 1;
    }
  }

  /**
   * Grows to twice the length plus the space needed, e.g. 16 slots with codeCount 14 and need 5
   * gives 37.
   */
  private void ensureCapacity(int spaceNeeded) {
    if (codeCount + spaceNeeded > codes.length) {
      int[] newCodes = new int[(codes.length * 2) + spaceNeeded];
      for (int i = 0; i < codes.length; ++i)
        newCodes[i] = codes[i];
      codes = newCodes;
    }
  }

  /**
   * op in bits 0-15, argCount in bits 16-23, size in bits 24-31; e.g. packCode(8, 5, 1) is
   * 0x01050008.
   */
  private static int packCode(short type, int argCount, int size) {
    return (((int)type) | (argCount << 16) | (size << 24));
  }

  private static short opOf(int code) {
    return (short) (code & 0x0000FFFF);
  }

  private static int argCountOf (int code) {
    return ((code >> 16) & 0x000000FF);
  }

  private static int sizeOf(int code) {
    return (code >>> 24);
  }

  private static short operandOf(int code) {
    return (short) (code & 0x0000FFFF);
  }

  /**
   * For a string attribute entry this is its index in the string table.
   */
  private static int upperHalf (int code) {
    return (code >>> 16);
  }
  
  /**
   * Fills the upper half with 0xFFFF. decodeTo tells entries apart by isStringAttribute, not by this value.
   */
  private static int packOpOnly(short op) {
    return packOp(op, 0x0000FFFF);
  }

  /**
   * Tag kind in the low half, a string index or 0xFFFF in the upper half.
   */
  private static int packOp(short type, int upperHalf) {
    return ((int) type | (upperHalf << 16));
  }

  /**
   * Pushes one frame for position, draining tagStack from its top: string attributes take one int
   * and a string slot, other tags with a resolved value take two ints, and tags resolving to -1
   * are popped without being stored. The capacity reserved, three plus two per tag, is the most
   * the loop can write.
   */
  public void emit(short opType, TagStack tagStack, int position) {
    if (position < lastPosition) return;
    lastPosition = position;

    int numTags = (tagStack == null) ? 0 : tagStack.getSize();
    ensureCapacity(3 + 2 * numTags);
    short current;

    depth += 1;

    // Starts at 3 for header, position and trailer, so argCount always equals the frame's int
    // count.
    int argCount = 3;
    int size = 0;
    int opCodeStartIndex = codeCount;
    // Placeholder header, rewritten at the end once argCount and size are known.
    codes[codeCount++] = packCode(opType, 2, 0);
    codes[codeCount++] = position;

    for (int i = numTags - 1; i >= 0; --i) {
      current = tagStack.peekKind();
      if (OpcodeTable.isStringAttribute(current)) {
        codes[codeCount++] = packOp(current, strings.add(tagStack.peekText()));
        size += 1;
        argCount += 1;
      } else {
        int presentation = tagStack.resolveTop();
        if (presentation != -1) {
          int tagCode = presentation;
          // values of tag 51 are stored in compact form, some of them under tag 91
          switch (current) {
            // Values 17 to 20 and 22 stay under tag 51 as codes 1 to 5, which decodeTo maps back;
            // values 23 to 29 are moved to tag 91 with new codes.
            case 51:
              switch (presentation) {
                case 17:
                  tagCode = 1;
                  break;
                case 18:
                  tagCode = 3;
                  break;
                case 19:
                  tagCode = 2;
                  break;
                case 20:
                  tagCode = 4;
                  break;
                case 22:
                  tagCode = 5;
                  break;
                case 23:
                  tagCode = 0;
                  current = 91;
                  break;
                case 24:
                  tagCode = 1;
                  current = 91;
                  break;
                case 25:
                  tagCode = 2;
                  current = 91;
                  break;
                case 26:
                  tagCode = 3;
                  current = 91;
                  break;
                case 27:
                  tagCode = 9;
                  current = 91;
                  break;
                case 28:
                  tagCode = 10;
                  current = 91;
                  break;
                case 29:
                  tagCode = 4;
                  current = 91;
                  break;
              }
              break;
          }
          codes[codeCount++] = packOpOnly(current);
          codes[codeCount++] = tagCode;
          argCount += 2;
        }
      }
      tagStack.pop();
    }

    // The trailer repeats the header so popFrame can find the frame's size at the top of the
    // array.
    codes[codeCount++] = packCode(opType, argCount, size);
    codes[opCodeStartIndex] = packCode(opType, argCount, size);
  }

  /**
   * Drops the top frame unless position is earlier than the last one, or equal to it while the top
   * frame's op differs from opType.
   */
  public void popIf(short opType, int position) {
    if (position < lastPosition) return;
    if (position == lastPosition && CodeBuffer.opOf(peekCode()) != opType) return;

    lastPosition = position;
    // An empty buffer has no frame to pop, whatever the op.
    if (codeCount > 0) {
      popFrame();
    }
  }

  /**
   * Reads the trailer on top, then drops that many ints and as many strings as the frame added,
   * keeping codes and strings in step.
   */
  private void popFrame() {
    int code = peekCode();
    dropCodes(CodeBuffer.argCountOf(code));
    depth -= 1;
    strings.truncate(CodeBuffer.sizeOf(code));
  }

  private void dropCodes(int numToTruncate) {
    codeCount -= numToTruncate;
  }

  /**
   * Array capacity is kept; only the counters are cleared.
   */
  public void reset() {
    codeCount = 0;
    depth = 0;
    strings.clear();
    lastPosition = -1;
  }

  /**
   * Returns 0 when empty, which opOf reads as OP_NOP.
   */
  private int peekCode() {
    int code = 0;
    if (codeCount > 0) {
      code = codes[codeCount - 1];
    }
    return code;
  }
  
  /**
   * Rebuilds both stacks from the root, layering each frame's tags on the previous style.
   * anchorOut needs at least one slot when a frame has opcode 48.
   */
  public void decodeTo(ShortStack tagStack, ElementStack elemStack, TextStyle rootStyle, Anchor[] anchorOut) {
    TagStack tempTags = new TagStack();
    int next = 0;
    int numTags;

    tagStack.clear();
    elemStack.clear();

    tagStack.push((short) 1);
    elemStack.push(new TextStyle(rootStyle));

    int base = 0;
    int pos;

    // base is each frame's header index; frames are read in order from index 0.
    for (pos = 0; pos < depth; ++pos) {
      // Each frame starts from a copy of the style below it, so tags accumulate on top of the root
      // style.
      TextStyle prevStyle = new TextStyle(elemStack.top());

      tempTags.clear();
      short opcode = opOf(codes[base]);
      int args = argCountOf(codes[base]);
      int size = sizeOf(codes[base]);
      next = base + 1;

      // argCount is 3 plus one per string tag plus two per other tag, and size counts string tags,
      // so this gives the tag count. E.g. one string tag and two others: args 8, size 1,
      // (8+1-3)>>1 = 3.
      numTags = (args + size - 3) >> 1;
      short op;
      for (int i = 0; i < numTags; ++i) {
        next++;
        op = operandOf(codes[next]);
        if (OpcodeTable.isStringAttribute(op)) {
          tempTags.push(op);
          int stringIndex = upperHalf(codes[next]);
          tempTags.peekText().assignFrom(strings.get(stringIndex));
        } else {
          next++;
          switch (operandOf(codes[next - 1])) {
            case 51:
              // expand the compact form written by emit
              short value;
              switch (codes[next] & 0xFFFF) {
                case 1:
                  value = 17;
                  break;
                case 2:
                  value = 19;
                  break;
                case 3:
                  value = 18;
                  break;
                case 4:
                  value = 20;
                  break;
                case 5:
                  value = 22;
                  break;
                default:
                  value = (short) (codes[next] & 0xFFFF);
                  break;
              }
              tempTags.push(op, value);
              break;
            default:
              tempTags.push(op, codes[next]);
              break;
          }
        }
      }

      // next is on the frame's last tag int; skipping it and the trailer lands on the next header.
      next += 2;
      prevStyle.applyTag(opcode, tempTags);
      // A parsed anchor underlines the style and is stored in anchorOut's first slot; a later such
      // frame overwrites it.
      if (opcode == 48) {
        Anchor anchor = new Anchor(0);
        if (anchor.parse(tempTags)) {
          prevStyle.applyUnderline();
          anchorOut[0] = anchor;
        }
      }
      tagStack.push(opcode);
      elemStack.push(prevStyle);

      base = next;
    }
  }

  public int getPosition() {
    return lastPosition;
  }

  /**
   * Writes the layout the byte-array constructor reads back; the per-string lengths follow the
   * string bytes and padding.
   */
  public byte[] serialize() throws IOException {
    // max length needed
    
    int stringBytesLength = strings.byteSize();
    
    int stringPadBytes = 4 - stringBytesLength % 4;
    if (stringPadBytes >= 4) stringPadBytes = 0;

    int numStrings = strings.count;
    // Only the stream's initial capacity; the stream grows if more is written.
    int bufferLen = 4 + codeCount * 4 +
                    12 + // stringCount(int), stringSize(int), magic(int)
                    stringBytesLength + stringPadBytes +
                    numStrings * 4; // one length per string
    ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferLen);
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(codeCount);
    for (int i = 0; i < codeCount; ++i) {
      dos.writeInt(codes[i]);
    }
    dos.writeInt(numStrings);
    dos.writeInt(stringBytesLength);
    dos.writeInt(MAGIC_VERSION);
    for (int i = 0; i < numStrings; i++) {
      strings.get(i).writeTo(dos);
    }
    for (int i = 0; i < stringPadBytes; i++) {
      dos.writeByte(0);
    }
    for (int i = 0; i < numStrings; ++i) {
        dos.writeInt(strings.items[i].getLength());
    }
    return baos.toByteArray();
  }
}
