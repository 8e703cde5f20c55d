package epos.ui.util.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panel painted like the bottom bar of a Mac window: a light grey gradient with a dark top rule.
 */
public class BottomBarPanel extends JPanel {
	private static final Color TOP = new Color(0xeeeeee);
	private static final Color BOTTOM = new Color(0xcbcbcb);
	private static final Color RULE = new Color(0x8a8a8a);

	public BottomBarPanel() {
		// Opaque because paintComponent fills every pixel.
		setOpaque(true);
	}

	protected void paintComponent(Graphics g) {
		// Paints on a copy so the paint and color set here do not stay on the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		// Vertical gradient over the full height.
		g2.setPaint(new GradientPaint(0, 0, TOP, 0, getHeight(), BOTTOM));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(RULE);
		g2.drawLine(0, 0, getWidth(), 0);
		g2.dispose();
	}
}
