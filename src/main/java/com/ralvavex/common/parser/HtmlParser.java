/*
 * Pulls paged book text from a BookReader and runs a trie matcher over it, recording the
 * characters each match consumes as TextBuffer tokens that may span several pages. State is shared
 * across calls: the current page, the offset of the next page to load, the inherited index into
 * the page's text, and the token list. nextToken clears the tokens and fills them again.
 * copyTokenText, matchEntityToken and lookupName then read that token list: they strip quotes,
 * decode numeric entities through CharClass, and decode named entities and names through the
 * Scanner tables. seek and advanceToken move the read point between tokens.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.library.reader.decode.BookReader;
import java.util.Vector;

class HtmlParser
extends TrieMatcher.MatchState
implements Tables {
    /**
     * Modes for scanEntity and decodeEntity: before or after the '&' (or '#') marker has been
     * seen.
     */
    public static final byte BEFORE_MARK = 1;
    public static final byte AFTER_MARK = 2;
    
    public static final int NO_MATCH = 1;
    public static final int END_OF_TEXT = 2;
    public static final int STATE_5 = 4;
    public static final int STATE_6 = 5;
    public static final int STATE_7 = 6;
    public static final int STATE_8 = 7;
    public static final int STATE_9 = 8;
    public static final int STATE_10 = 9;
    public static final int STATE_11 = 10;
    public static final int STATE_12 = 11;
    public static final int STATE_13 = 12;
    public static final int STATE_14 = 13;
    public static final int STATE_15 = 14;
    public static final int STATE_16 = 15;
    public static final int STATE_17 = 16;
    public static final int STATE_18 = 17;
    public static final int STATE_19 = 18;
    public static final int STATE_20 = 19;
    public static final int STATE_21 = 20;
    public static final int STATE_22 = 21;
    public static final int STATE_23 = 22;
    public static final int STATE_24 = 23;
    public static final int STATE_25 = 24;
    public static final int STATE_26 = 25;
    public static final int STATE_27 = 26;
    public static final int STATE_28 = 27;
    public static final int STATE_29 = 28;
    public static final int STATE_30 = 29;
    public static final int STATE_31 = 30;
    public static final int STATE_32 = 31;
    public static final int STATE_33 = 32;
    public static final int STATE_34 = 33;
    public static final int STATE_35 = 34;
    public static final int STATE_36 = 35;
    public static final int STATE_37 = 36;
    public static final int STATE_38 = 37;
    public static final int STATE_39 = 38;
    public static final int STATE_40 = 39;
    public static final int STATE_41 = 40;
    public static final int STATE_42 = 41;
    public static final int STATE_43 = 42;
    public static final int STATE_44 = 43;
    public static final int STATE_45 = 44;
    public static final int STATE_46 = 45;
    public static final int STATE_47 = 46;
    public static final int STATE_48 = 47;
    public static final int STATE_49 = 48;
    public static final int STATE_50 = 49;
    public static final int STATE_51 = 50;
    public static final int STATE_52 = 51;
    public static final int STATE_53 = 52;
    public static final int STATE_54 = 53;
    public static final int STATE_55 = 54;
    public static final int STATE_56 = 55;
    public static final int STATE_57 = 56;
    public static final int STATE_58 = 57;
    public static final int STATE_59 = 58;
    public static final int STATE_60 = 59;
    public static final int STATE_61 = 60;
    public static final int STATE_62 = 61;
    public static final int STATE_63 = 62;
    public static final int STATE_64 = 63;
    public static final int STATE_65 = 64;
    public static final int STATE_66 = 65;
    public static final int STATE_67 = 66;
    public static final int STATE_68 = 67;
    public static final int STATE_69 = 68;
    public static final int STATE_70 = 69;
    public static final int STATE_71 = 70;
    public static final int STATE_72 = 71;
    public static final int STATE_73 = 72;
    public static final int STATE_74 = 73;
    public static final int STATE_75 = 74;
    public static final int STATE_76 = 75;
    public static final int STATE_77 = 76;
    public static final int STATE_78 = 77;
    public static final int STATE_79 = 78;
    public static final int STATE_80 = 79;
    public static final int STATE_81 = 80;
    public static final int STATE_82 = 81;
    public static final int STATE_83 = 82;
    public static final int TOKEN_LIMIT = 30;
    
    /**
     * The page being read. Null means the next access must load the page at position.
     */
    BookReader.Page buffer;
    private BookReader source;
    /**
     * Source offset to request on the next page load, either set by seek or moved past each loaded
     * record.
     */
    private int      position;

    /**
     * Character spans of the current token, one per page crossed until loadNextPage merges them.
     * Cleared at the start of each nextToken.
     */
    public final Vector tokens = new Vector();
    
    
    private TrieMatcher matcher;
    
     
    public HtmlParser(BookReader source)
    {
        matcher = new TrieMatcher();
        this.source = source;
    }


    /**
     * Dropping the page means the next read loads from offset, and index is then reset from that
     * page's charOffset.
     */
    public void seek(int offset)
    {
        buffer   = null;
        position = offset;
    }

    
    /**
     * Moves to the next tag boundary and returns true at once if already on '<' or just after '>'.
     * Otherwise it scans across pages for '<' or '>', noting the source offset of the first
     * whitespace seen. Returns false only when no page can be loaded at the start.
     */
    public boolean advanceToken()
    {
      if (buffer == null && !loadNextPage()) {
        return false;
      }
      if (buffer.text[index] == '<' || (index > 0 && buffer.text[index - 1] == '>')) {
        return true;
      }

      boolean done       = false,
              scan_space = false;
      int     space      = -1;

      while (!done)
      {
        int    i;
        char     ch = '\0';
        boolean  exit = false;
       
        for (i = index; i < buffer.length; i++)
        {
          if ((ch = buffer.text[i]) == '<' ||
              ch == '>') {
            exit = true;
            break;
          }
          if (!scan_space && (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t'))
          {
            // Converts the page character index to a source offset, either through utf8Index or as
            // startOffset plus i. For example, startOffset 1000 and i 5 with no utf8Index gives
            // 1005.
            space = (buffer.utf8Index == null ? (
                    buffer.startOffset + i) : (
                    buffer.
                    utf8Index.offsetOf(buffer.startOffset, i)
                    ));
            scan_space = true;
          }
        }
        // index stays on the delimiter, or at the page end when none was found.
        index = i;
        if (exit)
        {
          switch (ch)
          {
            case '<':
            // Back up to the first whitespace seen before the tag.
            if (scan_space)
            {
              // The whitespace lies on an earlier page, so the page is dropped and the next load
              // requests that offset.
              if (space < buffer.startOffset)
              {
                position = space;
                buffer   = null;
              } else
              {
                // The whitespace is on this page, so index is moved back to it.
                index = space - buffer.startOffset;
              }
            }
            break;

            case '>':
            // The '>' is consumed, so reading resumes just after it.
            index++;
          }
          done = true;
        } else if (!loadNextPage())
        {
          // Pages ran out mid-scan; the method still returns true.
          break;
        }
      }
      // A fully read page is dropped so the next access loads the following record from position.
      if ((buffer != null) && (index == buffer.length))
        buffer = null;
      return true;
    }

    
    /**
     * Source offset of the read point; with no page loaded it is the pending position.
     */
    public int getPosition()
    {
      if (buffer == null)
        return position;
      return ((buffer.utf8Index == null)
              ? (buffer.startOffset + index)
              : (buffer.utf8Index.offsetOf(buffer.startOffset, index)));
    }


    public void addHandler(Table handler)
    {
      matcher.load(handler);
    }


    public byte nextToken(int [] result)
    {
      return nextTokenWithLimit(result, Integer.MAX_VALUE);
    }


    /**
     * The limit is stored in the inherited remaining field before matching; nextToken passes
     * Integer.MAX_VALUE.
     */
    byte nextTokenWithLimit(int [] result, int limit)
    {
      resetMatch();
      // Returns END_OF_TEXT (2) when no page is available, NO_MATCH (1) when nothing matched, and 0
      // with result[0] set on a match.
      if (buffer == null && !loadNextPage())
        return END_OF_TEXT;
      boolean done = false;
      // i marks where the current token's characters begin on this page.
      int     i = index;

      this.remaining = limit;
      // Each page the matcher runs off without a result becomes a token. The next loadNextPage
      // merges these into one token.
      while (!matcher.match(buffer.text, buffer.length - index, this))
      {
    	  tokens.addElement(new TextBuffer(buffer.text, i, index - i));
    	  if (!loadNextPage())
    	  {
    		  done = true;
    		  break;
    	  }
    	  // After a load, index is the new page's charOffset, so the next span starts there.
    	  i = index;
      }
      //
      // Capture the characters left after the last page was matched.
      //
      if ((i != index) && !done)
      {
        tokens.addElement(new TextBuffer(buffer.text, i, index - i));
      }
      if ((buffer != null) && (index == buffer.length))
        buffer = null;
      // A negative last value means the matcher accepted nothing.
      if (matcher.getLastValue() < 0)
        return NO_MATCH;
      result[0] = matcher.getLastValue();
      return 0;
    }


    void clearTokens()
    {
      tokens.setSize(0);
    }


    /**
     * Peeks at the current character without advancing, giving '\0' when no page is available or
     * the page is used up.
     */
    char nextChar()
    {
      if (buffer == null && !loadNextPage())
        return '\0';
      if (index >= buffer.length)
        return '\0';
      return buffer.text[index];
    }


    /**
     * Runs before every token, so the token list only ever holds the current token.
     */
    private void resetMatch()
    {
      matcher.reset();
      clearTokens();
    }


    public void setState(int state)
    {
      matcher.setState(state);
    }


    public int getState()
    {
      return matcher.getState();
    }


    public int getStartState()
    {
      return matcher.getStart();
    }


    public boolean matchState(int result, int [] code)
    {
      return matchState(result, code, null);
    }


    /**
     * Fetches the node for result, then reads its flags with bit 0x20 masked off. Values 0 and 1
     * copy node.value into code[0] and return true, with value 1 also setting autoRemove[0]; any
     * other value returns false and leaves code untouched. For example, flags 0x21 switch state,
     * set autoRemove and return the value.
     */
    public boolean matchState(int result, int [] code, boolean [] autoRemove)
    {
      Node node = matcher.getResult(result);

      // Bit 0x20 marks a node that switches the matcher to its next state.
      if ((node.flags & 0x20) != 0)
        matcher.setState(node.next);
      if (autoRemove != null)
        autoRemove[0] = ((node.flags & ~0x20) == 1);
      switch (node.flags & ~0x20)
      {
        case 0:
        case 1:
        code[0] = node.value;
        return true;
      }
      return false;
    }


    public int tokenCount()
    {
      return tokens.size();
    }


    public TextBuffer tokenAt(int i)
    {
      return (TextBuffer)tokens.elementAt(i);
    }


    public int totalLength()
    {
      int length = 0;

      for (int i = 0; i < tokens.size(); i++)
      {
        length += ((TextBuffer)tokens.elementAt(i)).getLength();
      }
      return length;
    }


    public void appendTokensTo(TextBuffer buffer)
    {
      int limit = tokens.size();

      for (int i = 0; i < limit; i++) {
        buffer.appendBuffer((TextBuffer)tokens.elementAt(i));
      }
    }


    /**
     * Copies from token s_tok at s_off up to token e_tok at e_off, exclusive; s_off applies only
     * to the first token. For example, tokens "ab" and "cde" with (0, 1, 1, 2) give "b" then "cd",
     * which is "bcd".
     */
    public void copyTokens(TextBuffer buffer, int s_tok, int s_off, int e_tok, int e_off)
    {
      for (int i = s_tok; i < e_tok; i++)
      {
        TextBuffer token = (TextBuffer)tokens.elementAt(i);

        buffer.appendRange(token, s_off, token.getLength() - s_off);
        s_off = 0;
      }
      buffer.appendRange(
        (TextBuffer)tokens.elementAt(e_tok), s_off, e_off - s_off);
    }


    /**
     * Feeds the tokens in order through the name table from NAME_ROOT. The result starts at 0 and
     * is whatever matchToken leaves in it.
     */
    public short lookupName()
    {
      int [] idx = new int[] {Scanner.NAME_ROOT};
      return lookupTable(Scanner.NAME_TABLE, idx);
    }


    public short lookupTable(short [][] table, int [] index)
    {
      short [] value = new short[] {0};

      for (int i = 0; i < tokens.size(); i++)
      {
        if (Scanner.matchToken((TextBuffer)tokens.elementAt(i),
                               table, index, value))
          break;
      }
      return value[0];
    }


    public void closeBook()
    {
    }


    /**
     * Requests the page at position. On success it resets index to the page's charOffset and
     * advances position past the record. On failure buffer becomes null and position is unchanged.
     */
    public boolean loadNextPage()
    {
      buffer = source.getPage(position);
      if (buffer != null) {
        // Merge the tokens collected so far into a single one.
        if (tokens.size() > 0)
        {
          TextBuffer tok = new TextBuffer(totalLength());

          appendTokensTo(tok);
          tokens.setSize(0);
          tokens.addElement(tok);
        }
        index    = buffer.charOffset;
        position = buffer.startOffset + buffer.recordSize;
        return  true;
      }
      return  false;
    }


    boolean copyTokenText(TextBuffer buffer, boolean do_entities, boolean strip_quote)
    {
      return copyTokenText(buffer, do_entities, strip_quote, false);
    }


    /**
     * Every return path yields true. An empty result clears the buffer unless append is set, and
     * text without decodable entities is copied or appended as it is.
     */
    boolean copyTokenText(TextBuffer buffer, boolean do_entities, boolean strip_quote, boolean append)
    {
      int       start           = 0;
      int       end = tokenCount() - 1;
      TextBuffer last = tokenAt(end);

      // Without strip_quote the tokens are used as they stand.
      if (!strip_quote)
        ;
      else
      {
        TextBuffer first = tokenAt(start);
        // One trailing quote is cut from the last token, then one leading quote from the first.
        // For example, a single token "\"ab\"" becomes "\"ab" and then "ab".
        int         ch = last.charAt(last.getLength() - 1);

        if (ch == '\'' || ch == '"')
        {
          if (last.getLength() == 1)
          {
            tokens.removeElementAt(end);
            // Removing a one-character last token moves end back, leaving last null if no token
            // remains.
            last = (--end < 0) ? null : tokenAt(end);
          }
          else
            last.setLength(last.getLength() - 1);
        }
        if (first.getLength() > 0 &&
            ((ch = first.charAt(0)) == '\'' || ch == '"'))
        {
          if (first.getLength() == 1)
          {
            first.setLength(0);
            first = ((++start < tokens.size())
                     ? tokenAt(start)
                     : null);
          }
          else
          {
            first.offset++;
            first.setLength(first.getLength() - 1);
          }
        }
      }

      int length = totalLength();

      if (length == 0)
      {
        if (!append)
          buffer.clear();
        return true;
      }

      // Text shorter than three characters skips entity decoding and is copied literally.
      if (do_entities && length >= 3)
      {
        int [] ptr     = new int[] {start, 0, 0, 0, 0, 0};
        boolean[] found = new boolean[] {false};
        boolean[] value = new boolean[] {false};
        // s_tok and s_off mark the start of the text not yet copied to the buffer.
        int s_tok = start;
        int s_off = 0;
        boolean inited = false;
        char[] code = new char[] {' '};

        while (scanEntity(ptr, found, value))
        {
          // The output buffer is only prepared once an entity is found, so text without entities
          // takes the plain copy below.
          if (!inited)
          {
            if (!append)
              buffer.clear();
            buffer.reserve(length);
            inited = true;
          }
          // Copies the text that comes before the '&'.
          copyTokens(buffer, s_tok, s_off, ptr[0], ptr[1]);
          int match;
          if ((match = decodeEntity(ptr[4], ptr[5], ptr[2], ptr[3], found[0], value[0], code)) != 0)
          {
            // 32767 means the decoded character is in code[0]; any other nonzero value is a table
            // code turned into a character by Scanner.toChar.
            if (match == 32767) {
              buffer.appendChars(code, 1);
            }
            else {
              buffer.appendChar(Scanner.toChar(match));
            }
            // On success, copying and scanning both resume just after the entity.
            s_tok = ptr[2];
            s_off = ptr[3];
            ptr[0] = s_tok;
            ptr[1] = s_off;
          } else
          {
            // On failure the '&' stays the start of the uncopied text, so the entity is later
            // copied literally while scanning resumes after its end.
            s_tok  = ptr[0];
            s_off  = ptr[1];
            ptr[0] = ptr[2];
            ptr[1] = ptr[3];
          }
        }
        if (inited)
        {
          // Copies whatever follows the last entity up to the end of the last token.
          if (last != null)
            copyTokens(buffer, s_tok, s_off, end, last.getLength());
          return true;
        }
      }
      // Several tokens are concatenated; a single token is assigned or appended directly.
      if (end > start)
      {
        if (!append)
          buffer.clear();
        buffer.grow(length);
        appendTokensTo(buffer);
      } else
      {
        if (append)
          buffer.appendSlice(tokenAt(start));
        else
          buffer.assignFrom(tokenAt(start));
      }
      return true;
    }


    /**
     * Decodes only the first entity found, and the buffer then gets just that one character, not
     * the text around it. If there is no entity or it does not decode, all token text is copied
     * without decoding. The return value is 1 on both paths.
     */
    public int matchEntityToken( TextBuffer buffer, boolean append )
    {
      int  [] ptr    = new int[]  {0, 0, 0, 0, 0, 0};
      boolean [] found = new boolean[] {false};
      boolean [] value = new boolean[] {false};
      char    [] code  = new char[] {' '};
      int         match;

      if (scanEntity(ptr, found, value) &&
          (match = decodeEntity(ptr[4], ptr[5], ptr[2], ptr[3], found[0], value[0], code)) != 0)
      {
        if (match == 32767) {
          if (!append)
            buffer.clear();
          buffer.append(code[0]);
        }
        else if (append)
        {
          buffer.append(Scanner.toChar(match));
        }
        else
        {
          char [] b = new char[1];
          b[0] = Scanner.toChar(match);
          buffer.assign(b);
        }
        return 1;
      }
      return copyTokenText(buffer, false, false, append) ? 1 : 0;
    }


    // Looks for the next '&' entity starting at ptr[0]/ptr[1]. On return
    // ptr[0..1] hold the '&' position, ptr[2..3] the end of the entity and
    // ptr[4..5] the start of its name; fin tells whether it ended with ';'
    // and num whether it contained '#'.
    boolean scanEntity(int [] ptr, boolean [] fin, boolean [] num)
    {
      // A scan position at the end of a token moves to the start of the next one.
      if (((TextBuffer)tokens.elementAt(ptr[0])).getLength() == ptr[1])
      {
        ptr[0]++;
        ptr[1] = 0;
      }
      int last_tok = tokens.size() - 1;
      TextBuffer last = (TextBuffer)tokens.elementAt(last_tok);
      int  l_len = last.getLength();
      // A position past the last token means there is no entity left.
      if (ptr[0] > last_tok)
        return false;

      int      start = 0, off = 0;
      boolean  found = false;
      int      idx = BEFORE_MARK;

      for (int i = ptr[0], j; i <= last_tok; i++)
      {
        TextBuffer  word = (TextBuffer)tokens.elementAt(i);

        j = ptr[1];
        int limit = i == last_tok ? (l_len - ptr[1])
                    : (word.getLength() - ptr[1]);

        for (int offset = 0; offset < limit; offset++)
        {
          char ch = word.charAt(j++);

          if (found) {
            break;
          }
          switch (idx)
          {
            case BEFORE_MARK:
            if (ch == '&')
            {
              start = i;
              // off records where the '&' sits, and ptr[4..5] the character after it, which may
              // equal the token's length. For example, '&' at offset 3 of token 1 gives (1, 3) and
              // (1, 4).
              off   = ptr[1] + offset;
              ptr[4] = i;
              ptr[5] = ptr[1] + offset + 1;
              num[0] = false;
              idx = AFTER_MARK;
            }
            break;

            case AFTER_MARK:
            if (ch == ';') {
              fin[0] = true;
              found = true;
              ptr[2] = i;
              // The end is recorded one past the ';'.
              ptr[3] = ptr[1] + offset + 1;
            }
            else if (ch == '#') {
              num[0] = true;
            } else if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                          (ch >= '0' && ch <= '9'))) {
			   // Any other non-alphanumeric character ends the entity without ';', with the end
			   // recorded one past that character.
			   fin[0] = false;
              ptr[2] = i;
              ptr[3] = ptr[1] + offset + 1;
              found = true;
            }
            break;
          }
        }
        if (found) {
          break;
        }
        // Tokens after the first are scanned from offset 0.
        ptr[1] = 0;
      }

      // An entity still open at the end of the text runs to its end.
      if (!found && idx == AFTER_MARK &&
      		(ptr[4] < last_tok ||
      		(ptr[4] == last_tok && ptr[5] < l_len))) {
      	fin[0] = false;
        found = true;
        ptr[2] = last_tok;
        ptr[3] = l_len;
      }

	  // ptr[0..1] return the '&' position, and both stay 0 when no '&' was seen.
	  ptr[0] = start;
	  ptr[1] = off;
      return found;
    }


    // Numeric entities are decoded directly, named ones through the table.
    public int decodeEntity(int s_tok, int s_off, int e_tok, int e_off, boolean fin, boolean num, char []out)
    {
      if (fin)
      {
        // With fin the end is moved back to exclude the ';', stepping into the previous token when
        // needed. For example, ';' at offset 0 of token 2 gives e_off 1, and with token 1 of
        // length 5 the end becomes (1, 5).
        if (e_off <= 1)
        {
          TextBuffer word = (TextBuffer)tokens.elementAt(--e_tok);

          e_off = (word.getLength() + e_off) - 1;
        } else
        {
          --e_off;
        }
      }
      if (num) {
        int  decimal = 0;
        boolean  failed  = false;
        // The range starts just after '&', so the first character must be '#' and the rest decimal
        // digits. In "&#x41;" the 'x' makes the parse fail.
        int  mode   = BEFORE_MARK;

        for (int i = s_tok; i <= e_tok; i++)
        {
          TextBuffer  word = (TextBuffer)tokens.elementAt(i);
          int  j = s_off;
          int limit = i == e_tok ? (e_off - s_off)
                      : (word.getLength() - s_off);

          for (int k = 0; k < limit; k++) {
            char ch = word.charAt(j++);
            switch (mode)
            {
              case BEFORE_MARK:
              if (ch == '#')  {
                mode = AFTER_MARK;
                break;
              }
              failed = true;
              break;

              case AFTER_MARK:
              if (ch >= '0' && ch <= '9')
                decimal = decimal * 10 + (ch - '0');
              else
                failed = true;
              break;
            }
            if (failed)
              break;
          }
          if (failed) {
            break;
          }
          // Later tokens are read from offset 0.
          s_off = 0;
        }
        if (!failed) {
          // For example, "&#65;" gives 65, which is cast directly to 'A'; codes from 160 up go
          // through CharClass.
          if (decimal < 160) {
            out[0] = (char) decimal;
          }
          else {
            out[0] = CharClass.fromCode(decimal);
          }
		  
		  // Whitespace codes always become a plain space.
		  if (decimal == 32 || (decimal >= 9 && decimal <= 13)) {
			out[0] = ' ';
			return 32767;
		  }
		  else {
			// Any other code whose character comes out as a space returns 0, so copyTokenText
			// keeps the entity text literally.
			return out[0] == ' ' ? 0 : 32767;
		  }
		  
        }
        // A malformed numeric entity returns 0.
        return 0;
      } else {
        // Named entities are looked up over the name range starting from ENTITY_ROOT.
        int [] idx = new int[] {Scanner.ENTITY_ROOT};
        return lookupEntityRange(Scanner.ENTITY_TABLE,
                                 s_tok, s_off, e_tok, e_off, idx);
      }
    }


    /**
     * Each token in the range is wrapped in a new TextBuffer narrowed to start at s_off and fed to
     * Scanner.matchRange, stopping early once it reports true. The final token is cut at e_off,
     * and the value starts at 0 and is whatever matchRange leaves.
     */
    public int lookupEntityRange(short [][] table, int s_tok, int s_off, int e_tok, int e_off, int [] index)
    {
      short [] value = new short[] {0};

      for (int i = s_tok; i < e_tok; i++)
      {
        TextBuffer token = new TextBuffer(
          (TextBuffer)tokens.elementAt(i));
        token.offset += s_off;
        token.setLength(token.getLength() - s_off);
        if (Scanner.matchRange(token, table, index, value)) {
          return value[0];
        }
        // Tokens after the first are taken from offset 0.
        s_off = 0;
      }

      TextBuffer token = new TextBuffer(
        (TextBuffer)tokens.elementAt(e_tok));
      token.offset += s_off;
      token.setLength(e_off - s_off);

      Scanner.matchRange(token, table, index, value);
      return value[0];
    }
}
