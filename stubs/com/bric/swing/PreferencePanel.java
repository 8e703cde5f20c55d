// Stand-in for com.bric.swing.PreferencePanel: a row of page buttons above the pages, one page
// shown at a time; createDialog puts it into a modal dialog.
package com.bric.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PreferencePanel extends JPanel {
	private final JPanel buttonRow = new JPanel();
	private final CardLayout cards = new CardLayout();
	private final JPanel pages = new JPanel(cards);
	private JButton[] buttons = new JButton[0];
	private JComponent[] components = new JComponent[0];
	private boolean fixedSize = true;

	public PreferencePanel(String name) {
		super(new BorderLayout());
		setName(name);
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
		buttonRow.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		add(buttonRow, BorderLayout.NORTH);
		add(pages, BorderLayout.CENTER);
	}

	/**
	 * Replaces the page buttons: button i shows component i. The first page is selected.
	 */
	public void addButtonRow(JButton[] buttons, JComponent[] components, String name) {
		if (buttons.length != components.length)
			throw new IllegalArgumentException("every button needs a component");
		this.buttons = buttons;
		this.components = components;
		buttonRow.removeAll();
		buttonRow.setName(name);
		pages.removeAll();
		for (int i = 0; i < buttons.length; i++) {
			final int index = i;
			AbstractButton b = buttons[i];
			b.setVerticalTextPosition(SwingConstants.BOTTOM);
			b.setHorizontalTextPosition(SwingConstants.CENTER);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedIndex(index);
				}
			});
			buttonRow.add(b);
			buttonRow.add(Box.createHorizontalStrut(4));
			pages.add(components[i], String.valueOf(i));
		}
		if (buttons.length > 0) setSelectedIndex(0);
	}

	private void setSelectedIndex(int index) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelected(i == index);
		}
		cards.show(pages, String.valueOf(index));
		if (!fixedSize) {
			pages.setPreferredSize(components[index].getPreferredSize());
			java.awt.Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null) w.pack();
		}
		revalidate();
		repaint();
	}

	/**
	 * True keeps one size, the largest page's, for every page; false fits the window to each page.
	 */
	public void setFixedSize(boolean fixedSize) {
		this.fixedSize = fixedSize;
		pages.setPreferredSize(null);
	}

	public JDialog createDialog(Frame owner, String title) {
		JDialog dialog = new JDialog(owner, title, true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout());
		content.add(this, BorderLayout.CENTER);
		dialog.setContentPane(content);
		dialog.pack();
		return dialog;
	}
}
