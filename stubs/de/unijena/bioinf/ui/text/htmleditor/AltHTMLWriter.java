// Stand-in for de.unijena.bioinf.ui.text.htmleditor.AltHTMLWriter: an HTMLWriter that can leave
// out the html tags, the head (with its content) and the body tags.
package de.unijena.bioinf.ui.text.htmleditor;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;

public class AltHTMLWriter {
	private final Writer out;
	private final HTMLDocument doc;
	private boolean skipBody;
	private boolean skipHeader;
	private boolean skipHtmlTag;

	public AltHTMLWriter(Writer out, HTMLDocument doc) {
		this.out = out;
		this.doc = doc;
	}

	public void setSkipBody(boolean skipBody) {
		this.skipBody = skipBody;
	}

	public void setSkipHeader(boolean skipHeader) {
		this.skipHeader = skipHeader;
	}

	public void setSkipHtmlTag(boolean skipHtmlTag) {
		this.skipHtmlTag = skipHtmlTag;
	}

	public void write() throws IOException, BadLocationException {
		StringWriter buffer = new StringWriter();
		new HTMLWriter(buffer, doc).write();
		String html = buffer.toString();
		if (skipHeader) html = html.replaceAll("(?is)<head>.*?</head>\\s*", "");
		if (skipBody) html = html.replaceAll("(?i)</?body[^>]*>\\s*", "");
		if (skipHtmlTag) html = html.replaceAll("(?i)</?html[^>]*>\\s*", "");
		out.write(html.trim());
		out.flush();
	}
}
