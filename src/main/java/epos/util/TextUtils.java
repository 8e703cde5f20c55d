/*
 * Gives static helpers: one strips the surrounding HTML structure from a marked-up string, and one
 * evaluates a template as an expression against a map of values.
 */
package epos.util;

import de.unijena.bioinf.ui.text.htmleditor.AltHTMLWriter;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.beansbinding.ELProperty;

/**
 * Utility class for string and text operations
 *
 */
public class TextUtils {

    /**
     * Cleans up a html text and returns a raw string
     */
    public static String getCleanText(String text) {
        // Null input gives an empty string, and so does any exception while parsing or writing
        // below.
        if (text == null) return "";
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // Makes the Swing parser ignore a charset declared in a meta tag, rather than stopping
        // because the charset changed.
        doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
        Reader in = new StringReader(text);
        try {
            kit.read(in, doc, 0);
            in.close();
            StringWriter stringWriter = new StringWriter();
            AltHTMLWriter writer = new AltHTMLWriter(stringWriter, doc);
            // With these three skips, the output holds only the content, without the html, head
            // and body tags.
            writer.setSkipBody(true);
            writer.setSkipHeader(true);
            writer.setSkipHtmlTag(true);
            writer.write();
            return stringWriter.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses a text template and replaces its placeholders with appropriate values
     */
    public static String fillTemplate(String template, Map variables) {
        // The template is evaluated with the map as its source, and the string form of the result
        // is returned.
        ELProperty mapEL = ELProperty.create(template);
        return mapEL.getValue(variables).toString();
    }
}
