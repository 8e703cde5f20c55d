/*
 * Opens URLs in the system browser and mail links in the mail program. Both try java.awt.Desktop
 * first; a browser without Desktop support falls back to an operating-system command. openMail
 * builds a mailto URI with an encoded subject and body and hands it to openBrowser when the mail
 * action is unavailable or fails.
 */
package epos.ui.util;

import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Opens web pages and mails in the system's browser and mail program.
 */
public class BrowserUtils {
	private static final Logger log = Logger.getLogger(BrowserUtils.class);

	public static void openBrowser(String url) {
		if (url == null) return;
		try {
			// Desktop browsing is preferred when available. Otherwise the command is chosen by OS
			// name prefix: "open" on Mac, rundll32 on Windows, and xdg-open on every other system.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			String[] command;
			if (os.startsWith("mac")) command = new String[]{"open", url};
			else if (os.startsWith("windows")) command = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
			else command = new String[]{"xdg-open", url};
			// Starts the process without waiting for it or checking its exit code.
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			log.error("Unable to open browser for " + url, e);
			DialogUtils.showErrorMessage("Unable to open browser", "Please open " + url + " in your web browser.");
		}
	}

	public static void openMail(String to, String subject, String body) {
		// Only the subject and body are encoded; the recipient is inserted as given.
		String mailto = "mailto:" + to + "?subject=" + encode(subject) + "&body=" + encode(body);
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				Desktop.getDesktop().mail(new URI(mailto));
				return;
			}
		} catch (Exception e) {
			log.error("Unable to open mail program", e);
		}
		// Also reached when Desktop mail threw, so the mailto URI gets a second try through the
		// browser path.
		openBrowser(mailto);
	}

	private static String encode(String s) {
		try {
			// URLEncoder turns spaces into "+", which mail programs would show literally, so they
			// become "%20". A null value becomes an empty string.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
