/*
 * Paints a separator as two one-pixel lines, a dark one and then a light one, across the middle of
 * its component and four pixels short of each end. Any component that is not a horizontal
 * JSeparator is drawn as vertical. The size methods keep it 8 pixels thick while letting its
 * length grow without limit, so a box layout can stretch it to the bar's height.
 */
package epos.ui.util.toolbar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.SeparatorUI;

/**
 * A thin grey rule with a light edge, as between the groups of a Mac toolbar.
 */
public class MacToolbarSeparatorUI extends SeparatorUI {
	private static final Color DARK = new Color(0x808080);
	private static final Color LIGHT = new Color(0xf0f0f0);

	public void installUI(JComponent c) {
		// Left transparent so the toolbar gradient shows around the lines.
		c.setOpaque(false);
	}

	public void paint(Graphics g, JComponent c) {
		boolean vertical = !(c instanceof JSeparator) || ((JSeparator) c).getOrientation() == JSeparator.VERTICAL;
		int inset = 4;
		if (vertical) {
			int x = c.getWidth() / 2;
			g.setColor(DARK);
			g.drawLine(x, inset, x, c.getHeight() - inset);
			g.setColor(LIGHT);
			// The light line sits one pixel right of the dark one; in a width of 8 the lines fall
			// at x 4 and 5.
			g.drawLine(x + 1, inset, x + 1, c.getHeight() - inset);
		} else {
			int y = c.getHeight() / 2;
			g.setColor(DARK);
			g.drawLine(inset, y, c.getWidth() - inset, y);
			g.setColor(LIGHT);
			g.drawLine(inset, y + 1, c.getWidth() - inset, y + 1);
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		boolean vertical = !(c instanceof JSeparator) || ((JSeparator) c).getOrientation() == JSeparator.VERTICAL;
		return vertical ? new Dimension(8, 20) : new Dimension(20, 8);
	}

	public Dimension getMaximumSize(JComponent c) {
		boolean vertical = !(c instanceof JSeparator) || ((JSeparator) c).getOrientation() == JSeparator.VERTICAL;
		return vertical ? new Dimension(8, Integer.MAX_VALUE) : new Dimension(Integer.MAX_VALUE, 8);
	}
}
