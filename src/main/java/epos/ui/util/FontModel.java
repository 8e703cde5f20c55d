/*
 * Holds an array of fonts that can be replaced as a whole; the no-argument constructor starts with
 * none.
 */
package epos.ui.util;

import java.awt.Font;
import java.io.Serializable;

/**
 * The fonts of a FontCollection.
 */
public class FontModel implements Serializable {
	private Font[] fonts;

	public FontModel() {
		this(new Font[0]);
	}

	public FontModel(Font[] fonts) {
		this.fonts = fonts;
	}

	public void setFonts(Font[] fonts) {
		this.fonts = fonts;
	}
}
