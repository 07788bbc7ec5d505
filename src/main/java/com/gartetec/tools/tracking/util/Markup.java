package com.gartetec.tools.tracking.util;

import info.bliki.html.HTML2WikiConverter;
import info.bliki.html.wikipedia.ToWikipedia;
import info.bliki.wiki.model.WikiModel;

public class Markup {
	
	/**
	 * Renders with empty image and link base URLs.
	 */
	public static String convertWikiToHTML(String wikiString){
		
		// Convert the Wiki Mark Up to HTML
		WikiModel wikiModel = new WikiModel("", "");
		return wikiModel.render(wikiString);
	}
	
	public static String convertHTMLToWiki(String htmlString){		
		// Convert the HTML to Wiki Mark Up
		
		HTML2WikiConverter htmlWikiConverter = new HTML2WikiConverter();
		htmlWikiConverter.setInputHTML(htmlString);		
		// The output uses Wikipedia-style markup.
		return htmlWikiConverter.toWiki(new ToWikipedia());
	}
	


}
