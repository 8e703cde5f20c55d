/*
 * Drives the running program's main window from the test thread through the Gui helpers. The class
 * setup starts the program once, with a configured home and a workspace, and every test then
 * shares the frame, view manager and UI configuration held in the static fields. Because the tests
 * run in name order, later tests see the state that earlier ones leave: the quit test expects the
 * e-mail and retry count that the preferences test saved to be there again after a reload. Reads
 * and checks of Swing components go through edt, which runs a callable on the event thread and
 * hands back its result. Clicks and actions are queued with later, so a modal dialog they open
 * does not block the test.
 */
package epos.ui;

import static epos.ui.Gui.*;
import static org.junit.Assert.*;

import appcore.application.ApplicationDescription;

import de.randgestalten.bean.anotations.Property;

import epos.Epos;
import epos.Preferences;
import epos.algo.Algorithm;
import epos.algo.AlgorithmDescription;
import epos.ui.applications.ToolTypeHandler;
import epos.ui.docking.DockingContainer;
import epos.ui.util.EposTask;
import epos.ui.util.toolbar.CustomizedToolbar;
import epos.ui.view.ApplicationContainer;
import epos.ui.view.Toolbar;
import epos.util.Pair;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;
import org.jdesktop.swingx.JXBusyLabel;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the program with its main window and checks through it the window itself, view
 * navigation, preferences, and about / tip of the day / quit.
 */
// the tests run in name order: the first checks the window as started, the last one quits
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EposUITest {

    /**
     * Temporary folder made by home(true, ...), with the wizards already answered in its
     * preferences; the quit test searches it at the end for the saved session file.
     */
    private static File home;
    /**
     * Folder passed with -w; the main window's title must end with its absolute path in brackets.
     */
    private static File workspace;
    /**
     * Set once by Gui.start, which polls for the showing window named epos.main.frame.
     */
    private static JFrame frame;
    private static ViewManager viewManager;
    /**
     * Source of the about, tip-of-the-day and preferences actions that the tests run.
     */
    private static UIConfiguration ui;

    /** A preference page without its own component, so the generic property form shows it. */
    @Extension(value = "EposCore@Preferences", parameter = {@Parameter(id = "name", value = "Checked")})
    public static class CheckedPreferences extends UIPreferences {
        // The preferences test uses these bounds: entering 9 must disable Ok and show "Retries
        // must be between 1 and 5", while 3 is accepted and saved under the class name plus
        // ".retries".
        @Property(value = "Retries", min = 1, max = 5)
        private int retries = 2;

        public int getRetries() {
            return retries;
        }

        // Fires a "retries" change with the old and the new value, so listeners registered on
        // these preferences are told of each edit.
        public void setRetries(int retries) {
            int old = this.retries;
            this.retries = retries;
            firePropertyChange("retries", old, retries);
        }
    }

    /** Preferences whose first field takes no stored text. */
    public static class Stored extends UIPreferences {
        /**
         * The preferences test stores the text "yesterday" under this field's key, which is not a
         * Date, and load must still fill count.
         */
        @Property("Since")
        private java.util.Date since;
        @Property("Count")
        private int count;

        public void setSince(java.util.Date since) {
            this.since = since;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /** An algorithm to open in the algorithm data view. */
    public static class Nop extends Algorithm {
        /**
         * Only the class name of this algorithm is used, through an AlgorithmDescription, so it
         * can return null.
         */
        public Object call() {
            return null;
        }
    }

    /**
     * Runs once for the whole class; all tests share the program it starts and the static fields
     * it fills.
     */
    @BeforeClass
    public static void start() throws Exception {
        // a configured installation: no first-run or proxy wizard
        home = home(true, "a@localhost");
        workspace = new File(home, "workspace");
        // Returns only after the main window shows; the helper polls every 50 ms, up to 600 times,
        // so it gives up after 30 s.
        frame = Gui.start("-w", workspace.getPath(), "--db", "MEM");
        viewManager = Epos.getEpos().getViewManager();
        // Looked up after the start, once the program's instance factory has been set up.
        ui = InstanceFactory.getInstance().get(UIConfiguration.class);
    }

    @Test
    public void mainWindow() throws Exception {
        edt(() -> {
            assertTrue(frame.getTitle(), frame.getTitle().endsWith("[ " + workspace.getAbsolutePath() + " ]"));
            JSplitPane split = find(frame, JSplitPane.class, s -> s.getLeftComponent() == viewManager.getWorkspacePanel());
            assertSame(viewManager.getMainContainer(), split.getRightComponent());
            CustomizedToolbar bar = find(frame, CustomizedToolbar.class, b -> true);
            // Three fixed buttons, plus one for each overview display action and one for each
            // registered application; a button matches by its text or its component name.
            List<String> expected = new ArrayList<String>(Arrays.asList("Back", "Forward", "New Window"));
            for (Action a : viewManager.getOverviewDisplayActions()) expected.add((String) a.getValue(Action.NAME));
            for (ApplicationDescription d : InstanceFactory.getInstance().get(ToolTypeHandler.class).getApplications()) expected.add(d.getName());
            for (String name : expected) assertNotNull(name, button(bar, name));
            List<String> menus = new ArrayList<String>();
            // Collects the menu titles; containsAll lets the menu bar hold more menus than the
            // five checked.
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) menus.add(frame.getJMenuBar().getMenu(i).getText());
            assertTrue(menus.toString(), menus.containsAll(Arrays.asList("File", "Edit", "Run", "View", "Help")));
            return null;
        });
        // a running task shows its messages and the busy spinner in the status bar
        final CountDownLatch release = new CountDownLatch(1);
        final EposTask<Void> task = new EposTask<Void>("Counting") {
            protected Void doInBackground() throws Exception {
                release.await();
                return null;
            }
        };
        // The status message label is found by its component name, not by its text.
        final JLabel message = edt(() -> find(frame, JLabel.class, l -> "statusbar.message".equals(l.getName())));
        final JXBusyLabel busy = edt(() -> find(frame, JXBusyLabel.class, b -> true));
        // The task is started on the event thread, like the other Swing work in these tests.
        edt(() -> {
            Epos.getEpos().getContext().getTaskService().execute(task);
            return null;
        });
        // Both parts are checked together in one event-thread call, so the spinner and the text
        // are read in the same state.
        waitFor("busy", () -> busy.isBusy() && "Counting started".equals(message.getText()));
        // The latch is released only after the busy state has been seen; released earlier, the
        // task could finish before the check.
        release.countDown();
        waitFor("done", () -> !busy.isBusy() && "Counting completed".equals(message.getText()));
    }

    @Test
    public void mainWindowParts() throws Exception {
        // Builds the toolbar and the docking container on their own, without adding them to the
        // frame.
        edt(() -> {
            // a group's unnamed item does not replace the toolbar's earlier one
            Toolbar.Builder b = new Toolbar.Builder().add(new JLabel("a"));
            Toolbar t = b.createGroup().add(new JLabel("b")).closeGroup().getToolbar();
            // The set removes duplicates, so a size of 2 means the group's item kept its own
            // layout entry next to the first one.
            assertEquals(2, new java.util.HashSet<String>(t.getLayout()).size());
            // collapsing reports the container as collapsed
            List<Boolean> shown = new ArrayList<Boolean>();
            DockingContainer dock = new DockingContainer("Dock", new JLabel("c"));
            // Records the visibility reported by each docking event, in order.
            dock.addDockingEventListener(e -> shown.add(e.isComponentVisible()));
            dock.setComponentVisible(true, null);
            dock.setComponentVisible(false, null);
            assertEquals(Arrays.asList(true, false), shown);
            return null;
        });
    }

    @Test
    public void navigationBetweenViews() throws Exception {
        final CustomizedToolbar bar = edt(() -> find(frame, CustomizedToolbar.class, b -> true));
        // click queues doClick and then waits for an empty event-thread task, so the view switch
        // is done before current() reads the main container.
        click(button(bar, "Search"));
        assertEquals("Search", current());
        assertTrue(edt(() -> frame.getTitle()).endsWith(" | Search"));
        click(button(bar, "Jobs"));
        assertEquals("Jobs", current());
        click(button(bar, "Back"));
        assertEquals("Search", current());
        click(button(bar, "Forward"));
        assertEquals("Jobs", current());
        // the current view moves to its own window, the main window falls back to the last one
        click(button(bar, "New Window"));
        // Waits for a second JFrame titled "Jobs", the view moved out of the main window.
        window("view window", w -> w != frame && w instanceof JFrame && "Jobs".equals(((JFrame) w).getTitle()));
        // The main window falls back to Search, the view shown before Jobs.
        assertEquals("Search", current());

        final AlgorithmDescription nop = new AlgorithmDescription("Nop", null, "does nothing", Nop.class.getName(), null);
        // Returns the "Open" item together with a submenu of views; its first entry must be
        // "Algorithm".
        final Pair<JMenuItem, JMenu> open = edt(() -> viewManager.getOpenMenus(nop));
        assertEquals("Open", open.first.getText());
        assertTrue(open.first.isEnabled());
        assertEquals("Algorithm", open.second.getItem(0).getText());
        click(open.first);
        assertEquals("Algorithm", current());
        // The title ends with the view name followed by the description's string form in brackets.
        assertTrue(edt(() -> frame.getTitle()).endsWith("Algorithm [ " + nop + " ]"));
        // a view in its own window is brought to the front; the main window's history stays
        click(button(bar, "Jobs"));
        assertEquals("Algorithm", current());
        // Back skips the moved Jobs view and returns to Search, the entry before Algorithm.
        click(button(bar, "Back"));
        assertEquals("Search", current());

        // View > HUD opens each HUD application in its own floating window
        final JMenu huds = edt(() -> {
            // Index 3 is taken as the View menu; the search then picks the submenu whose text is
            // "HUD".
            JMenu view = frame.getJMenuBar().getMenu(3);
            for (Component c : view.getMenuComponents()) {
                if (c instanceof JMenu && "HUD".equals(((JMenu) c).getText())) return (JMenu) c;
            }
            return null;
        });
        assertTrue(edt(() -> huds.getItemCount()) >= 2);
        // Each item is clicked in turn, and the next step waits for a dialog titled like that item
        // before the loop goes on.
        for (int i = 0; i < huds.getItemCount(); i++) {
            final JMenuItem item = huds.getItem(i);
            click(item);
            window(item.getText(), w -> w instanceof JDialog && item.getText().equals(((JDialog) w).getTitle()));
        }
    }

    @Test
    public void preferences() throws Exception {
        // Runs the preferences action later and waits for the dialog titled "Epos Preferences".
        JDialog d = openPreferences();
        // The pages show as buttons; "Checked" comes from the CheckedPreferences extension above.
        for (String page : Arrays.asList("General", "Applications", "NCBI", "Checked")) assertNotNull(page, button(d, page));
        click(button(d, "Checked"));
        // The generic form names the spinner after the field, so it is found by "retries".
        final JSpinner retries = edt(() -> find(d, JSpinner.class, s -> "retries".equals(s.getName())));
        final JButton ok = edt(() -> (JButton) button(d, "Ok"));
        edt(() -> {
            retries.setValue(9);
            assertFalse(ok.isEnabled());
            assertNotNull(find(d, JLabel.class, l -> "Retries must be between 1 and 5".equals(l.getText())));
            retries.setValue(3);
            assertTrue(ok.isEnabled());
            return null;
        });
        click(button(d, "NCBI"));
        edt(() -> {
            // The NCBI page's field is found by the e-mail that home() stored before the start.
            find(d, JTextField.class, f -> "a@localhost".equals(f.getText())).setText("b@localhost");
            return null;
        });
        // Ok must close the dialog and write both edits to the preferences.
        click(ok);
        assertFalse(edt(() -> d.isShowing()));
        assertEquals("b@localhost", Preferences.get("user.email", null));
        assertEquals(Integer.valueOf(3), Preferences.get(CheckedPreferences.class.getName() + ".retries", null));

        // Cancel drops the edits
        final JDialog d2 = openPreferences();
        click(button(d2, "General"));
        edt(() -> {
            find(d2, JTextField.class, f -> "File".equals(f.getName())).setText(new File(home, "elsewhere").getPath());
            return null;
        });
        click(button(d2, "NCBI"));
        edt(() -> {
            find(d2, JTextField.class, f -> "b@localhost".equals(f.getText())).setText("c@localhost");
            return null;
        });
        click(button(d2, "Cancel"));
        assertEquals("b@localhost", Preferences.get("user.email", null));
        final JDialog d3 = openPreferences();
        click(button(d3, "General"));
        // a folder picked in the chooser and then cancelled is not taken
        click(button(d3, "Browse..."));
        // Waits for any showing window that holds a showing file chooser, because the chooser's
        // title is not known.
        final Window w = window("file chooser", x -> find(x, JFileChooser.class) != null);
        edt(() -> {
            JFileChooser chooser = find(w, JFileChooser.class);
            // A folder is selected and then cancelled, so the field must still show the workspace
            // path.
            chooser.setSelectedFile(home);
            chooser.cancelSelection();
            return null;
        });
        assertEquals(workspace.getAbsolutePath(), edt(() -> find(d3, JTextField.class, f -> "File".equals(f.getName())).getText()));
        click(button(d3, "Cancel"));

        // a stored value of another type is skipped and the other fields still load
        Preferences.put(Stored.class.getName() + ".since", "yesterday");
        Preferences.put(Stored.class.getName() + ".count", 4);
        // A fresh instance whose load reads both keys back from the preferences.
        Stored stored = InstanceFactory.getInstance().get(Stored.class);
        stored.load();
        // The private field is read directly, which works because the nested class sits inside
        // this test class.
        assertEquals(4, stored.count);
    }

    @Test
    public void quitAfterAboutAndTipOfTheDay() throws Exception {
        // A null source makes the action get a null event.
        action(ui.getAboutAction(), null);
        final About about = (About) window("about", w -> w instanceof About);
        edt(() -> {
            assertTrue(find(about, JEditorPane.class, e -> true).getText().contains("ACKNOWLEDGEMENTS"));
            assertTrue(button(about, "Homepage").isEnabled());
            return null;
        });
        // The Plugins button switches the About window to a table; its first column holds plugin
        // ids, and EposCore must be among them.
        click(button(about, "Plugins"));
        edt(() -> {
            JTable plugins = find(about, JTable.class, t -> true);
            List<Object> ids = new ArrayList<Object>();
            for (int r = 0; r < plugins.getRowCount(); r++) ids.add(plugins.getValueAt(r, 0));
            assertTrue(ids.toString(), ids.contains("EposCore"));
            // Disposed so that later searches for showing windows do not find it.
            about.dispose();
            return null;
        });

        // tip of the day: a click shows the next line of chuck.txt
        action(ui.getTipOfTheDayAction(), null);
        // The tip dialog is told apart by the text area it contains.
        final Window tipDialog = window("tip", w -> w instanceof JDialog && find((JDialog) w, com.bric.swing.FixedWidthTextArea.class, t -> true) != null);
        final JTextArea tip = edt(() -> find(tipDialog, com.bric.swing.FixedWidthTextArea.class, t -> true));
        // Turning the resource URL into a File works only while the resource is a plain file on
        // disk, as in a test class folder.
        List<String> lines = Files.readAllLines(new File(EposUITest.class.getResource("/epos/ui/resources/chuck.txt").toURI()).toPath());
        final String first = edt(() -> tip.getText());
        assertTrue(first, lines.contains(first));
        // The expected next tip wraps around: with 5 lines and the first tip at index 4, (4 + 1) %
        // 5 gives index 0.
        final String next = lines.get((lines.indexOf(first) + 1) % lines.size());
        Thread.sleep(1500);
        edt(() -> {
            // The click is sent straight to the listeners of the text area's parent, as a single
            // click at (5, 5).
            for (MouseListener l : tip.getParent().getMouseListeners())
                l.mouseClicked(new MouseEvent(tip.getParent(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor("next tip", () -> next.equals(tip.getText()));

        // Quit stores the window session and the preferences
        final Action quit = Applications.getActions(viewManager).get("close");
        // Allows every permission except exit, which throws instead, so the JVM keeps running
        // after quit; the manager is removed again in finally.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The refused exit comes back from invokeAndWait as an InvocationTargetException,
            // which is caught so the test goes on to check what quit stored.
            SwingUtilities.invokeAndWait(() -> quit.actionPerformed(null));
        } catch (java.lang.reflect.InvocationTargetException exitRefused) {
        } finally {
            System.setSecurityManager(null);
        }
        List<File> sessions = new ArrayList<File>();
        // Searches the whole home folder, because the session file's folder is not fixed here;
        // exactly one copy must exist.
        collect(home, "epos.main.frame.session.xml", sessions);
        assertEquals(1, sessions.size());
        // the values chosen in the preferences are there after a restart
        Preferences.put("user.email", null);
        Preferences.load();
        assertEquals("b@localhost", Preferences.get("user.email", null));
        assertEquals(Integer.valueOf(3), Preferences.get(CheckedPreferences.class.getName() + ".retries", null));
    }

    // ---------------------------------------------------------------------------------------

    private static JDialog openPreferences() throws Exception {
        action(ui.getPreferencesAction(), null);
        return (JDialog) dialog("Epos Preferences");
    }

    private static String current() throws Exception {
        // The view's name is taken from the ApplicationContainer that is the first child of the
        // main container.
        return edt(() -> ((ApplicationContainer) viewManager.getMainContainer().getComponent(0)).getDescription().getName());
    }

    /**
     * Walks the folder depth-first; listFiles gives null for a file or a folder that cannot be
     * read, which simply ends that branch.
     */
    private static void collect(File dir, String name, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, name, found);
            else if (f.getName().equals(name)) found.add(f);
        }
    }
}
