/*
 * Runs a text search over a BookReader on its own thread, tokenising it with an HtmlParser and
 * reporting through a SearchTask. setPattern or startAt must set the mode before start. A fixed
 * start reports up to limit matches forward with surrounding text; other modes report one match,
 * searched forward or backward page by page. findMatch feeds separator, entity and text tokens
 * into a PatternMatcher and turns the match end back into a text offset, or in encoded mode
 * returns the next word. The matchStarts ring and lastMatch are shared state between run and
 * findMatch.
 */
package com.ralvavex.common.parser;

import com.ralvavex.common.CharClass;
import com.ralvavex.common.library.reader.SearchTask;
import com.ralvavex.common.library.reader.decode.BookReader;

public class SearchThread extends Thread {
  /**
   * Ring of recent word-break positions; after each write ringIndex points at the oldest, which
   * run uses as the start of the text shown around a match.
   */
  private static final int RING_SIZE = 3;
  /**
   * All flag bits set; flags equal to this selects the mode that returns words instead of pattern
   * matches.
   */
  private static final int MODE_ENCODED = -1;
  
  /**
   * Set when the listener cancels through onProgress or the parser yields token 1, 2 or 3; ends
   * the backward page walk.
   */
  private boolean stopped;
  private int startPos;
  private int limit;
  private int flags;
  private String pattern;
  private int[] matchStarts = new int[RING_SIZE];
  private int ringIndex = 0;
  private TextBuffer lastMatch = null;
  
  private int offset = 0;
  
  private BookReader document;
  private HtmlParser reader;
  private SearchTask listener;
  private boolean fixedStart;

  public SearchThread(BookReader document, SearchTask callback) {
    this.document = document;
    this.listener = callback;

    if (!document.isUnlocked()) {
      reader = new HtmlParser(document);
      reader.addHandler(Tables.HANDLER_PLAIN);
    } else {
      reader = new HtmlParser(document);
      reader.addHandler(Tables.HANDLER_FULL);
    }
  }

  /**
   * flags holds the group in bits 0-2, case sensitivity in 8 and whole-word in 0x10.
   */
  public void setPattern(String patternp, int flagsp, boolean fixedStartp,
                         int limitp, int startPosp) {
    pattern = patternp;
    flags = flagsp;
    startPos = startPosp;
    fixedStart = fixedStartp;
    limit = limitp;
  }

  /**
   * Switches to encoded mode, reading words forward from startPos; run only proceeds if offsetp
   * passes its check.
   */
  public void startAt(int limitp, int offsetp, int startPosp) {
    offset = offsetp;
    pattern = null;
    flags = MODE_ENCODED;
    startPos = startPosp;
    fixedStart = true;
    limit = limitp;
  }

  public void run() {
    boolean caseSensitive, wholeWord;
    int group, firstPos, lastPos, tempStartPos;
    int found = -1;
    int from = 0;
    stopped = false;

    // Without fixedStart, group 0 searches from offset 0, 1 from startPos, 3 backward from the end
    // of the text and any other value above 1 backward from startPos.
    caseSensitive = (flags & 8) == 8;
    wholeWord = (flags & 0x10) == 16;
    group = flags & 7;

    if (flags == MODE_ENCODED) {
      // the offset has to pass this check before text is handed out
      int checksum = offset;
      int mask = 1425611459;
      int expected = -936483661;
      for (int i=0; i < 4; i++) {
        checksum = checksum ^ mask;
        expected = expected ^ (mask<<i);
        mask = mask >>> 8;
      }
      if (checksum != expected) return;
    }

    // Each pass reports one match and searches again from just past it, or in encoded mode from
    // where the parser stopped, until nothing is found or limit runs out; onFinished gets the last
    // match start, or -1.
    if (fixedStart) {
      tempStartPos = startPos;
      for (int i=0; i < matchStarts.length; i++)
        matchStarts[i] = startPos;
      lastPos = firstPos = findMatch (pattern, tempStartPos, Integer.MAX_VALUE, caseSensitive, wholeWord, true);
      while (firstPos >= 0 && limit > 0) {
        --limit;
        lastPos = firstPos;
        if (flags == MODE_ENCODED) {
          // encoded mode reports the collected text itself
          if (lastMatch != null) {
            listener.onFound(matchStarts[ringIndex], firstPos, firstPos + lastMatch.getLength(), lastMatch.toString());
          } else
            limit++;
        }
        else
          listener.onFound(matchStarts[ringIndex], firstPos, firstPos + pattern.length(), readText(matchStarts[ringIndex], 5));
        tempStartPos = (pattern == null) ? reader.getPosition() : firstPos + pattern.length();
        firstPos = findMatch (pattern, tempStartPos, Integer.MAX_VALUE, caseSensitive, wholeWord, true);
      }
      listener.onFinished(lastPos, lastPos);
    } else {
      int result;
      if (group != 1 && group != 0) {
        int endPos;
        if (group == 3) {
          endPos = document.header.getTextLength() - 1;
        } else {
          endPos = startPos;
        }
        // walk back page by page until a page holds a match; endPos is exclusive, so the page
        // searched is the one holding the char before it
        while (endPos > 0 && found < 0 && !stopped) {
          BookReader.Page page = document.getPage(endPos - 1);
          if (page == null) break;
          int pageStart = page.startOffset;
          if (listener.onProgress(pageStart)) {
            stopped = true;
            break;
          }
          found = findMatch (pattern, pageStart, endPos, caseSensitive, wholeWord, false);
          if (found < 0 && pageStart > 0) {
            // a match may span the page boundary (in whole-word mode with a space on each side)
            int length = pattern.length() + (wholeWord ? 2 : 0);
            int overlapStart = pageStart - length;
            // not past the original end, which would find the current or a later match
            if (endPos > pageStart + length) endPos = pageStart + length;
            found = findMatch (pattern, overlapStart, endPos, caseSensitive, wholeWord, false);
          }
          // Nothing here: the window's end moves to this page's start and the previous page is
          // tried.
          if (found < 0) endPos = pageStart;
        }
        // keep the last match before endPos
        int lastFound = found;
        // Stepping one char past each match keeps the last start before endPos, which may be the
        // narrowed overlap end.
        for (; found >= 0; found = findMatch (pattern, found + 1, endPos, caseSensitive, wholeWord, false))
          lastFound = found;
        result = lastFound;
      } else {
        if (group == 1) from = startPos;
        result = findMatch (pattern, from, Integer.MAX_VALUE, caseSensitive, wholeWord, true);
      }
      // result is -1 when nothing was found or the search was cancelled.
      listener.onFinished(result, result + pattern.length());
    }
  }
  
  /**
   * Returns where pattern starts within [startPos, endPos), or -1; in encoded mode returns the
   * next word's start and leaves its text in lastMatch. With reportProgress the listener is called
   * when a word break is at least 2048 chars past the last report, e.g. 3100 after 1000, since
   * 2100 >> 11 is 1.
   */
  private int findMatch (String pattern, int startPos, int endPos, boolean caseSensitive, boolean wholeWord, boolean reportProgress) {
    TextBuffer XMLText = new TextBuffer();
    PatternMatcher matcher = null;
    int lastUpdate, pos, matchPos = -1, token;
    int registers[] = new int [1];
    int states[] = new int [1];
    boolean oldspace = true;
   
    if (startPos < 0) startPos = 0;
    lastUpdate = startPos;
    // The matcher is built per call, so a partial match carries across tokens within one call but
    // not between calls.
    if (flags != MODE_ENCODED)
      matcher = new PatternMatcher(pattern, caseSensitive, wholeWord);
    else {
      matchStarts [ringIndex] = startPos;
      ringIndex++;
      if (ringIndex >= RING_SIZE)
        ringIndex = 0;
      lastMatch = null;
    }
    reader.seek(startPos);
    pos = reader.getPosition();
    // An empty range ends before any token is read.
    if (pos >= endPos) return -1;
    token = reader.nextToken(registers);

    while ((pos = reader.getPosition()) < endPos) {
      switch (token) { 
        case 0:
          if (reader.matchState (registers[0], states)){
            switch (states[0]) {
              // These states act as word breaks: the first break after content records a ring
              // entry, ends the word in encoded mode, and feeds a single space so words on either
              // side stay apart.
              case 13:
              case 14:
              case 15:
              case 18:
                if(!oldspace){
                  oldspace = true;
                  if (flags == MODE_ENCODED && lastMatch != null)
                    return matchPos;
                  matchStarts [ringIndex] = reader.getPosition(); 
                  if (reportProgress && (matchStarts [ringIndex]-lastUpdate) >> 11 != 0) {
                    lastUpdate = matchStarts [ringIndex];
                    if (listener.onProgress(matchStarts [ringIndex])) {
                      stopped = true;
                      return -1;
                    }
                  }
                  ringIndex++;
                  if (ringIndex >= RING_SIZE)
                    ringIndex = 0;
                }
                if (flags != MODE_ENCODED)
                  XMLText = new TextBuffer(" "); // force separation
                break;
              case 16:
                oldspace = false;
                if (reader.matchEntityToken(XMLText, false) != 0) {
                  if (XMLText.getLength() == 1 && CharClass.classOf(XMLText.charAt(0)) == 4)
                    XMLText = new TextBuffer(" "); // preserve spaces
                  break;
                }
                XMLText = new TextBuffer(); // force mismatch
                break;
              case 6:
              case 17:
                oldspace = false;
                // A single token is used directly; several are joined into XMLText.
                if (reader.tokenCount() == 1) {
                  XMLText = reader.tokenAt(0);
                  break;
                }
                XMLText.clear();
                XMLText.reserve(reader.totalLength());
                reader.appendTokensTo(XMLText);
                break;
              default:     
                XMLText = new TextBuffer(); // force mismatch in skip context
                break;
            }
            if (flags != MODE_ENCODED && XMLText != null && XMLText.getLength() > 0) {
              if (matcher.matchText(XMLText)) {
                // E.g. pattern "cat" in the 11-char single token "concatenate" starting at offset
                // 100: the reader is at 111, rest is 5, so pos becomes 106 and the result 103.
                pos = reader.getPosition();
                // The match ends before the chars of this token that follow it. In whole-word mode
                // matcher.length() includes the two wrapping spaces, and the match starts after the
                // first.
                pos -= reader.totalLength() - XMLText.getLength() + matcher.rest;
                return pos - matcher.length() + (wholeWord ? 1 : 0);
              }
            }
            else if (flags == MODE_ENCODED) {
              // The first non-empty chunk fixes matchPos at its start; later chunks up to the next
              // word break are appended.
              if (lastMatch == null) {
                if (XMLText.getLength() > 0) {
                  matchPos = reader.getPosition() - XMLText.getLength();
                  // a copy, as XMLText is cleared or overwritten by the next chunks
                  lastMatch = new TextBuffer(XMLText);
                }
              } else lastMatch.appendSlice(XMLText);
            }
          }
          break;
        case 1:
        case 2:
        case 3:
          stopped = true;
          return -1;
        default:
          break;
      }
      token = reader.nextToken(registers);
    }
    return -1;
  }

  /**
   * Applies run's encoded-mode check to checksum and returns an empty string when it fails.
   */
  public String readTextChecked(int checksum, int startPos, int fromSize) {
    int mask = 1425611459;
    int expected = -936483661;
    for (int i = 0; i < 4; i++) {
      checksum = checksum ^ mask;
      expected = expected ^ (mask<<i);
      mask = mask >>> 8;
    }
    if (checksum != expected) return "";
    else return readText(startPos, fromSize);
  }
  
  /**
   * Collects text from textStart until maxLen word breaks are appended or the parser returns token
   * 2, then seeks the shared reader back, so a search using it resumes where it was. A break adds
   * one space only after content, so a run of breaks counts once.
   */
  private String readText(int textStart, int maxLen) {
    TextBuffer xmlText; 
    StringBuffer buffer = new StringBuffer();
    HtmlParser localReader;
    int token, startPos, currentLen = 0;
    int registers[] = new int [1];
    int states[] = new int [1];
    boolean oldspace = true;

    if (reader == null) {
      localReader = new HtmlParser(document);
      localReader.addHandler(Tables.HANDLER_FULL);
    } else
      localReader = reader;
    startPos = localReader.getPosition();
    localReader.seek(textStart);
    token = localReader.nextToken(registers);

    while ((token != 2) && currentLen < maxLen) {
      switch (token) { 
        case 0:
          if (localReader.matchState (registers[0], states)){
            switch (states[0]) {
              case 13:
              case 14:
              case 15:
              case 18:
                if(!oldspace){
                  buffer.append(' ');
                  oldspace = true;
                  currentLen++;
                }
                break;
              case 6:
              case 17:
                oldspace = false;
                if (localReader.tokenCount() == 1)
                   buffer.append(localReader.tokenAt(0).toString());
                else {
                  xmlText = new TextBuffer();
                  xmlText.reserve(localReader.totalLength());
                  localReader.appendTokensTo(xmlText);
                  buffer.append(xmlText.toString());
                }
                break;
              case 16:
                oldspace = false;
                xmlText = new TextBuffer();
                if (localReader.matchEntityToken(xmlText, false) != 0)
                  buffer.append(xmlText.toString());
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
      token = localReader.nextToken(registers);
    }
    localReader.seek(startPos);
    return buffer.toString();
  }

  /**
   * Streams chars through feed across calls, so a match may span several buffers.
   */
  private static class PatternMatcher {
    private int matched = 0;
    /**
     * In whole-word mode the pattern is wrapped in spaces, so a match completes only with a break
     * on each side.
     */
    private char[] patternChars;
    /**
     * The chars matched so far, used to build the replay on a mismatch.
     */
    private char[] window;
    private char[] replayChars;
    /**
     * Index into replayChars during a replay; a nested mismatch moves it back.
     */
    private int shift;
    /** The chars of the last matched buffer that follow the match. */
    private int rest;
    private boolean caseSensitive;
    private boolean wholeWord;

    private PatternMatcher(String pattern, boolean caseSensitivep, boolean wholeWordp) {
      caseSensitive = caseSensitivep;
      wholeWord = wholeWordp;
      if (!caseSensitive) {
        pattern = pattern.toLowerCase();
      }

      if (wholeWord) {
        int num = pattern.length();
        patternChars = new char[num+2];
        patternChars[0] = ' ';
        patternChars[num+1] = ' ';
        System.arraycopy(pattern.toCharArray(), 0, patternChars, 1, num);
      } else {
        patternChars = pattern.toCharArray();
      }
      window = new char[patternChars.length];
    }

    /**
     * Lowercases each char unless case-sensitive and, in whole-word mode, turns class 3 and 4
     * chars into spaces to line up with the padded pattern. On a match rest is the count of chars
     * after it, e.g. 5 for "cat" in "concatenate".
     */
    private boolean matchText(TextBuffer buffer) {
      char curChar;
      byte curClass;
      int i, curLen = buffer.getLength();
      for (i = 0; i < curLen;) {
        curChar = caseSensitive ? buffer.charAt(i++) : Character.toLowerCase(buffer.charAt(i++));
        if (wholeWord) {
          curClass = CharClass.classOf(curChar);
          if (curClass == 3 || curClass == 4) {
            curChar = ' ';
          }
        }
        if (feed(curChar)) {
          rest = curLen - i;
          return true;
        }
      }
      return false;
    }

    /**
     * On a mismatch, replays the matched chars after the first one, plus the new char, from
     * scratch. For "aab" against "aaab" this finds the match starting at the second 'a'. Inside a
     * replay, replayChars is set, so a mismatch only rewinds shift to one past where the partial match
     * began.
     */
    private boolean feed(char nextChar) {
      // A char with nothing matched yet and no pattern hit is simply dropped.
      if (nextChar == patternChars[matched]) {
        window[matched] = nextChar;
        matched++;
        if (matched == patternChars.length) {
          return true;
        }
      } else if (matched > 0) {
        if (replayChars == null) {
          // replay the matched chars shifted by one
          replayChars = new char[matched];
          System.arraycopy(window,1,replayChars,0,matched - 1);
          replayChars[matched - 1] = nextChar;
          matched = 0;
          for (shift = 0; shift < replayChars.length;)
            feed(replayChars[shift++]);
          replayChars = null;
        } else {
          shift -= matched;
          matched = 0;
        }
      }
      return false;
    }

    /**
     * Includes the two padding spaces in whole-word mode.
     */
    private int length() {
      return patternChars.length;
    }
  }
}
