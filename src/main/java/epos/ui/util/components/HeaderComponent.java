/*
 * Lays out a title and a fixed-width text area in a transparent panel, with an optional icon to
 * the east, and paints a vertical white-to-grey gradient behind them. The requested width sets
 * both the text wrapping width and the preferred width.
 */
package epos.ui.util.components;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.bric.swing.FixedWidthTextArea;

/**
 * Header of wizards and dialogs: a bold title above a wrapped description, an optional icon on the
 * right, on a white gradient with a rule below.
 */
public class HeaderComponent extends JComponent {
	private final JLabel titleLabel;
	private final FixedWidthTextArea textArea;

	public HeaderComponent(String title, String text, Image icon, int width) {
		setLayout(new BorderLayout(10, 0));
		// Only a one-pixel bottom rule.
		setBorder(ComponentUtils.createInsetBorder(0, 0, 1, 0));
		JPanel texts = new JPanel(new BorderLayout(0, 4));
		// Transparent so the gradient painted by this component shows through.
		texts.setOpaque(false);
		texts.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 0));
		titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 13f));
		texts.add(titleLabel, BorderLayout.NORTH);
		// Leaves room for padding and the icon, never below 50: width 400 with a 48-pixel icon
		// gives 400 - 20 - 58 = 322.
		int textWidth = Math.max(50, width - 20 - (icon != null ? icon.getWidth(null) + 10 : 0));
		textArea = new FixedWidthTextArea(text == null ? "" : text, textWidth);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setOpaque(false);
		// Derived from the title's font, so both share a family.
		textArea.setFont(titleLabel.getFont().deriveFont(Font.PLAIN, 11f));
		texts.add(textArea, BorderLayout.CENTER);
		add(texts, BorderLayout.CENTER);
		if (icon != null) {
			JLabel iconLabel = new JLabel(new ImageIcon(icon));
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
			add(iconLabel, BorderLayout.EAST);
		}
		// Keeps the laid-out height but forces the given width.
		setPreferredSize(new Dimension(width, getPreferredSize().height));
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), new Color(0xededed)));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
