/*
 * Shows HTML in an editor pane whose body text uses the look-and-feel label font. Its preferred
 * size is worked out for a given width. setFixedWidth lays the text out at that width, keeps the
 * resulting height and adds 130 to the width.
 */
package epos.ui.util;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class FixedWidthTextEditor extends JEditorPane {
	
	/**
	 * Starts at -1, but each constructor overwrites it through setFixedWidth.
	 */
	int fixedWidth = -1;
	
	public FixedWidthTextEditor(String text, int fixedWidth){
		super("text/html",text);
        // The cast to HTMLDocument inside applyFontStyle works because the pane was just created
        // with the text/html type.
        applyFontStyle(UIManager.getFont("Label.font"));
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFixedWidth(fixedWidth);
	}
	
	public FixedWidthTextEditor(int fixedWidth){
		super("text/html","");
        applyFontStyle(UIManager.getFont("Label.font"));
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFixedWidth(fixedWidth);
	}
	
	public FixedWidthTextEditor(Document doc, int fixedWidth) {
		super("text/html","");
        applyFontStyle(UIManager.getFont("Label.font"));
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        // The body rule was added to the pane's first document, and doc replaces that document
        // here.
        this.setDocument(doc);
        setFixedWidth(fixedWidth);
	}

	 /**
     * Makes the text pane use a style sheet with the font family
     * and font size of the given font.
     */
    private void applyFontStyle(Font font) {
        // Create a HTML style with the font size and family corresponding to font
        String bodyRule = "body { font-family: " + font.getFamily() + "; " +
                          "font-size: " + font.getSize() + "pt; }";

        ((HTMLDocument)this.getDocument()).getStyleSheet().addRule(bodyRule);
    }
    
    public void setFixedWidth(int width){
    	this.fixedWidth = width;
    	// A width of 'width' and a very large height make the HTML view wrap at that width, so
    	// getPreferredSize returns the wrapped height.
    	this.setSize(new Dimension(width,Short.MAX_VALUE));
    	Dimension d = getPreferredSize();
    	// For example, a width of 300 gives a preferred width of 430 and the height just computed.
    	setPreferredSize(new Dimension(width+130,d.height));		
    }
}
