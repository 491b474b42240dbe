/*
 * Builds three tries once, when the class loads, from space-separated name lists, and looks tokens
 * up by walking one row per char. The walk keeps its current row in a caller-held index, so
 * matchToken or matchRange can match a name split over several tokens piece by piece. decode uses
 * the entity trie and CharPropertyTable to turn character references into chars. lookupKeyword
 * accepts only one complete attribute keyword.
 */
package com.ralvavex.common.parser;

import java.util.Vector;

/**
 * Name dictionaries as tries: tag and attribute names to opcodes, entity names to
 * CharPropertyTable rows, attribute keywords to codes. A row is {code (0 = none), char, child row,
 * char, child row, ...}; the root is row 0. Each list gives the names in code order, "-" for a code
 * without a name.
 */
public class Scanner {
	/**
	 * Every table built here has its root at row 0, because build adds the root row first.
	 */
	static final int NAME_ROOT = 0;
	static final int ENTITY_ROOT = 0;

	/**
	 * Codes count every word, dashes included: html is 1, body 2 and title 5, while h1 is 7
	 * because code 6 has no name.
	 */
	static final short[][] NAME_TABLE = build("- html body meta link title - h1 h2 h3 h4 h5 h6 b i u s strike big small em strong "
		+ "dfn code samp kbd var tt sub sup font p br hr address pre blockquote span ul ol li dl dt dd table tr td th a script "
		+ "img align color bgcolor width height name size recindex filepos clear border cellpadding cellspacing reference head "
		+ "type guide base id - alt src thead tbody tfoot - basefont del ins - div input - select optgroup option textarea - "
		+ "colspan rowspan valign class lang - - dir href target rel content - - http-equiv - charset - - - - start face summary "
		+ "- - style - - - - - area - - - - - - hspace vspace cols rows - - nobr maxlength text center - - cite abbr - "
		+ "mbp:pagebreak");

	/**
	 * These codes are CharPropertyTable rows, read by toChar: quot is 1 and amp is 2.
	 */
	static final short[][] ENTITY_TABLE = build("- quot amp apos lt gt nbsp iexcl cent pound curren yen brvbar sect uml copy ordf "
		+ "laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
		+ "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH "
		+ "Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute "
		+ "acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute "
		+ "ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml OElig oelig Scaron scaron Yuml fnof "
		+ "circ tilde Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho Sigma Tau "
		+ "Upsilon Phi Chi Psi Omega alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho "
		+ "sigmaf sigma tau upsilon phi chi psi omega thetasym upsih piv ensp emsp thinsp zwnj zwj lrm rlm ndash mdash lsquo "
		+ "rsquo sbquo ldquo rdquo bdquo dagger Dagger bull hellip permil prime Prime lsaquo rsaquo oline frasl euro image "
		+ "weierp real trade alefsym larr uarr rarr darr harr crarr lArr uArr rArr dArr hArr forall part exist empty nabla "
		+ "isin notin ni prod sum minus lowast radic prop infin ang and or cap cup int there4 sim cong asymp ne equiv le ge "
		+ "sub sup nsub sube supe oplus otimes perp sdot lceil rceil lfloor rfloor lang rang loz spades clubs hearts diams");

	private static final short[][] KEYWORD_TABLE = build("- black silver gray white maroon red purple fuchsia green lime "
		+ "olive yellow navy blue teal aqua left center right justify - - top middle bottom baseline absmiddle absbottom "
		+ "texttop");

	/**
	 * Each new char of a name appends a (char, child) pair to its row and a new empty row at the
	 * end; codes and row indices are stored as shorts, so they stay valid only while they are
	 * below 32768.
	 */
	private static short[][] build(String names) {
		Vector rows = new Vector();
		rows.addElement(new short[] {0});
		int code = 0;
		for (int start = 0, end; start < names.length(); start = end + 1, code++) {
			end = names.indexOf(' ', start);
			if (end < 0) {
				end = names.length();
			}
			// A lone dash still uses up its code, because the for update increments code even
			// after continue.
			if (end == start + 1 && names.charAt(start) == '-') {
				continue;
			}
			int row = 0;
			for (int i = start; i < end; i++) {
				short[] r = (short[]) rows.elementAt(row);
				int j = find(r, names.charAt(i));
				// The row is replaced by a longer copy, so r and j must point into that copy
				// before its child is read below.
				if (j < 0) {
					short[] grown = new short[r.length + 2];
					System.arraycopy(r, 0, grown, 0, r.length);
					grown[r.length] = (short) names.charAt(i);
					grown[r.length + 1] = (short) rows.size();
					rows.setElementAt(grown, row);
					rows.addElement(new short[] {0});
					j = r.length;
					r = grown;
				}
				row = r[j + 1];
			}
			((short[]) rows.elementAt(row))[0] = (short) code;
		}
		short[][] table = new short[rows.size()][];
		rows.copyInto(table);
		return table;
	}

	/**
	 * Checks only the odd slots, because slot 0 holds the row's code, which could equal a char's
	 * value.
	 */
	private static int find(short[] row, char c) {
		for (int j = 1; j < row.length; j += 2) {
			if (row[j] == c) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * index[0] advances only when every char matched, so after a failed walk the caller still
	 * holds the row it started from.
	 */
	private static boolean walk(TextBuffer tok, short[][] t, int[] index, short[] value, boolean fold) {
		int row = index[0];
		for (int i = 0; i < tok.getLength(); i++) {
			char c = tok.charAt(i);
			if (fold && c >= 'A' && c <= 'Z') {
				c += 'a' - 'A';
			}
			int j = find(t[row], c);
			if (j < 0) {
				value[0] = 0;
				return true;
			}
			row = t[row][j + 1];
		}
		index[0] = row;
		value[0] = t[row][0];
		return false;
	}

	/**
	 * Continues the lookup at row index[0] with the chars of tok, ASCII case folded. Returns true
	 * when no name can match any more (value 0); otherwise false, with the code of the name read so
	 * far in value[0] (0 if it is only a prefix).
	 */
	static boolean matchToken(TextBuffer tok, short[][] t, int[] index, short[] value) {
		return walk(tok, t, index, value, true);
	}

	/** As matchToken, but case-sensitive. */
	static boolean matchRange(TextBuffer tok, short[][] t, int[] index, short[] value) {
		return walk(tok, t, index, value, false);
	}

	static char toChar(int row) {
		return (char) CharPropertyTable.properties[row][0];
	}

	/**
	 * True only for a complete name that has a code: "Red" folds to red and yields 6, while the
	 * prefix "re" yields 0 and false.
	 */
	static boolean lookupKeyword(TextBuffer v, short[] out) {
		return !walk(v, KEYWORD_TABLE, new int[] {0}, out, true) && out[0] != 0;
	}

	/** Replaces the named, decimal and hexadecimal character references; others stay as they are. */
	public static String decode(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		int done = 0;
		// Each ampersand is tried in turn, and done marks how far the text has been copied, just
		// past the last replaced reference.
		for (int amp = text.indexOf('&'); amp >= 0; amp = text.indexOf('&', amp + 1)) {
			int semi = text.indexOf(';', amp);
			// Skips an ampersand with no later semicolon, where semi is -1, and also the empty
			// "&;".
			if (semi < amp + 2) {
				continue;
			}
			int c = -1;
			if (text.charAt(amp + 1) == '#') {
				int k = amp + 2, radix = 10;
				if (k < semi && (text.charAt(k) == 'x' || text.charAt(k) == 'X')) {
					k++;
					radix = 16;
				}
				// c starts at -1 when no digits follow and turns -1 on a bad digit; the loop stops
				// once c passes 0xFFFF, so "&#x41;" gives 65 ('A') while "&#70000;" is left
				// unchanged.
				for (c = k < semi ? 0 : -1; k < semi && c >= 0 && c <= 0xFFFF; k++) {
					int d = Character.digit(text.charAt(k), radix);
					c = d < 0 ? -1 : c * radix + d;
				}
			} else {
				short[] value = {0};
				// The name between & and ; is matched case-sensitively, so "&amp;" gives code 2,
				// while "&AMP;" or a bare prefix such as "&am;" leaves c at -1.
				if (!matchRange(new TextBuffer(text, amp + 1, semi - amp - 1), ENTITY_TABLE, new int[] {ENTITY_ROOT}, value)) {
					c = value[0] == 0 ? -1 : toChar(value[0]);
				}
			}
			// Only a value in the char range replaces the reference; anything else is copied to
			// the output as it is.
			if (c >= 0 && c <= 0xFFFF) {
				out.append(text.substring(done, amp)).append((char) c);
				done = semi + 1;
			}
		}
		return out.append(text.substring(done)).toString();
	}
}
