/*
 * Tests the help view against a temporary folder of HTML wiki pages; its path is put in the
 * epos.trac.dir property before start is called. One test writes pages, opens a HelpView on the
 * help prefix and waits for its table. It then selects a page, follows its link and a link to the
 * wiki base, and searches. The other test fills and submits the bug dialog, then checks the ticket
 * number shown and the ticket file written under the same folder. Both tests share the started
 * program, and the result field carries values out of event-thread lambdas.
 */
package epos.ui.help;

import static epos.ui.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import epos.ui.util.DialogUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXSearchField;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpViewTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created once for the class, so every test and the started program see the same folder.
	 */
	private static File trac;
	private Object result;

	@BeforeClass
	public static void startProgram() throws Exception {
		trac = tmp.newFolder("trac");
		System.setProperty("epos.trac.dir", trac.getPath());
		home(true, "me@example.org");
		start("--tmp", "--db", "MEM");
	}

	/**
	 * Writes the page as wiki/<name>.html under the trac folder, creating its parents; a name with
	 * a slash such as help/Start becomes a nested folder.
	 */
	private static void page(String name, String html) throws Exception {
		File file = new File(trac, "wiki/" + name + ".html");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Collects column 0 of each row, the page name as the assertions compare it.
	 */
	private List<Object> rows(JTable table) {
		List<Object> rows = new ArrayList<Object>();
		for (int row = 0; row < table.getRowCount(); row++) {
			rows.add(table.getValueAt(row, 0));
		}
		return rows;
	}

	/**
	 * The help lists the help pages, searches them, shows a page and follows its links.
	 */
	@Test
	public void helpListsSearchesAndShowsPages() throws Exception {
		page("help/Start", "<html><body><p>Start here, then read <a href=\"help/Scripts\">scripts</a>.</p></body></html>");
		page("help/Scripts", "<html><body><p>Scripts run in the script view.</p></body></html>");
		// Lies outside the help prefix, so it must not be listed; the expected lists hold only the
		// two help pages.
		page("Internal", "<html><body><p>Not help.</p></body></html>");
		final HelpView[] view = new HelpView[1];
		SwingUtilities.invokeAndWait(() -> {
			view[0] = new HelpView("help");
			view[0].setVisible(true);
		});
		final JTable table = find(view[0], JTable.class, c -> true);
		// The table fills later, so this waits up to 50 times 100 ms for both help pages.
		for (int i = 0; i < 50 && table.getRowCount() < 2; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			result = rows(table);
			// Row 1 is help/Start in the order asserted below, so the editor then shows the page
			// that holds the link.
			table.getSelectionModel().setSelectionInterval(1, 1);
			JEditorPane editor = find(view[0], JEditorPane.class, c -> true);
			try {
				// With (?s) the dot also spans newlines, so the whole text is replaced by the
				// value of the page's single href.
				String href = editor.getText().replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
				editor.fireHyperlinkUpdate(new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, new URL(href)));
				assertTrue(editor.getText(), editor.getText().contains("Scripts run in the script view."));
				// a link to the wiki base itself is taken too
				String base = href.substring(0, href.indexOf("/help/"));
				editor.fireHyperlinkUpdate(new HyperlinkEvent(editor, HyperlinkEvent.EventType.ACTIVATED, new URL(base)));
				assertFalse(editor.getText(), editor.getText().contains("Scripts run in the script view."));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			JXSearchField field = find(view[0], JXSearchField.class, c -> true);
			field.setText("view");
			field.postActionEvent();
		});
		// The listing taken before the selection holds both help pages, help/Scripts first.
		assertEquals(Arrays.asList("help/Scripts", "help/Start"), result);
		// The search takes effect later, so this waits for a single row; of the two help pages
		// only help/Scripts contains the word view.
		for (int i = 0; i < 50 && table.getRowCount() != 1; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> result = rows(table));
		assertEquals(Arrays.asList("help/Scripts"), result);
	}

	/**
	 * Submit Bug files a ticket through the TracService and reports its number.
	 */
	@Test
	public void submitBugFilesATicket() throws Exception {
		// Queued rather than waited on, so the test thread stays free to find and drive the dialog
		// while it is open.
		SwingUtilities.invokeLater(() -> DialogUtils.showBugSubmissionDialog(null));
		// The form is told apart from other dialogs by a component named summary.
		final Window form = window("form", w -> w instanceof Dialog && find(w, Component.class, c -> "summary".equals(c.getName())) != null);
		SwingUtilities.invokeAndWait(() -> {
			for (JTextComponent text : findAll(form, JTextComponent.class, c -> true)) {
				// The component named summary gets the title and every other text component gets
				// the description.
				text.setText("summary".equals(text.getName()) ? "Crash on load" : "It crashed.");
			}
			for (AbstractButton button : findAll(form, AbstractButton.class, c -> true)) {
				if ("Submit".equals(button.getText())) {
					// Queued so the click runs after this block returns, letting the answer dialog
					// open outside it.
					SwingUtilities.invokeLater(button::doClick);
				}
			}
		});
		// The answer dialog is the one with a label that mentions a ticket.
		final Window answer = window("answer", w -> w instanceof Dialog
				&& find(w, JLabel.class, c -> String.valueOf(c.getText()).contains("ticket")) != null);
		SwingUtilities.invokeAndWait(() -> {
			StringBuilder labels = new StringBuilder();
			for (JLabel label : findAll(answer, JLabel.class, c -> true)) {
				labels.append(label.getText());
			}
			result = labels.toString();
		});
		// The first ticket filed in the fresh folder is number 1, and its text file holds both the
		// summary and the description.
		assertTrue(String.valueOf(result), String.valueOf(result).contains("ticket #1"));
		String ticket = new String(Files.readAllBytes(new File(trac, "tickets/1.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(ticket, ticket.contains("Crash on load") && ticket.contains("It crashed."));
	}
}
