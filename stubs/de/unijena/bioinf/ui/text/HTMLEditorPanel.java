// Stand-in for de.unijena.bioinf.ui.text.HTMLEditorPanel: the HTML editor in a scroll pane.
package de.unijena.bioinf.ui.text;

import de.unijena.bioinf.ui.text.htmleditor.HTMLEditor;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class HTMLEditorPanel extends JPanel {
	private final HTMLEditor editor = new HTMLEditor();

	public HTMLEditorPanel() {
		super(new BorderLayout());
		add(new JScrollPane(editor.getPane()), BorderLayout.CENTER);
	}

	public HTMLEditor getEditor() {
		return editor;
	}
}
