/*
 * Checks Markup's conversion in both directions, asserting that expected fragments appear in the
 * output and passing the whole output as the failure message.
 */
package com.gartetec.tools.tracking.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MarkupTest {

	@Test
	public void wikiToHtml() {
		String html = Markup.convertWikiToHTML("== Title ==\nSome '''bold''' text");
		// Only the end of the heading is matched, so whatever markup the converter puts before the
		// title text still passes.
		assertTrue(html, html.contains("Title</span></h2>"));
		assertTrue(html, html.contains("<p>Some <b>bold</b> text</p>"));
	}

	@Test
	public void htmlToWiki() {
		String wiki = Markup.convertHTMLToWiki("<h2>Title</h2><p>Some <b>bold</b> text</p><ul><li>one</li></ul>");
		assertTrue(wiki, wiki.contains("== Title =="));
		assertTrue(wiki, wiki.contains("Some '''bold''' text"));
		assertTrue(wiki, wiki.contains("* one"));
	}
}
