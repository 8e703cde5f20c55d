/*
 * Tests the start of the program. Some tests call main inside this JVM with a temporary home and
 * check the workspace, registered extensions and UI configuration. Others use run, which starts
 * the program in a child JVM with the same classpath and home, merges its stderr into stdout and
 * checks its exit code. Through run they check help output, refusal of an unknown option, and that
 * data a script stores with --db FILE is still there at the next start.
 */
package epos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import appcore.LocalStorage;
import appcore.application.ApplicationHandler;

import epos.algo.AlgorithmDescription;
import epos.ui.DefaultUIConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EposTest {

    /**
     * A new temporary folder for each test, used as the local storage home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts through main in shell mode with a temporary workspace: the workspace is up and
     * the plugin descriptor and the annotated extensions are registered.
     */
    @Test
    public void startsInShellModeWithTemporaryWorkspace() throws Exception {
        // Must be set before main so the workspace is created under the temporary folder, as
        // checked below.
        System.setProperty(LocalStorage.HOME_PROPERTY, tmp.getRoot().getAbsolutePath());

        // -s selects shell mode and --tmp a temporary workspace, both asserted next.
        Epos.main(new String[] {"-s", "--tmp"});

        Epos epos = Epos.getEpos();
        assertNotNull(epos);
        assertTrue(Epos.isShellMode());
        File workspace = Epos.getWorkspaceDirectory();
        assertTrue(workspace.isDirectory());
        assertTrue(workspace.getPath().startsWith(tmp.getRoot().getPath()));
        assertNotNull(epos.getWorkspaceManager().getWorkspace());

        List<String> preferences = new ArrayList<String>();
        // Collects the unique ids of the available extensions of the EposCore plugin's Preferences
        // point.
        for (Extension e : epos.getPluginController().getPlugin("EposCore").getExtensionPoint("Preferences").getAvailableExtensions())
            preferences.add(e.getUniqueId());
        assertTrue(preferences.toString(), preferences.contains("EposCore@EposPreferences"));
        // The first application described for AlgorithmDescription must be the algorithm
        // application.
        ApplicationHandler applications = InstanceFactory.getInstance().get(ApplicationHandler.class);
        assertEquals("epos.ui.applications.jobs.AlgorithmApplication",
                applications.getApplicationDescriptions(AlgorithmDescription.class).get(0).getApplicationClass().getName());
    }

    /** Shell mode keeps a script's data in the storage --db names, for the next run. */
    @Test
    public void shellModeUsesTheStorageOfTheDbOption() throws Exception {
        File script = tmp.newFile("store.groovy");
        // The script gets the workspace from the instance factory, persists one new entity and
        // prints how many entities are stored.
        Files.write(script.toPath(), ("def ws = org.java.plugin.extension.InstanceFactory.getInstance().get(epos.workspace.Workspace)\n"
                + "ws.persist([new epos.workspace.BaseEntity(name: 'kept')])\n"
                + "println 'stored ' + ws.getAll(epos.workspace.BaseEntity).size()\n").getBytes("UTF-8"));
        String workspace = tmp.newFolder("ws").getPath();
        // Both runs use the same workspace directory, so the second finds the first run's entity
        // plus its own and prints 2; this shows the store outlived the first JVM.
        assertTrue(run(0, "-s", "-w", workspace, "--db", "FILE", "--script", script.getPath()).contains("stored 1"));
        assertTrue(run(0, "-s", "-w", workspace, "--db", "FILE", "--script", script.getPath()).contains("stored 2"));
    }

    /** A help filter set on the starter is the one the help view is built with. */
    @Test
    public void helpFilterReachesTheUIConfiguration() throws Exception {
        System.setProperty(LocalStorage.HOME_PROPERTY, tmp.getRoot().getAbsolutePath());
        EposStarter starter = new EposStarter("Epos", "EPoS", new String[] {"-s", "--tmp"}).helpFilter("manual");
        // Reads the starter's uiConfiguration field directly; the cast requires it to be a
        // DefaultUIConfiguration.
        assertEquals("manual", ((DefaultUIConfiguration) starter.uiConfiguration).getHelpFilter());
    }

    @Test
    public void helpPrintsTheOptions() throws Exception {
        // Help must exit with 0 and list these options.
        String out = run(0, "--help");
        assertTrue(out, out.contains("--workspace") && out.contains("--tmp") && out.contains("--plugins"));
    }

    @Test
    public void badOptionIsRefused() throws Exception {
        // An unknown option must exit with 1 and be named in the output.
        String out = run(1, "--nosuchoption");
        assertTrue(out, out.contains("nosuchoption"));
    }

    /** Runs the program in a child JVM, as it exits; checks the exit code and returns the output. */
    private String run(int expectedExit, String... args) throws Exception {
        // java.home gives the child the same Java; it runs headless with the temporary home and
        // this JVM's classpath, with Epos as its main class.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-D" + LocalStorage.HOME_PROPERTY + "=" + tmp.getRoot().getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Epos.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into the stream read below, so assertions see both.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waiting, so the child cannot block on a full pipe.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // waitFor returns false if the child has not exited within 60 seconds, which fails the
        // test here.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The output is the failure message, so a wrong exit code shows what the child printed.
        assertEquals(out.toString(), expectedExit, p.exitValue());
        return out.toString();
    }
}
