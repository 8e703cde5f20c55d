// Stand-in for the trac client library's SearchHit: one search result with its URL, page name,
// matching excerpt and date.
package de.unijena.bioinf.trac;

import java.util.Date;

public class SearchHit {
	private final String url;
	private final String page;
	private final String match;
	private final Date date;

	public SearchHit(String url, String page, String match, Date date) {
		this.url = url;
		this.page = page;
		this.match = match;
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public String getPage() {
		return page;
	}

	public String getMatch() {
		return match;
	}

	public Date getDate() {
		return date;
	}
}
