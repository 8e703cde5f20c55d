/*
 * Implements the application framework's input blocker for a task. block starts a one-shot timer,
 * and showDialog builds and opens the modal dialog only if the task is still blocked when the
 * timer fires. unblock stops the timer and disposes the dialog; the blocked flag they share keeps
 * a late timer event from opening it. While shown, the dialog follows the task's message property
 * and, when cancelable, cancels the task from its button.
 */
package epos.ui.util.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.application.Task;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * Blocks input while a task runs: after a short delay a modal dialog with a busy spinner, the
 * task's title and its current message covers the parent's window. With cancelable set the
 * dialog offers a Cancel button. Unblocking more than once is harmless.
 */
public class BusyDialog extends Task.InputBlocker {
	/**
	 * Milliseconds before the dialog appears, so tasks that end sooner never show it.
	 */
	private static final int DELAY = 300;

	private final JComponent parent;
	private final boolean cancelable;
	private JDialog dialog;
	private Timer timer;
	private JLabel message;
	private boolean blocked;

	public BusyDialog(JComponent parent, Task task, boolean cancelable) {
		// With a parent only its window is blocked; without one the whole application is.
		super(task, parent != null ? Task.BlockingScope.WINDOW : Task.BlockingScope.APPLICATION, parent);
		this.parent = parent;
		this.cancelable = cancelable;
	}

	@Override
	public void block() {
		// A second block while already blocked would otherwise start a second timer.
		if (blocked) return;
		blocked = true;
		timer = new Timer(DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rechecked because unblock may have run between the timer starting and this
				// event.
				if (blocked) showDialog();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	@Override
	public void unblock() {
		blocked = false;
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	private void showDialog() {
		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		dialog = new JDialog(owner, getTask().getTitle(), JDialog.DEFAULT_MODALITY_TYPE);
		// The user cannot close the dialog; it goes away only through unblock.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JXBusyLabel busy = new JXBusyLabel(new Dimension(24, 24));
		busy.setBusy(true);
		String title = getTask().getTitle();
		JLabel titleLabel = new JLabel(title != null ? title : "Working...");
		titleLabel.setFont(titleLabel.getFont().deriveFont(java.awt.Font.BOLD));
		// A single space keeps the label's height while the task has no message yet.
		message = new JLabel(getTask().getMessage() != null ? getTask().getMessage() : " ");
		getTask().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("message".equals(evt.getPropertyName()) && message != null) {
					message.setText(String.valueOf(evt.getNewValue()));
				}
			}
		});
		JPanel texts = new JPanel(new BorderLayout(0, 4));
		texts.add(titleLabel, BorderLayout.NORTH);
		texts.add(message, BorderLayout.CENTER);
		JPanel content = new JPanel(new BorderLayout(12, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(busy, BorderLayout.WEST);
		content.add(texts, BorderLayout.CENTER);
		if (cancelable) {
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passing true allows the task's thread to be interrupted; the dialog stays
					// until unblock disposes it.
					getTask().cancel(true);
				}
			});
			JPanel bar = new JPanel(new BorderLayout());
			bar.add(cancel, BorderLayout.EAST);
			content.add(bar, BorderLayout.SOUTH);
		}
		dialog.setContentPane(content);
		dialog.pack();
		// Keeps at least 300 pixels of width so a short title does not give a narrow dialog.
		dialog.setSize(Math.max(300, dialog.getWidth()), dialog.getHeight());
		dialog.setLocationRelativeTo(parent);
		// Being modal, this call returns only once unblock disposes the dialog.
		dialog.setVisible(true);
	}
}
