/*
 * Starts the whole program in a fresh home directory, answers its first-run wizards, and then
 * checks the stored settings and how workspaces are created and reopened. RemoteDatabase is a
 * Database extension with a settings component, and it appears as "Remote" in the database choice.
 * start runs main on a separate thread and, until the main frame appears, answers whichever "Proxy
 * Settings" or "Configure Epos" window is showing, judged by the widgets it contains. It then
 * reads the view manager's private frameView by reflection; both tests fire their workspace
 * actions on that object.
 */
package epos.ui.wizard.wizards;

import static epos.ui.Gui.*;
import static org.junit.Assert.*;

import epos.Epos;
import epos.Preferences;
import epos.ui.Applications;
import epos.util.NetworkUtils;
import epos.workspace.JPADatabase;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.apache.ddlutils.Platform;
import org.java.plugin.extension.annotations.Extension;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The first-run configuration, proxy and e-mail settings and the workspace choice of the running
 * program.
 */
public class WorkspaceWizardTest {

    /** A database of the Database extension point that has settings. */
    @Extension("EposCore@Database")
    public static class RemoteDatabase implements JPADatabase {
        public JComponent createDialog() {
            return new JLabel("settings");
        }

        public String validate() {
            return null;
        }

        public Map<String, String> getConnectionProperties(File workspaceDir) {
            return null;
        }

        public Platform getDDLUtilPlatform(Connection connection) {
            return null;
        }

        /**
         * This text is what newWorkspace matches against the items of the database combo box.
         */
        public String toString() {
            return "Remote";
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and used as the source for the newWorkspace and openWorkspace actions.
     */
    private static Object frameView;

    /** Answers the start-up wizards of a fresh installation, in whatever order they come. */
    @BeforeClass
    public static void start() throws Exception {
        home(false, null);
        // main runs on its own thread because this thread has to keep answering the wizards that
        // main opens.
        new Thread(() -> Epos.main(new String[]{"--tmp"})).start();
        // Runs at most 600 rounds. A round sleeps 100 ms when no wizard is showing and 500 ms
        // after a click.
        for (int i = 0; i < 600 && mainFrame() == null; i++) {
            // The two wizards may come in either order, so each round looks for either title.
            final Window w = edt(() -> window(d -> "Proxy Settings".equals(title(d)) || "Configure Epos".equals(title(d))));
            if (w == null) {
                Thread.sleep(100);
                continue;
            }
            String next = edt(() -> {
                // A page with a combo box only needs Next. A page without a spinner gets the
                // e-mail me@localhost. A page with a spinner gets the proxy host localhost and
                // port 3128 and is finished there; proxyAndEMailAreStoredAndApplied checks these
                // values.
                if (find(w, JComboBox.class) != null) return "Next >";
                if (find(w, JSpinner.class) == null) {
                    find(w, JTextField.class).setText("me@localhost");
                    return "Next >";
                }
                find(w, JTextField.class).setText("localhost");
                find(w, JSpinner.class).setValue(3128);
                return "Finish";
            });
            // The button is clicked by its label outside the edt task, once the fields have been
            // filled.
            click(next);
            Thread.sleep(500);
        }
        // If the loop ran out before the main frame appeared, this waits once more and fails with
        // the "main window" message.
        waitFor("main window", () -> mainFrame() != null);
        Field f = Epos.getEpos().getViewManager().getClass().getDeclaredField("frameView");
        f.setAccessible(true);
        frameView = f.get(Epos.getEpos().getViewManager());
    }

    @Test
    public void newAndOpenWorkspaceAreStoredForTheRestart() throws Exception {
        // The first-run wizard answered in start has set this flag.
        assertTrue(Preferences.get("epos.configured", false));
        File dir = new File(tmp.getRoot(), "remote-ws");
        newWorkspace(dir, "Remote");
        click("Cancel");
        assertEquals(dir.getAbsolutePath(), Preferences.get("epos.workspace", (String) null));
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "database.obj")));
        // database.obj holds the chosen database in serialized form, so reading it back must give
        // a RemoteDatabase.
        assertTrue(in.readObject() instanceof RemoteDatabase);
        in.close();

        // back to Derby after choosing the remote database: nothing to store
        File derby = new File(tmp.getRoot(), "derby-ws");
        // Remote is selected first and then Derby; the last selection wins, so the workspace
        // directory is created but no database.obj is written.
        newWorkspace(derby, "Remote", "Embedded Derby Database");
        click("Cancel");
        assertTrue(derby.isDirectory());
        assertFalse(new File(derby, "database.obj").exists());

        action(Applications.getActions(frameView).get("openWorkspace"), frameView);
        choose(dir);
        click("Cancel");
        List<File> recent = Preferences.get("epos.recent.workspaces", null);
        // The most recently opened workspace, dir, comes first and derby follows it.
        assertEquals(dir.getAbsoluteFile(), recent.get(0).getAbsoluteFile());
        assertEquals(derby, recent.get(1));
    }

    private void newWorkspace(final File dir, final String... databases) throws Exception {
        action(Applications.getActions(frameView).get("newWorkspace"), frameView);
        final Window w = dialog("Workspace Selection");
        edt(() -> {
            JComboBox box = find(w, JComboBox.class);
            // The names are applied in order and each one selects its matching item, so the last
            // name found in the box wins; a name that is not in the box changes nothing.
            for (String db : databases) {
                for (int i = 0; i < box.getItemCount(); i++) {
                    if (db.equals(box.getItemAt(i).toString())) box.setSelectedIndex(i);
                }
            }
            // Every text field named "File" gets the directory path.
            for (JTextField f : findAll(w, JTextField.class, c -> "File".equals(c.getName()))) f.setText(dir.getPath());
            return null;
        });
        click("Finish");
    }

    @Test
    public void proxyAndEMailAreStoredAndApplied() throws Exception {
        assertEquals("me@localhost", Preferences.get("user.email", (String) null));
        assertEquals("localhost", Preferences.get("epos.proxy.http", (String) null));
        assertEquals("3128", Preferences.get("epos.proxy.http.port", (String) null));
        // Only the HTTP proxy was filled in, so there is no HTTPS entry.
        assertNull(Preferences.get("epos.proxy.https", (String) null));
        assertEquals(2, (int) Preferences.get("epos.proxy.use", 0));
        // applyProxySettings copies the stored proxy into the standard http.proxyHost and
        // http.proxyPort system properties.
        NetworkUtils.applyProxySettings();
        assertEquals("localhost", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertNull(System.getProperty("https.proxyHost"));
    }
}
