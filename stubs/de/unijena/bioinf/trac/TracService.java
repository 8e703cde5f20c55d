// Stand-in for the trac client library's TracService interface (wiki search, wiki pages and
// tickets of a Trac project), with the members the program calls.
package de.unijena.bioinf.trac;

import java.util.List;

public interface TracService {

	/**
	 * Searches the project; filters name the areas searched (e.g. "wiki").
	 */
	List<SearchHit> search(String pattern, List<String> filter);

	/**
	 * The page rendered as HTML.
	 */
	String getWikiPage(String page);

	/**
	 * Files a ticket and returns its number.
	 */
	int createTicket(String subject, String text, String cc) throws Exception;

	/**
	 * The URL that wiki page names are appended to (with a "/").
	 */
	String getBaseURL();
}
