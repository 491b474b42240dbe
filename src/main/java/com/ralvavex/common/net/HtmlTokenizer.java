package com.ralvavex.common.net;

/**
 * Helper class allows to do a very basic analysis of XHTML.
 */
public class HtmlTokenizer {
	private String source = "";
	private int position = 0;
	private int length = 0;

	private String tagName = null;
	private String content = null;
	private int level = 0;
	private int depth = 0;
	private int tokenCount = 0;
	private String textBefore = null;
	private boolean parseAttributes = false;
	private int tokenStart = 0;
	private String attributes = null;
	public int attributeIndex;
	private boolean allowComments = false;

	public HtmlTokenizer(String xml) {
		source = xml;
		length = xml.length();
	}

	public HtmlTokenizer(String xml, boolean parseAttributes) {
		source = xml;
		length = xml.length();
		this.parseAttributes = parseAttributes;
	}

	public void stopAttributeParsing() {
		parseAttributes = false;
	}

	/** Return text before current tag */
	public String getTextBefore() {
		return textBefore;
	}

	/** Return name of current tag */
	public final String getTagName() {
		return tagName;
	}

	/** Return content of current tag */
	public final String getContent() {
		return content;
	}

	/** Returns depth of current tag */
	public final int getLevel() {
		return level;
	}

	/** Return number of calls to nextTag() */
	public final int getTokenCount() {
		return tokenCount;
	}

	/** Return current position in xml source */
	public final int getPosition() {
		return position;
	}

	/** Return raw attributes of current tag */
	public final String getAttributes() {
		return attributes;
	}

	/** Return value of specified attribute from current tag */
	public final String getAttribute(String key) {
		// Needs attributes captured with parseAttributes on. Skips the quote after "key=" and stops
		// at the next " (at the next ' when the value opened with one, or when no " follows);
		// href="a.html" gives start 6, end 12, "a.html".
		String pattern = key + "=";
		int pos = attributes.indexOf(pattern);
		if (pos != -1) {
			pos += pattern.length() + 1;
			int endPos = attributes.indexOf("\"", pos);
			if (endPos == -1 || attributes.startsWith("'", pos - 1)) {
				endPos = attributes.indexOf("'", pos);
			}
			if (endPos == -1) {
				return null;
			}
			return attributes.substring(pos, endPos);
		}
		return null;
	}

	/** Return the raw token as it was in the source */
	public final String getRawToken() {
		// Includes the text before the tag as well as the tag itself.
		return source.substring(tokenStart, position);
	}

	/**
	 * Makes tags starting with "<!" be parsed like regular tags.
	 */
	public void allowComments() {
		allowComments = true;
	}

	/**
	 * This detect the start and end of tags. For tags with nested tags it
	 * returns after the start of the tag.
	 */
	public final boolean nextTag() {
		tagName = null;
		content = "";
		attributes = "";
		tokenCount++;
		this.attributeIndex = 0;
		tokenStart = position;

		for (int i = position; i < length; i++) {
			if (source.charAt(i) == '<' && i + 1 < length) {
				textBefore = source.substring(tokenStart, i);

				// End tags only lower depth and are skipped up to their '>', so they are never
				// returned.
				if (source.charAt(i + 1) == '/') {
					depth--;
					i = source.indexOf('>', i);
					if (i == -1) {
						// A source cut inside an end tag ends the scan
						i = length;
					}
				} else if ((source.charAt(i + 1) != '!' || allowComments)
						&& source.charAt(i + 1) != '?') {
					// Comments (unless allowed) and processing instructions
					// are not treated as tags
					depth++;

					// Read tag name (a name cut by the end of the source runs to the end)
					int tagEnd = length;
					for (int j = i; j < length; j++) {
						if (source.charAt(j) == ' '
								|| source.charAt(j) == '>'
								|| source.charAt(j) == '\n'
								|| source.charAt(j) == '\t') {
							tagEnd = j;
							break;
						}
					}
					// For "<br/>" the name becomes "br/"; only a space, tab or newline before the
					// slash keeps it out.
					tagName = source.substring(i + 1, tagEnd);

					if (tagEnd < length && source.charAt(tagEnd) != '>') {
						// Read (optional) attributes
						int attributesEnd = tagEnd;
						for (int j = tagEnd; j < length; j++) {
							if (source.charAt(j) == '>') {
								attributesEnd = j;
								break;
							}
						}
						if (parseAttributes && attributesEnd > tagEnd) {
							attributes = source.substring(tagEnd + 1, attributesEnd);
						}
						tagEnd = attributesEnd;
					}

					// This is for the case of <tag /> as it doesn't have a
					// closing tag so our logic doesn't work
					if (source.charAt(tagEnd - 1) == '/') {
						position = Math.min(tagEnd + 1, length); // Position
						// after tag
						level = depth; // Level of this tag
						depth--; // Restore depth
						return true;
					} else {
						// Scan for closing tag
						boolean isCdata = false;
						boolean seenCdata = false;
						int cdataStart = 0;
						int cdataEnd = 0;
						// A '<' inside CDATA does not end the search for the closing tag.
						for (int j = tagEnd; j < length; j++) {
							if (source.startsWith("<![CDATA[", j)) {
								isCdata = true;
								if (!seenCdata) {
									cdataStart = j;
								}
								seenCdata = true;
							}
							if (isCdata && source.startsWith("]]>", j)) {
								isCdata = false;
								cdataEnd = j;
								// On the '>', so the loop goes on with the char after "]]>"
								j += 2;
							}
							if (!isCdata && source.charAt(j) == '<') {
								if (source.charAt(Math.min(j + 1, length - 1)) == '/') {
									String closingTagName = source.substring(
											j + 2, Math.min(j + 2 + tagName.length(), length));
									if (closingTagName.equals(tagName)) {
										if ((j - tagEnd) > 1) {
											if (seenCdata) {
												// The text around the CDATA markers, which are
												// dropped: "<a>x<![CDATA[y]]>z</a>" gives "xyz".
												content = source.substring(tagEnd + 1, cdataStart)
														+ source.substring(cdataStart + 9, cdataEnd)
														+ source.substring(cdataEnd + 3, j);
											} else {
												content = source.substring(
														tagEnd + 1, j);
											}
										}
										position = Math.min(source.indexOf(
												">", j) + 1, source.length()); // Position
										// after
										// tag
										if (position == 0) {
											// A source cut inside the closing tag ends here
											position = length;
										}
										level = depth; // Level of this tag
										depth--; // Restore depth
										return true;
									} else {
										// We found a tag but not the
										// closing tag
										level = depth;
										position = Math.min(tagEnd + 1, source
												.length());
										return true;
									}
								} else {
									// we found a new tag before the closing
									// tag
									level = depth;
									position = Math.min(tagEnd + 1, source.length());
									return true;
								}
							}
						}
					}
				}
			}
			position = i;
		}

		// Nothing found
		return false;
	}

	public final boolean seekTag(String tagName) {
		while (nextTag()) {
			// When this returns false, the source has been scanned to the end.
			if (this.tagName.equals(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * textBefore, level and attributes keep their last values.
	 */
	public final void reset() {
		position = 0;
		depth = 0;
		tagName = null;
		content = null;
		tokenCount = 0;
	}
}
