// Stand-in for com.bric.swing.QDialog: a message dialog with an icon for its type, a bold
// headline over a plain text, optional controls on the left and a row of named buttons; it
// answers the index of the button pressed (-1 when the window is closed).
package com.bric.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class QDialog {
	public static final int PLAIN_MESSAGE = -1;
	public static final int ERROR_MESSAGE = 0;
	public static final int INFORMATION_MESSAGE = 1;
	public static final int WARNING_MESSAGE = 2;
	public static final int QUESTION_MESSAGE = 3;

	private static final int TEXT_WIDTH = 360;

	/**
	 * Headline and text one below the other, then the inner component. With html the texts may
	 * hold markup such as br or p; line breaks become br.
	 */
	public static JComponent createContentPanel(String boldMessage, String plainMessage, JComponent innerComponent, boolean html) {
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setOpaque(false);
		JPanel texts = new JPanel();
		texts.setOpaque(false);
		texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
		if (boldMessage != null && boldMessage.length() > 0) {
			JComponent bold = createText(boldMessage, html);
			bold.setFont(bold.getFont().deriveFont(Font.BOLD));
			texts.add(bold);
			texts.add(Box.createVerticalStrut(6));
		}
		if (plainMessage != null && plainMessage.length() > 0) {
			texts.add(createText(plainMessage, html));
		}
		panel.add(texts, BorderLayout.NORTH);
		if (innerComponent != null) {
			panel.add(innerComponent, BorderLayout.CENTER);
		}
		return panel;
	}

	private static JComponent createText(String text, boolean html) {
		if (html) {
			String body = text.startsWith("<html>") ? text.substring(6) : text;
			body = body.replace("\n", "<br>");
			JLabel label = new JLabel("<html><div style='width:" + TEXT_WIDTH + "px'>" + body + "</div></html>");
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			return label;
		}
		FixedWidthTextArea area = new FixedWidthTextArea(text, TEXT_WIDTH);
		area.setEditable(false);
		area.setOpaque(false);
		area.setFont(UIManager.getFont("Label.font"));
		area.setAlignmentX(Component.LEFT_ALIGNMENT);
		return area;
	}

	private static Icon getIcon(int type) {
		switch (type) {
			case ERROR_MESSAGE: return UIManager.getIcon("OptionPane.errorIcon");
			case INFORMATION_MESSAGE: return UIManager.getIcon("OptionPane.informationIcon");
			case WARNING_MESSAGE: return UIManager.getIcon("OptionPane.warningIcon");
			case QUESTION_MESSAGE: return UIManager.getIcon("OptionPane.questionIcon");
		}
		return null;
	}

	/**
	 * Shows the dialog and returns the index of the pressed button in buttonNames, or -1 when it
	 * was closed otherwise. A non-modal dialog returns -1 at once.
	 *
	 * @param icon replaces the type's icon when not null
	 * @param relativeTo the dialog is centred on it (on the screen when null)
	 */
	public static int showDialog(Window owner, String title, int type, JComponent content, JComponent[] leftControls,
			String[] buttonNames, int defaultButton, boolean modal, Icon icon, Component relativeTo) {
		final JDialog dialog = new JDialog(owner, title, modal ? JDialog.DEFAULT_MODALITY_TYPE : java.awt.Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final int[] result = new int[]{-1};
		JPanel root = new JPanel(new BorderLayout(12, 12));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		Icon shownIcon = icon != null ? icon : getIcon(type);
		if (shownIcon != null) {
			JLabel iconLabel = new JLabel(shownIcon);
			iconLabel.setVerticalAlignment(JLabel.TOP);
			root.add(iconLabel, BorderLayout.WEST);
		}
		if (content != null) root.add(content, BorderLayout.CENTER);
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		if (leftControls != null) {
			for (JComponent c : leftControls) {
				bar.add(c);
				bar.add(Box.createHorizontalStrut(5));
			}
		}
		bar.add(Box.createHorizontalGlue());
		if (buttonNames != null) {
			for (int b = 0; b < buttonNames.length; b++) {
				final int index = b;
				JButton button = new JButton(buttonNames[b]);
				button.setName(buttonNames[b]);
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						result[0] = index;
						dialog.dispose();
					}
				});
				bar.add(Box.createHorizontalStrut(5));
				bar.add(button);
				if (b == defaultButton) dialog.getRootPane().setDefaultButton(button);
			}
		}
		root.add(bar, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(relativeTo);
		dialog.setVisible(true);
		return result[0];
	}
}
