/*
 * Replaces the basic progress bar painting with antialiased rounded shapes inside the bar's
 * insets. Both painting modes first draw the track through a helper that returns a Graphics copy,
 * paint their fill on it and dispose it; the determinate mode then draws the text on the original
 * Graphics when the bar shows it.
 */
package epos.ui.util.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * A flat rounded progress bar: grey track, blue gradient fill.
 */
public class EposProgressBarUI extends BasicProgressBarUI {
	private static final Color TRACK = new Color(0xe2e2e2);
	private static final Color OUTLINE = new Color(0x9c9c9c);
	private static final Color FILL_TOP = new Color(0x8ab8ea);
	private static final Color FILL_BOTTOM = new Color(0x3d7fd0);

	protected void paintDeterminate(Graphics g, JComponent c) {
		Insets in = progressBar.getInsets();
		int w = progressBar.getWidth() - in.left - in.right;
		int h = progressBar.getHeight() - in.top - in.bottom;
		// Width in pixels of the filled part, computed by the basic UI from the bar's value and
		// the inner size.
		int filled = getAmountFull(in, w, h);
		Graphics2D g2 = track(g, in, w, h);
		if (filled > 0) {
			g2.setPaint(new GradientPaint(0, in.top, FILL_TOP, 0, in.top + h, FILL_BOTTOM));
			// An arc as large as the height rounds the ends fully: a 10-pixel bar gets ends of
			// radius 5.
			g2.fillRoundRect(in.left, in.top, filled, h - 1, h, h);
		}
		g2.dispose();
		if (progressBar.isStringPainted()) paintString(g, in.left, in.top, w, h, filled, in);
	}

	protected void paintIndeterminate(Graphics g, JComponent c) {
		Insets in = progressBar.getInsets();
		int w = progressBar.getWidth() - in.left - in.right;
		int h = progressBar.getHeight() - in.top - in.bottom;
		Graphics2D g2 = track(g, in, w, h);
		// getBox gives the moving block's bounds for the current animation frame, or null.
		boxRect = getBox(boxRect);
		if (boxRect != null) {
			g2.setPaint(new GradientPaint(0, in.top, FILL_TOP, 0, in.top + h, FILL_BOTTOM));
			g2.fillRoundRect(boxRect.x, boxRect.y, boxRect.width, boxRect.height - 1, h, h);
		}
		g2.dispose();
	}

	private Graphics2D track(Graphics g, Insets in, int w, int h) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(TRACK);
		g2.fillRoundRect(in.left, in.top, w - 1, h - 1, h, h);
		g2.setColor(OUTLINE);
		g2.drawRoundRect(in.left, in.top, w - 1, h - 1, h, h);
		return g2;
	}
}
