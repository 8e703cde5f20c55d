// Stand-in for com.bric.swing.FixedWidthTextArea: a wrapping text area whose preferred width
// stays fixed, so its preferred height follows the wrapped text.
package com.bric.swing;

import java.awt.Dimension;

import javax.swing.JTextArea;

public class FixedWidthTextArea extends JTextArea {
	private final int fixedWidth;

	public FixedWidthTextArea(String text, int width) {
		super(text);
		this.fixedWidth = width;
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	public Dimension getPreferredSize() {
		// Sizing the area to the fixed width first lets the wrapped view report its height.
		if (getWidth() != fixedWidth) {
			setSize(fixedWidth, Short.MAX_VALUE);
		}
		Dimension d = super.getPreferredSize();
		return new Dimension(fixedWidth, d.height);
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
}
