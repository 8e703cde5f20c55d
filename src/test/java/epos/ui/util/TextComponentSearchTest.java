/*
 * Checks that repeated searches select each match in turn and highlight the matches, that the
 * search wraps to the first match, and that a null search clears the highlights.
 */
package epos.ui.util;

import static org.junit.Assert.*;

import javax.swing.JTextArea;
import javax.swing.text.Highlighter;

import org.junit.Test;

public class TextComponentSearchTest {

    @Test
    public void findSelectsTheNextMatchAndWraps() {
        JTextArea text = new JTextArea("Error one\nerror two\nwarning");
        TextComponentSearch search = new TextComponentSearch(text);
        // Case is ignored: Error starts at 0 and error at 10, after the nine characters of Error
        // one and the newline, so the first find already highlights offset 10.
        assertTrue(search.find("error"));
        assertEquals(0, text.getSelectionStart());
        assertTrue(highlighted(text, 10));
        assertTrue(search.find("error"));
        assertEquals(10, text.getSelectionStart());
        assertTrue(search.find("error"));
        assertEquals(0, text.getSelectionStart());
        search.find(null);
        assertFalse(highlighted(text, 10));
        assertFalse(search.find("missing"));
    }

    /**
     * True when any highlight starts at the given offset.
     */
    private static boolean highlighted(JTextArea text, int offset) {
        for (Highlighter.Highlight h : text.getHighlighter().getHighlights()) {
            if (h.getStartOffset() == offset) return true;
        }
        return false;
    }
}
