// Stand-in for de.unijena.bioinf.ui.text.htmleditor.HTMLEditor: an editable HTML pane whose
// style sheet can be replaced.
package de.unijena.bioinf.ui.text.htmleditor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HTMLEditor {
	private final JEditorPane pane;
	private final HTMLEditorKit kit;

	public HTMLEditor() {
		kit = new HTMLEditorKit();
		pane = new JEditorPane();
		pane.setEditorKit(kit);
		pane.setEditable(true);
	}

	public JEditorPane getPane() {
		return pane;
	}

	/**
	 * Adds the rules of the sheet at url to the editor's style sheet; new documents use them.
	 */
	public void setStyleSheet(URL url) throws IOException {
		if (url == null) throw new IOException("no style sheet");
		StyleSheet sheet = new StyleSheet();
		Reader r = new InputStreamReader(url.openStream(), "UTF-8");
		try {
			sheet.loadRules(r, url);
		} finally {
			r.close();
		}
		kit.getStyleSheet().addStyleSheet(sheet);
		String text = pane.getText();
		pane.setDocument(kit.createDefaultDocument());
		pane.setText(text);
	}
}
