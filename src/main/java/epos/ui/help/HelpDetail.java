/*
 * Shows wiki pages fetched from a TracService as read-only HTML in a scrollable editor pane. The
 * constructor starts with an empty HTML skeleton styled by the help.css stylesheet resource.
 * setPage records the service's base URL and replaces the editor's document with one parsed from
 * the page text. Clicks on links under that base URL become page names, which are loaded again
 * through setPage with a service taken from InstanceFactory. Other links are loaded directly by
 * the editor. baseURL is only assigned in setPage, and the initial skeleton holds no links.
 */
package epos.ui.help;

import de.unijena.bioinf.trac.TracService;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.ParserDelegator;

import org.java.plugin.extension.InstanceFactory;

public class HelpDetail extends JPanel {
    private JEditorPane editor;
    private HTMLEditorKit editorKit;
    private String baseURL;

    public HelpDetail() {
        super(new BorderLayout());

        editor = new JEditorPane("text/html", "");
        JScrollPane pane = ComponentUtils.createScrollPane(editor);
        this.add(pane, BorderLayout.CENTER);
        editor.setEditable(false);
        // Cached because both document factories build documents and read HTML through this kit;
        // an editor created with the "text/html" content type uses an HTMLEditorKit.
        editorKit = (HTMLEditorKit) editor.getEditorKit();

        editor.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final String external = e.getURL().toExternalForm();
                    // Wiki links go through setPage, so the new document gets the same parser
                    // settings as any other page; any other URL is loaded by the editor itself,
                    // and a failed load keeps the current page.
                    if (external.startsWith(baseURL)) {
                        // Drops baseURL and the separator after it, so baseURL + "/Start" yields
                        // "Start"; baseURL alone yields the empty name.
                        final String page = external.substring(Math.min(baseURL.length() + 1, external.length()));
                        setPage(page, InstanceFactory.getInstance().get(TracService.class));
                    } else {
                        try {
                            editor.setPage(e.getURL());
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                }
            }
        });

        // Must run before createNewDocument, because createDefaultDocument copies the kit's
        // current stylesheet into each new document; swapping the order would leave the first
        // document unstyled.
        initStyleSheet();

        editor.setDocument(createNewDocument());
        setPreferredSize(new Dimension(600, 500));
    }

    /**
     * Replaces the kit's stylesheet with rules read from the classpath resource; on an IOException
     * the trace is printed and the kit keeps its previous stylesheet.
     */
    private void initStyleSheet() {
        HTMLEditorKit editorKit = (HTMLEditorKit) editor.getEditorKit();
        try (Reader in = new InputStreamReader(getClass().getResource("/epos/ui/resources/help.css").openStream())) {
            final StyleSheet style = new StyleSheet();
            style.loadRules(in, null);
            editorKit.setStyleSheet(style);
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }

    /**
     * baseURL is refreshed on every call, so link resolution always follows the service that
     * loaded the current page; the page name, possibly empty, goes unchanged to getWikiPage.
     */
    public void setPage(String page, TracService tracService) {
        baseURL = tracService.getBaseURL();
        final HTMLDocument document = createNewDocument(tracService.getWikiPage(page));
        editor.setDocument(document);
    }

    /**
     * Builds the placeholder document shown before any page is chosen: an empty paragraph in an
     * otherwise empty HTML body.
     */
    private HTMLDocument createNewDocument() {
        final HTMLDocument document = (HTMLDocument) editorKit.createDefaultDocument();
        final HTMLEditorKit.Parser parser = new ParserDelegator();
        document.setParser(parser);
        // The text is already a Java string, so a charset meta tag inside it is ignored instead of
        // making the kit restart the read with another encoding.
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // Tags the parser does not know are dropped rather than kept as elements in the document.
        document.setPreservesUnknownTags(false);

        final Reader in = new StringReader("<html><head></head><body><p></p></body></html>");
        try {
            editorKit.read(in, document, 0);
            in.close();
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        } catch (BadLocationException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        return document;
    }

    /**
     * Same setup as the placeholder factory, but parses the given wiki HTML; on a read or location
     * error the trace is printed and whatever was parsed so far is returned.
     */
    private HTMLDocument createNewDocument(String text) {
        final HTMLDocument document = (HTMLDocument) editorKit.createDefaultDocument();
        final HTMLEditorKit.Parser parser = new ParserDelegator();
        document.setParser(parser);
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        document.setPreservesUnknownTags(false);

        final Reader in = new StringReader(text);
        try {
            editorKit.read(in, document, 0);
            in.close();
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        } catch (BadLocationException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        return document;
    }

}
