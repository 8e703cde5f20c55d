package epos.ui.util;

import com.bric.swing.QDialog;

import de.unijena.bioinf.trac.TracService;

import epos.Preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

import com.jgoodies.forms.builder.DefaultFormBuilder;

/**
 * The program's message, question and error dialogs. All are modal; texts may hold simple HTML
 * (br, p) or line breaks.
 */
public class DialogUtils {
	/** Window title of the dialogs. */
	public static String APPLICATION_NAME = "Epos";
	/** Shown by the fatal error dialog as the address to write to. */
	public static String CONTACT_EMAIL = "";

	/**
	 * These are this class's answer codes, not button indexes; the methods below map buttons to
	 * them.
	 */
	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 1;
	/** Answer of {@link #showSaveChangesDialog}; discarding the changes gives 3. */
	public static final int SAVE_OPTION = 2;

	/**
	 * Prepares the dialog look before the main window exists: message texts use the option pane
	 * font.
	 */
	public static void initialize() {
		// An existing message font is kept; only a missing one is taken from the label font.
		if (UIManager.getFont("OptionPane.messageFont") == null) {
			UIManager.put("OptionPane.messageFont", UIManager.getFont("Label.font"));
		}
	}

	private static Window owner(Component parent) {
		if (parent == null) return null;
		// The parent may be a window itself or any component inside one.
		return parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
	}

	private static int show(Component parent, int type, String title, String message, JComponent extra,
			JComponent[] left, String[] buttons, int defaultButton) {
		JComponent content = QDialog.createContentPanel(title, message, extra, true);
		return QDialog.showDialog(owner(parent), APPLICATION_NAME, type, content, left, buttons, defaultButton, true, null, parent);
	}

	public static void showErrorMessage(String title, String message) {
		showErrorMessage(null, title, message);
	}

	public static void showErrorMessage(Component parent, String title, String message) {
		show(parent, QDialog.ERROR_MESSAGE, title, message, null, null, new String[]{"Ok"}, 0);
	}

	public static void showInfoMessage(Component parent, String title, String message) {
		showInfoMessage(parent, title, message, null);
	}

	/**
	 * With a key, the dialog offers "Do not show this message again"; once checked, later calls
	 * with the same key show nothing.
	 */
	public static void showInfoMessage(Component parent, String title, String message, String dontShowAgainKey) {
		String key = "dialog.dontShowAgain." + dontShowAgainKey;
		JComponent[] left = null;
		JCheckBox dontShow = null;
		if (dontShowAgainKey != null) {
			// Once the box was checked for this key, the message is skipped.
			if (Preferences.get(key, Boolean.FALSE)) return;
			dontShow = new JCheckBox("Do not show this message again");
			left = new JComponent[]{dontShow};
		}
		show(parent, QDialog.INFORMATION_MESSAGE, title, message, null, left, new String[]{"Ok"}, 0);
		// The dialog is modal, so this reads the box as the user left it.
		if (dontShow != null && dontShow.isSelected()) {
			Preferences.put(key, Boolean.TRUE);
		}
	}

	/**
	 * Ok / Cancel; closing the window counts as Cancel.
	 */
	public static int showQuestion(Component parent, String title, String message, JComponent extra) {
		// Ok is button 1 and the default; Cancel, closing (-1) and anything else give
		// CANCEL_OPTION.
		int i = show(parent, QDialog.QUESTION_MESSAGE, title, message, extra, null, new String[]{"Cancel", "Ok"}, 1);
		return i == 1 ? OK_OPTION : CANCEL_OPTION;
	}

	/**
	 * Yes / No; Yes gives OK_OPTION, anything else CANCEL_OPTION.
	 */
	public static int showQuestionYesNo(Component parent, String title, String message, JComponent extra) {
		int i = show(parent, QDialog.QUESTION_MESSAGE, title, message, extra, null, new String[]{"No", "Yes"}, 1);
		return i == 1 ? OK_OPTION : CANCEL_OPTION;
	}

	/**
	 * Returns the index of the pressed button, -1 when the window was closed.
	 */
	public static int showCustomDialog(Component parent, String title, String message, JComponent extra, String[] buttons, int defaultButton) {
		return show(parent, QDialog.QUESTION_MESSAGE, title, message, extra, null, buttons, defaultButton);
	}

	/**
	 * Asks whether to save the changes of itemName: SAVE_OPTION, CANCEL_OPTION (also when closed)
	 * or 3 to discard them.
	 */
	public static int showSaveChangesDialog(Component parent, String itemName) {
		int i = show(parent, QDialog.WARNING_MESSAGE, "Do you want to save the changes you made to " + itemName + "?",
				"Your changes will be lost if you don't save them.", null, null,
				new String[]{"Don't Save", "Cancel", "Save"}, 2);
		switch (i) {
			// "Don't Save" is button 0 and maps to 3, which has no constant.
			case 0: return 3;
			case 2: return SAVE_OPTION;
		}
		// Cancel (1) and a closed window (-1) both end up here.
		return CANCEL_OPTION;
	}

	/**
	 * Shows an unexpected error with its stack trace.
	 */
	public static void showFatalError(Component parent, Throwable error) {
		Logger.getLogger(DialogUtils.class).error("Fatal error", error);
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		JTextArea area = new JTextArea(trace.toString());
		area.setEditable(false);
		// Moves the caret to the start so the trace shows from its first line.
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(400, 150));
		// With a null or empty address the report line is left out.
		String contact = CONTACT_EMAIL != null && CONTACT_EMAIL.length() > 0
				? "<br>Please report it to " + CONTACT_EMAIL + "." : "";
		show(parent, QDialog.ERROR_MESSAGE, APPLICATION_NAME + " ran into an unexpected error",
				String.valueOf(error.getMessage()) + contact, scroll, null, new String[]{"Ok"}, 0);
	}

	/**
	 * Asks for a summary, a description and an optional e-mail address and files them as a
	 * ticket with the bound TracService.
	 */
	public static void showBugSubmissionDialog(Component parent) {
		JTextField summary = new JTextField(30);
		summary.setName("summary");
		JTextArea description = new JTextArea(8, 30);
		description.setName("description");
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		// The address is prefilled from the preferences but not stored back here.
		JTextField email = new JTextField(Preferences.get("user.email", ""), 30);
		email.setName("email");
		DefaultFormBuilder b = ComponentUtils.formBuilder();
		b.append(ComponentUtils.createLabel("Summary"), summary);
		b.append(ComponentUtils.createLabel("Description"), new JScrollPane(description));
		b.append(ComponentUtils.createLabel("Your E-Mail"), email);
		int i = show(parent, QDialog.PLAIN_MESSAGE, "Submit a bug",
				"Describe what you did and what went wrong.", b.getPanel(), null, new String[]{"Cancel", "Submit"}, 1);
		// Cancel or closing the window files nothing.
		if (i != 1) return;
		try {
			// The service is looked up only on submit; a failing lookup is reported like a failed
			// submit.
			TracService tracService = InstanceFactory.getInstance().get(TracService.class);
			int ticket = tracService.createTicket(summary.getText(), description.getText(), email.getText());
			showInfoMessage(parent, "Bug submitted", "Thank you! Your report was filed as ticket #" + ticket + ".");
		} catch (Exception e) {
			Logger.getLogger(DialogUtils.class).error("Unable to submit bug", e);
			showErrorMessage(parent, "Unable to submit bug", "The report could not be filed: " + e.getMessage());
		}
	}
}
