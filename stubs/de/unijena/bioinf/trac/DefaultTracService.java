// Stand-in for the trac client library's DefaultTracService, which talks to a Trac server. This
// replacement opens no network connection: it keeps the wiki pages and tickets in a folder on this
// machine, set by the system property "epos.trac.dir" (default: ~/.epos/trac).
//   wiki/<Page>.html  one HTML page per wiki page; "help/Start" is wiki/help/Start.html. A link
//                     href without a scheme names another page and is served under getBaseURL().
//   tickets/<n>.txt   the tickets filed with createTicket, numbered from 1.
package de.unijena.bioinf.trac;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DefaultTracService implements TracService {

	public static final String DIRECTORY_PROPERTY = "epos.trac.dir";

	private final File wikiDir;
	private final File ticketDir;

	/**
	 * The server URL and the credentials are not used: the folder stands in for the server.
	 */
	public DefaultTracService(String url, String username, String password) {
		File dir = new File(System.getProperty(DIRECTORY_PROPERTY,
				new File(new File(System.getProperty("user.home"), ".epos"), "trac").getPath()));
		wikiDir = new File(dir, "wiki");
		ticketDir = new File(dir, "tickets");
	}

	public String getBaseURL() {
		String url = wikiDir.getAbsoluteFile().toURI().toString();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public List<SearchHit> search(String pattern, List<String> filter) {
		List<SearchHit> hits = new ArrayList<SearchHit>();
		if (filter != null && !filter.isEmpty() && !filter.contains("wiki")) {
			return hits;
		}
		String[] terms = pattern.toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<File> files = new ArrayList<File>();
		collectPages(wikiDir, files);
		for (File file : files) {
			String page = pageName(file);
			String text = read(file).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			String searched = (page + " " + text).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String term : terms) {
				all &= searched.contains(term);
			}
			if (all) {
				int at = Math.max(0, text.toLowerCase(Locale.ROOT).indexOf(terms[0]));
				int from = Math.max(0, at - 40);
				String match = text.substring(from, Math.min(text.length(), at + 80));
				hits.add(new SearchHit(getBaseURL() + "/" + page, page, match, new Date(file.lastModified())));
			}
		}
		return hits;
	}

	public String getWikiPage(String page) {
		File file = new File(wikiDir, page + ".html");
		if (!file.isFile()) {
			return "<html><body><p>The page " + page + " does not exist.</p></body></html>";
		}
		// links without a scheme name other pages
		return read(file).replaceAll("href=\"(?![a-zA-Z][a-zA-Z0-9+.-]*:|#)/?([^\"]*)\"",
				"href=\"" + getBaseURL() + "/$1\"");
	}

	public synchronized int createTicket(String subject, String text, String cc) throws Exception {
		if (!ticketDir.isDirectory() && !ticketDir.mkdirs()) {
			throw new IOException("Unable to create ticket folder " + ticketDir);
		}
		int number = 0;
		for (String name : ticketDir.list()) {
			if (name.matches("\\d+\\.txt")) {
				number = Math.max(number, Integer.parseInt(name.substring(0, name.length() - 4)));
			}
		}
		number++;
		String ticket = "Subject: " + subject + "\nCc: " + (cc == null ? "" : cc) + "\nDate: " + new Date()
				+ "\n\n" + text + "\n";
		Files.write(new File(ticketDir, number + ".txt").toPath(), ticket.getBytes(StandardCharsets.UTF_8));
		return number;
	}

	private void collectPages(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectPages(child, files);
			} else if (child.getName().endsWith(".html")) {
				files.add(child);
			}
		}
	}

	private String pageName(File file) {
		String path = wikiDir.toURI().relativize(file.toURI()).getPath();
		return path.substring(0, path.length() - ".html".length());
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read wiki page " + file, e);
		}
	}
}
