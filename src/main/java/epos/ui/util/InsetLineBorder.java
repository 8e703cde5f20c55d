package epos.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Draws a rule of the given width on each side (e.g. only a bottom line for 0,0,1,0) and leaves
 * an optional padding inside the rules.
 */
public class InsetLineBorder implements Border {
	private static final Color DEFAULT_COLOR = new Color(0xa5a5a5);

	private final Insets lines;
	private final Color color;
	private Insets padding = new Insets(0, 0, 0, 0);

	public InsetLineBorder(Insets lineWidths) {
		this(lineWidths, DEFAULT_COLOR);
	}

	public InsetLineBorder(Insets lineWidths, Color color) {
		this.lines = lineWidths;
		this.color = color;
	}

	/**
	 * Space between the rules and the content.
	 */
	public void setPadding(Insets padding) {
		// Null resets to no padding, so getBorderInsets never reads a null padding.
		this.padding = padding != null ? padding : new Insets(0, 0, 0, 0);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(lines.top + padding.top, lines.left + padding.left,
				lines.bottom + padding.bottom, lines.right + padding.right);
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// The caller's color is restored at the end so later painting on the same Graphics is
		// unaffected.
		Color old = g.getColor();
		g.setColor(color);
		// Rules sit on the outer edge; the padding inside them is left unpainted.
		g.fillRect(x, y, width, lines.top);
		g.fillRect(x, y + height - lines.bottom, width, lines.bottom);
		g.fillRect(x, y, lines.left, height);
		g.fillRect(x + width - lines.right, y, lines.right, height);
		g.setColor(old);
	}
}
