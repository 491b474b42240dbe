package com.ralvavex.common.net;

import org.junit.Test;

import static org.junit.Assert.*;

public class HtmlTokenizerTest
{
	/** The tags nextTag returns before it returns false, at most 10. */
	private static int count(String source)
	{
		HtmlTokenizer tags = new HtmlTokenizer(source, true);
		int n = 0;
		while (n < 10 && tags.nextTag())
		{
			n++;
		}
		return n;
	}

	/** A tag without attributes has none, whatever the tag before it had. */
	@Test
	public void attributesBelongToTheirTag()
	{
		HtmlTokenizer tags = new HtmlTokenizer("<r><a href=\"x.html\">1</a><b>2</b></r>", true);
		tags.nextTag();
		tags.nextTag();
		assertEquals("x.html", tags.getAttribute("href"));
		assertTrue(tags.nextTag());
		assertEquals("b", tags.getTagName());
		assertNull(tags.getAttribute("href"));
	}

	/** A source cut anywhere in a tag gives the tags before the cut, then false. */
	@Test
	public void cutSourceEnds()
	{
		assertEquals(1, count("<a>x</a></b"));
		assertEquals(1, count("<a>x</a><"));
		assertEquals(1, count("<a>x</a><b"));
		assertEquals(1, count("<a>x</a"));
		assertEquals(1, count("<title>x</ti"));
		assertEquals(0, count("<a><![CDATA[x]]>"));
	}
}
