/*
 * Starts the program with a plugin, written into a temporary folder during setup, that adds
 * SortNamesAlgorithm as the algorithm "Sort" in the group "Tests". Auto Fetch is switched on in
 * the preferences before the start. The tests then run jobs through the Jobs view: from the Run
 * menu with Auto Fetch on, by double-clicking done jobs with it off, and by building a remote
 * location with the wizard. The JobHandler and the Workspace come from the InstanceFactory and are
 * shared by all tests, and JUnit does not fix their order, so counts are taken before each run.
 * Jobs run away from the event thread, so the tests poll with sleeps or waitFor.
 */
package epos.ui.applications.jobs;

import static epos.ui.Gui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.unijena.bioinf.scheduler.Job;

import epos.Epos;
import epos.Preferences;
import epos.algo.AlgorithmDescription;
import epos.algo.AlgorithmHandler;
import epos.algo.jobs.EposJob;
import epos.algo.jobs.Location;
import epos.algo.jobs.RemoteLocation;
import epos.jobs.JobHandler;
import epos.jobs.JobHandlerTest;
import epos.ui.Gui;
import epos.ui.util.components.EntityListPanel;
import epos.util.FileUtils;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.example.SortNamesAlgorithm;
import org.java.plugin.extension.InstanceFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobsApplicationTest {

    /**
     * Holds the plugin, the repository and the folders for remote locations; JUnit deletes it
     * after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JFrame frame;

    /** Starts the program with a plugin that declares the test algorithm in the group "Tests". */
    @BeforeClass
    public static void startProgram() throws Exception {
        home(true, "me@example.org");
        // Creates plugins/sort; its parent is passed with --plugins, so this folder is found as a
        // plugin.
        File plugin = tmp.newFolder("plugins", "sort");
        // The library folder stays empty, because the algorithm class is already on the test class
        // path.
        new File(plugin, "classes").mkdir();
        Files.write(new File(plugin, "plugin.xml").toPath(), ("<plugin id=\"SortTest\" version=\"1.0\">"
                + "<requires><import plugin-id=\"EposCore\"/></requires><runtime><library path=\"classes/\"/></runtime>"
                + "<extension plugin-id=\"EposCore\" point-id=\"Algorithm\" id=\"Sort\">"
                + "<parameter id=\"class\" value=\"" + SortNamesAlgorithm.class.getName() + "\"/>"
                + "<parameter id=\"name\" value=\"Sort\"/><parameter id=\"group\" value=\"Tests\"/></extension></plugin>").getBytes());
        // Saved before the start, so the job list begins with Auto Fetch on.
        Preferences.put("jobapplication.autofetch", true);
        Preferences.save();
        System.setProperty("epos.repository", new File(tmp.getRoot(), "repository").toURI().toString());
        frame = start("--tmp", "--db", "MEM", "--plugins", plugin.getParent());
    }

    /**
     * Searches the whole root pane, menu popups included, without requiring the button to be
     * shown, so it also finds the "Sort" item under Run > Tests.
     */
    private static AbstractButton button(String text) {
        return find(frame.getRootPane(), AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Run > Tests > Sort opens the algorithm view, which runs only with
     * input; Run submits it here and the job list with Auto Fetch stores its results.
     */
    @Test
    public void runFromMenuStoresResultsThroughJobList() throws Exception {
        Workspace workspace = InstanceFactory.getInstance().get(Workspace.class);
        List<BaseEntity> entities = new ArrayList<BaseEntity>();
        for (String name : new String[] {"pear", "apple"}) {
            BaseEntity e = new BaseEntity();
            e.setName(name);
            entities.add(e);
        }
        final List<BaseEntity> persisted = workspace.persist(entities);
        AlgorithmHandler handler = InstanceFactory.getInstance().get(AlgorithmHandler.class);
        // The test plugin's algorithm must be the first one offered for the first stored entity.
        List<AlgorithmDescription> available = handler.getAvailableAlgorithms(persisted.get(0));
        assertEquals("Sort", available.get(0).getName());

        // another test of this class may have stored its own "sorted" entity already
        long sortedBefore = workspace.getAll(BaseEntity.class).stream().filter(e -> "sorted".equals(e.getName())).count();
        // Opens the algorithm view; Run stays disabled until the view has input.
        SwingUtilities.invokeAndWait(() -> button("Sort").doClick());
        SwingUtilities.invokeAndWait(() -> assertFalse(button("Run").isEnabled()));
        // Drops both stored entities into the input list at index 0, which enables Run.
        SwingUtilities.invokeAndWait(() -> find(frame.getRootPane(), EntityListPanel.class, c -> true).importData(persisted, 0));
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(button("Run").isEnabled());
            button("Run").doClick();
        });

        JobHandler jobs = InstanceFactory.getInstance().get(JobHandler.class);
        List<String> stored = new ArrayList<String>();
        // Polls up to 100 × 200 ms, that is 20 s, until there are more "sorted" entities than
        // before the run.
        for (int i = 0; i < 100 && Collections.frequency(stored, "sorted") <= sortedBefore; i++) {
            Thread.sleep(200);
            stored.clear();
            for (BaseEntity e : workspace.getAll(BaseEntity.class)) stored.add(e.getName());
        }
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("sorted", "post-processed")));
        assertTrue(stored.toString(), Collections.frequency(stored, "sorted") > sortedBefore);
        // Once its results are fetched, the job leaves the first location's list.
        waitFor("fetched job", () -> jobs.getLocations().get(0).getJobs().isEmpty());
    }

    /**
     * With Auto Fetch off, double-clicking two done jobs stores the results of each once; a done
     * job whose results cannot be fetched stays listed when Auto Fetch is turned on again.
     */
    @Test
    public void doneJobsAreFetchedOnceOrKept() throws Exception {
        JobsApplication app = InstanceFactory.getInstance().get(JobsApplication.class);
        JCheckBox autoFetch = edt(() -> find(app.getBody(), JCheckBox.class, c -> "Auto Fetch".equals(c.getText())));
        // The box was checked by the preference, so this click turns Auto Fetch off.
        click(autoFetch); // off
        JobHandler jobs = InstanceFactory.getInstance().get(JobHandler.class);
        // Index 0 is the first location, which runs the two jobs below.
        Location local = jobs.getLocations().get(0);
        jobs.submit(JobHandlerTest.withInput(new SortNamesAlgorithm(), "k"));
        jobs.submit(JobHandlerTest.withInput(new SortNamesAlgorithm(), "m"));
        // Both jobs must be Done before the double click, or some might not be fetched.
        waitFor("done jobs", () -> local.getJobs().stream().filter(j -> j.getState().contains(Job.State.Done)).count() == 2);
        Workspace workspace = InstanceFactory.getInstance().get(Workspace.class);
        int stored = workspace.getAll(BaseEntity.class).size();
        SwingUtilities.invokeAndWait(() -> {
            // The job table is the one with six columns; rows 0 and 1 are selected and
            // double-clicked together.
            JTable table = find(app.getBody(), JTable.class, t -> t.getColumnCount() == 6);
            table.setRowSelectionInterval(0, 1);
            for (MouseListener l : table.getMouseListeners())
                l.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
        });
        waitFor("fetched jobs", () -> local.getJobs().isEmpty());
        // Waits a further second after the list empties, so a second fetch of a job would add
        // entities before the count.
        Thread.sleep(1000);
        // the sorted names and the post-processing marker of each job
        assertEquals(stored + 4, workspace.getAll(BaseEntity.class).size());

        // a done job whose folder on the host is gone
        RemoteLocation remote = new RemoteLocation();
        remote.setName("Gone");
        remote.setHostName("cluster.example");
        remote.setRemoteFolder(tmp.newFolder("gone").getPath());
        remote.getConfiguration().put("sgeroot", tmp.newFolder("gone-sge").getPath());
        jobs.addLocation(remote);
        Job job = jobs.submit(new EposJob(JobHandlerTest.withInput(new SortNamesAlgorithm(), "n"), "gone", "sort",
                remote.getTemplates().get(1).getScript(), null), remote);
        // Up to 100 polls 200 ms apart, about 20 s, until the job reports Done.
        for (int i = 0; i < 100 && !job.getState().contains(Job.State.Done); i++) {
            Thread.sleep(200);
            jobs.getPoller(remote).poll();
        }
        // With its working folder gone, the job's results cannot be fetched.
        FileUtils.deleteDirectory(new File(job.getWorkingDirectory()));
        click(autoFetch); // on
        // Waits until the event thread has handled the toggle before checking that the job is
        // still listed.
        edt(() -> app.getBody());
        assertTrue(remote.getJobs().contains(job));
    }

    /**
     * The dialog found by the last inDialog call; the wizard test uses it for steps between the
     * calls.
     */
    private static JDialog dialog;

    /** Fills the text fields of the wizard page in order and clicks the button once it is enabled. */
    private static void inDialog(String button, String... texts) throws Exception {
        // Gives the wizard a second to show its next page.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> {
            // Keeps the last showing JDialog in Window.getWindows order.
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            int i = 0;
            // Formatted fields are skipped; the texts go to the remaining showing fields in order,
            // and fields beyond the last text stay as they are.
            for (JTextField field : findAll(dialog, JTextField.class, f -> !(f instanceof JFormattedTextField) && f.isShowing()))
                if (i < texts.length) field.setText(texts[i++]);
        });
        final AbstractButton[] found = new AbstractButton[1];
        // Polls up to 50 × 200 ms, that is 10 s, keeping the last button with that text, until it
        // is enabled.
        for (int i = 0; i < 50 && (found[0] == null || !found[0].isEnabled()); i++) {
            Thread.sleep(200);
            for (AbstractButton b : findAll(dialog, AbstractButton.class, x -> button.equals(x.getText()))) found[0] = b;
        }
        assertTrue(button, found[0].isEnabled());
        SwingUtilities.invokeAndWait(() -> found[0].doClick());
    }

    /** The wizard creates a remote SGE location, with the SGE root validated on the host, and saves it. */
    @Test
    public void wizardCreatesRemoteLocation() throws Exception {
        final JobsApplication jobsApplication = InstanceFactory.getInstance().get(JobsApplication.class);
        // Queued with invokeLater, because the wizard dialog is modal and would block
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> jobsApplication.createRemoteLocation());
        // First page: location name, host, user, password and remote folder.
        inDialog("Next >", "Cluster", "cluster.example", "me", "secret", tmp.newFolder("remote").getPath());
        // The SGE root is validated on the host before Next is enabled.
        inDialog("Validate", tmp.newFolder("sge").getPath());
        inDialog("Next >");
        // an auto install that cannot download the core keeps the path typed for it
        SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, f -> f.isShowing() && !(f instanceof JFormattedTextField)).setText("/opt/mine/epos"));
        click(Gui.button(dialog, "Auto install"));
        click("Ok"); // the remote OS
        click("Ok"); // the failed download
        inDialog("Next >");
        inDialog("Finish");
        // An empty event-thread task, so the work queued by Finish is done before the checks.
        SwingUtilities.invokeAndWait(() -> { });
        JobHandler jobs = InstanceFactory.getInstance().get(JobHandler.class);
        // The new location is the last in the list.
        RemoteLocation location = (RemoteLocation) jobs.getLocations().get(jobs.getLocations().size() - 1);
        assertEquals("cluster.example", location.getHostName());
        // The qsub path is built from the validated SGE root plus "/bin/qsub".
        assertEquals(new File(tmp.getRoot(), "sge").getPath() + "/bin/qsub", location.getConfiguration().get("qsub"));
        assertEquals("/opt/mine/epos", location.getExecutables().get("core").get(null));
        // The locations are saved to jobs/locations.xml in the workspace.
        File saved = new File(Epos.getWorkspaceDirectory(), "jobs/locations.xml");
        String xml = new String(Files.readAllBytes(saved.toPath()));
        assertTrue(xml, xml.contains("<name>Cluster</name>"));
        // the template page of a run opens on a location without executables for the algorithm
        edt(() -> new RemoteLocationsTemplates(new RemoteLocation(), new SortNamesAlgorithm()).getComponent());
    }
}
