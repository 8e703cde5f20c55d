// Stand-in for com.bric.plaf.TexturedButtonUI: a toolbar button drawn as a flat gradient
// rectangle with a thin outline, darker while pressed or selected.
package com.bric.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class TexturedButtonUI extends BasicButtonUI {
	protected int arc() {
		return 4;
	}

	public void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setRolloverEnabled(true);
	}

	public void update(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		if (b.isContentAreaFilled() || m.isPressed() || m.isSelected()) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			boolean down = m.isPressed() || m.isSelected();
			Color top = down ? new Color(0xb4b4b4) : new Color(0xf6f6f6);
			Color bottom = down ? new Color(0x9a9a9a) : new Color(0xd8d8d8);
			int w = c.getWidth() - 1, h = c.getHeight() - 1;
			g2.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
			g2.fillRoundRect(0, 0, w, h, arc(), arc());
			g2.setColor(m.isEnabled() ? new Color(0x8c8c8c) : new Color(0xc0c0c0));
			g2.drawRoundRect(0, 0, w, h, arc(), arc());
			g2.dispose();
		}
		paint(g, c);
	}
}
