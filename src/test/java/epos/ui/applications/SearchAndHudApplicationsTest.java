/*
 * Starts the program once with a configured home and checks three parts of it through their Swing
 * components: the search view's ranking, the Messages HUD opened from the status bar, and the
 * Logger HUD. Each test does its Swing work inside invokeAndWait and passes the value to check out
 * through the result field, so the assertions run on the test thread after the event-thread task
 * has finished. IN_VIEW limits lookups to components inside an ApplicationContainer, so controls
 * of the same type elsewhere in the frame are not picked. All tests share one program and one
 * workspace.
 */
package epos.ui.applications;

import static epos.ui.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import appcore.message.EventDispatcher;
import appcore.message.events.MessageEvent;
import appcore.message.events.MessageType;

import epos.ui.Applications;
import epos.ui.huds.HudTypeHandler;
import epos.ui.view.ApplicationContainer;
import epos.util.MessageService;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.swingx.JXSearchField;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchAndHudApplicationsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static JFrame frame;
	/**
	 * Written inside invokeAndWait and read only after it returns, so the test thread sees the
	 * value stored on the event thread.
	 */
	private Object result;

	@BeforeClass
	public static void startProgram() throws Exception {
		home(true, "me@example.org");
		frame = start("--tmp", "--db", "MEM");
	}

	/** Components in views. */
	private static final Predicate<Component> IN_VIEW = c -> SwingUtilities.getAncestorOfClass(ApplicationContainer.class, c) != null;

	/**
	 * Only the name is set; the search test ranks entities by it.
	 */
	private static BaseEntity entity(String name) {
		BaseEntity entity = new BaseEntity();
		entity.setName(name);
		return entity;
	}

	/**
	 * The search view lists the stored entities that match, best score first.
	 */
	@Test
	public void searchListsBestScoreFirst() throws Exception {
		Workspace workspace = InstanceFactory.getInstance().get(Workspace.class);
		// Three of the four names contain "kinase", and "unrelated" must not be listed.
		workspace.persist(Arrays.asList(entity("kinase domain protein"), entity("kinase"), entity("unrelated"),
				entity("protein kinase")));
		// Showing the view, searching and reading the table happen in one event-thread task, so
		// the rows are read as they stand right after postActionEvent returns.
		SwingUtilities.invokeAndWait(() -> {
			Applications.showApplication("EposCore@SearchApplication");
			JXSearchField field = find(frame, JXSearchField.class, IN_VIEW);
			field.setText("kinase");
			field.postActionEvent();
			JTable table = find(frame, JTable.class, IN_VIEW);
			List<Object> names = new ArrayList<Object>();
			for (int row = 0; row < table.getRowCount(); row++) {
				// Column 1 holds the entity's name.
				names.add(table.getValueAt(row, 1));
			}
			result = names;
		});
		// The exact match comes first, then the shorter of the two longer names.
		assertEquals(Arrays.asList("kinase", "protein kinase", "kinase domain protein"), result);
	}

	/**
	 * The Messages HUD, opened from the status bar, lists the messages sent through the
	 * MessageService; double-clicking one shows the view it came from.
	 */
	@Test
	public void messagesHudListsMessagesAndShowsTheirView() throws Exception {
		// A double click on the status bar's message label opens the Messages HUD.
		SwingUtilities.invokeAndWait(() -> {
			Applications.showApplication("EposCore@SearchApplication");
			for (JLabel label : findAll(frame, JLabel.class, c -> true)) {
				if ("statusbar.message".equals(label.getName())) {
					for (MouseListener l : label.getMouseListeners()) {
						l.mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
					}
				}
			}
		});
		final JTable searchTable = find(frame, JTable.class, IN_VIEW);
		// The info message names the search table as its source; the error comes straight through
		// the system dispatcher, with no view behind it.
		InstanceFactory.getInstance().get(MessageService.class).info(searchTable, "hello");
		EventDispatcher.getSystemDispatcher().fireEvent(new MessageEvent(this, MessageType.ERROR, "broken"));
		SwingUtilities.invokeAndWait(() -> {
			// The Groovy view is shown first, so the title can change only if the double click
			// goes back to the search view.
			Applications.showApplication("EposCore@GroovyApplication");
			MessagesApplication messages = InstanceFactory.getInstance().get(MessagesApplication.class);
			JList list = find(messages.getBody(), JList.class, c -> true);
			// Both messages are listed, and the info message "hello" is first.
			assertEquals(2, list.getModel().getSize());
			assertEquals("hello", ((MessageEvent) list.getModel().getElementAt(0)).getMessage());
			list.setSelectedIndex(0);
			for (MouseListener l : list.getMouseListeners()) {
				l.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 2, false, MouseEvent.BUTTON1));
			}
			result = frame.getTitle();
		});
		assertTrue(String.valueOf(result), String.valueOf(result).endsWith("Search"));
	}

	/**
	 * The Logger HUD shows the program's log, finds text in it and copies it to the clipboard.
	 */
	@Test
	public void loggerHudShowsSearchesAndCopiesTheLog() throws Exception {
		// The HUD action opens the Logger HUD, and the listener added next sets the flag if any
		// edit of the log text happens off the event thread.
		HudTypeHandler huds = InstanceFactory.getInstance().get(HudTypeHandler.class);
		// A one-element array, so the lambda can set the flag.
		final boolean[] offEventThread = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			huds.getHudAction("EposCore@LoggerApplication").actionPerformed(null);
			// the log view changes only on the event thread, also for messages of other threads
			find(InstanceFactory.getInstance().get(LoggerApplication.class).getBody(), JTextPane.class, c -> true).getDocument()
					.addUndoableEditListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		});
		// Logged from the test thread, not the event thread, to exercise that rule.
		Logger.getLogger(getClass()).warn("needle in the log");
		SwingUtilities.invokeAndWait(() -> {
			LoggerApplication logger = InstanceFactory.getInstance().get(LoggerApplication.class);
			// The Logger HUD is found as the dialog titled "Logger"; searching "needle" must leave
			// exactly that word selected.
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && "Logger".equals(((Dialog) window).getTitle())) {
					JXSearchField field = find(window, JXSearchField.class, c -> true);
					field.setText("needle");
					field.postActionEvent();
					result = find(window, JTextPane.class, c -> true).getSelectedText();
				}
			}
			Applications.getActions(logger).get("toClipboard").actionPerformed(null);
		});
		assertEquals("needle", result);
		assertFalse(offEventThread[0]);
		// The clipboard must hold the whole log line, with its WARN level and the message.
		String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(clip, clip.contains("WARN") && clip.contains("needle in the log"));
	}
}
