// Stand-in for com.bric.plaf.RoundRectButtonUI: the textured button with fully rounded ends.
package com.bric.plaf;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class RoundRectButtonUI extends TexturedButtonUI {
	private int height = 20;

	protected int arc() {
		return height;
	}

	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setContentAreaFilled(true);
	}

	public void update(java.awt.Graphics g, JComponent c) {
		height = c.getHeight();
		super.update(g, c);
	}
}
