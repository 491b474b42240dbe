package com.ralvavex.common.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest
{
	/**
	 * Feeds text through TrieMatcher the way HtmlParser does, in pages of the given size (a token
	 * may span pages), with the char budget limit per token in the start state, and lists the
	 * tokens as value[text]. For markup it reacts as StreamParser does: an unknown tag name or a
	 * closing tag goes on in sub-table 3, an unknown attribute in sub-table 2, and after the
	 * opening tag 49 the raw content is read in sub-table 0.
	 */
	static String split(Tables.Table table, String text, int page, int limit)
	{
		TrieMatcher m = new TrieMatcher();
		m.load(table);
		TrieMatcher.MatchState state = new TrieMatcher.MatchState();
		char[] chars = text.toCharArray();
		StringBuffer out = new StringBuffer();
		int phase = 0, tag = 0;
		boolean closing = false;
		while (state.index < chars.length)
		{
			int start = state.index;
			m.reset();
			state.remaining = m.getState() == m.getStart() ? limit : Integer.MAX_VALUE;
			while (!m.match(chars, Math.min(chars.length, (state.index / page + 1) * page) - state.index, state)
				&& state.index < chars.length)
			{
			}
			if (m.getLastValue() < 0)
			{
				out.append("?[").append(text.substring(start, state.index)).append("] ");
				state.index = start + 1;
				continue;
			}
			Tables.Node node = m.getResult(m.getLastValue());
			assertTrue("stuck at " + start, state.index > start || (node.flags & 0x20) != 0);
			if ((node.flags & 0x20) != 0)
				m.setState(node.next);
			if ((node.flags & ~0x20) > 1)
				continue;
			String token = text.substring(start, state.index);
			out.append(node.value).append('[').append(token).append("] ");
			if (table != Tables.HANDLER_FULL)
				continue;
			if (node.value == 4 || node.value == 5)
			{
				phase = 1;
				closing = node.value == 4;
			}
			else if (node.value == 11 && phase > 0)
			{
				short[] value = {0};
				Scanner.matchToken(new TextBuffer(token), Scanner.NAMED_TABLE, new int[] {Scanner.NAMED_ROOT}, value);
				if (phase == 1)
					tag = value[0];
				if (phase == 1 && (closing || value[0] == 0))
					m.setState(Tables.TAG_SKIP);
				else if (phase == 2 && value[0] == 0)
					m.setState(Tables.ATTR_SKIP);
				phase = 2;
			}
			else if (node.value == 1 || node.value == 9)
			{
				if (node.value == 1 && tag == 49 && !closing)
					m.setState(Tables.SKIP);
				phase = 0;
			}
		}
		return out.toString().trim();
	}

	static String full(String text)
	{
		String result = split(Tables.HANDLER_FULL, text, text.length(), 30);
		// The same tokens whatever the page size.
		for (int page = 1; page < text.length(); page++)
			assertEquals("page " + page, result, split(Tables.HANDLER_FULL, text, page, 30));
		return result;
	}

	static String plain(String text)
	{
		String result = split(Tables.HANDLER_PLAIN, text, text.length(), 30);
		for (int page = 1; page < text.length(); page++)
			assertEquals("page " + page, result, split(Tables.HANDLER_PLAIN, text, page, 30));
		return result;
	}

	/** Cells, result columns and classes stay in range; a stop in row 0 consumes nothing, so it must switch. */
	@Test
	public void everyTableKeepsTheMatcherLimitsAndTheRowZeroRule()
	{
		Tables.Table[] tables = {Tables.HANDLER_PLAIN, Tables.HANDLER_FULL};
		for (int t = 0; t < tables.length; t++)
		{
			Tables.Table table = tables[t];
			for (int s = 0; s < table.transitionTables.length; s++)
			{
				byte[] cells = table.transitionTables[s];
				int stride = table.stateOffsets[s], rows = cells.length / stride;
				assertEquals(129, table.classTables[s].length);
				for (int i = 0; i < 129; i++)
					assertTrue(table.classTables[s][i] >= 0 && table.classTables[s][i] <= stride - 2);
				for (int i = 0; i < cells.length; i++)
				{
					boolean last = i % stride == stride - 1;
					assertTrue((last ? cells[i] : -2 - cells[i]) < table.results.length && (last || cells[i] < rows));
				}
				int result0 = cells[stride - 1];
				for (int c = 0; c < stride - 1; c++)
					if (cells[c] == -1)
						assertTrue("table " + t + "." + s, result0 == -1 && s != Tables.TAG_SKIP
							|| result0 >= 0 && (table.results[result0].flags & 0x20) != 0);
			}
		}
	}

	@Test
	public void fullSplitsTagsAttributesTextEntitiesAndSpace()
	{
		assertEquals(Tables.START_STATE, Tables.HANDLER_FULL.startState);
		assertEquals("5[<] 11[P] 11[class] 8[=] 7[\"a b\"] 11[ALIGN] 8[=] 7['left'] 11[id] 8[=] 10[x1] 1[>] "
			+ "6[Hi] 18[ \n] 16[&amp;] 6[x] 16[&#65;] 16[&] 18[ ] 6[AT] 16[&T] 18[ ] 4[</] 11[p] 1[>] "
			+ "5[<] 11[br] 9[/>] 5[<] 11[img] 11[src] 8[=] 10[a.png] 9[/>]",
			full("<P class=\"a b\" ALIGN = 'left' id=x1>Hi \n&amp;x&#65;& AT&T </p><br/><img src=a.png />"));
		// A '<' before no name is text; text runs are cut at 30 chars.
		assertEquals("6[a] 18[ ] 6[< ] 6[b] 6[<3] 18[ ] 6[abcdefghijklmnopqrstuvwxyz0123] 6[4567]",
			full("a < b<3 abcdefghijklmnopqrstuvwxyz01234567"));
	}

	@Test
	public void commentDoctypeUnknownTagsAndAttributesAndRawContentAreSkipped()
	{
		assertEquals("5[<!] 11[DOCTYPE] 1[ html PUBLIC \"-//W3C//DTD\">] 5[<] 10[?] 11[xml] 1[ version=\"1.0\"?>] 6[x] 18[ ] 6[y]",
			full("<!DOCTYPE html PUBLIC \"-//W3C//DTD\"><?xml version=\"1.0\"?><!-- <b>a</b> -- b- -->x <!---->y"));
		assertEquals("5[<] 11[blink] 1[ a=\"1\">] 6[t] 4[</] 11[blink] 1[>] 5[<] 11[a] 11[data-x] 11[flag] 11[onclick] 11[href] 8[=] 7[\"h\"] 1[>]",
			full("<blink a=\"1\">t</blink><a data-x = 'p>q' flag onclick=do(1) href=\"h\">"));
		assertEquals("5[<] 11[script] 1[>] 4[</] 11[script] 1[>] 6[t]", full("<script>if (a<b) x='<';</script>t"));
		// '=' with no value, and junk in a tag
		assertEquals("5[<] 11[p] 11[id] 8[=] 1[>] 5[<] 11[p] 10[#] 1[>]", full("<p id=><p #>"));
	}

	@Test
	public void plainSplitsWordsSpacesTabsAndNewlines()
	{
		assertEquals(0, Tables.HANDLER_PLAIN.startState);
		assertEquals("17[ab] 13[  ] 17[c] 14[ \t ] 17[d] 15[\n] 17[e] 15[\r\n] 17[f] 15[\r\n] 15[\n] 14[\t] 17[<g>] 15[\r] 17[h]",
			plain("ab  c \t d\ne\r\nf\r\n\n\t<g>\rh"));
		assertEquals("17[abcdefghijklmnopqrstuvwxyz0123] 17[4]", plain("abcdefghijklmnopqrstuvwxyz01234"));
	}
}
