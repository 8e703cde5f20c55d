package epos.ui.util;

import java.awt.Color;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Highlights every occurrence of a text in a text component (ignoring case) and selects the next
 * one after the caret on each call, wrapping at the end.
 */
public class TextComponentSearch {
	private final JTextComponent component;
	private final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(new Color(0xffd700));

	public TextComponentSearch(JTextComponent component) {
		this.component = component;
	}

	/**
	 * Null or an empty text clears the highlights. Returns whether the text was found.
	 */
	public boolean find(String text) {
		component.getHighlighter().removeAllHighlights();
		if (text == null || text.length() == 0) return false;
		String content;
		try {
			// Matching runs on a lowercased copy of the whole document, so case is ignored.
			content = component.getDocument().getText(0, component.getDocument().getLength()).toLowerCase();
		} catch (BadLocationException e) {
			return false;
		}
		String needle = text.toLowerCase();
		// Only matches at or after the current selection end count as next, so repeated calls step
		// through the matches.
		int from = component.getSelectionEnd();
		int next = -1;
		// Resuming at i + needle.length() skips overlapping matches: "aa" in "aaaa" is found at 0
		// and 2 only.
		for (int i = content.indexOf(needle); i >= 0; i = content.indexOf(needle, i + needle.length())) {
			try {
				component.getHighlighter().addHighlight(i, i + needle.length(), painter);
			} catch (BadLocationException e) {
				return false;
			}
			if (next < 0 && i >= from) next = i;
		}
		// No match after the selection: wrap to the first one.
		if (next < 0) next = content.indexOf(needle);
		if (next < 0) return false;
		// Setting then moving the caret selects the match.
		component.setCaretPosition(next);
		component.moveCaretPosition(next + needle.length());
		component.getCaret().setSelectionVisible(true);
		return true;
	}
}
