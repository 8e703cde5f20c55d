/*
 * Starts the program once for the whole class in shell mode with DB storage and runs algorithms
 * through the shared job handler. The tests cover the local location, a remote location backed by
 * temporary folders, and exported algorithm folders run by start.sh or directly. Each submits a
 * job, uses waitFor to poll it to its end state, reads its logs and stores its results through the
 * workspace manager. withInput fills every input of an algorithm with the same entities, and
 * stored lists all stored entities as "name:note".
 */
package epos.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.unijena.bioinf.scheduler.Job;

import epos.Epos;
import epos.algo.Algorithm;
import epos.algo.AlgorithmInput;
import epos.algo.jobs.EposJob;
import epos.algo.jobs.Location;
import epos.algo.jobs.RemoteLocation;
import epos.algo.jobs.ScriptTemplate;
import epos.util.FileUtils;
import epos.workspace.BaseEntity;
import epos.workspace.FileSystem;
import epos.workspace.Folder;
import epos.workspace.JPAWorkspace;
import epos.workspace.WorkspaceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.example.SortNamesAlgorithm;
import org.java.plugin.extension.InstanceFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobHandlerTest {

    /**
     * One temporary folder for the whole class; entities stored by one test stay in the workspace
     * for the later ones, so stored is checked with contains rather than equality.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and shared by every test.
     */
    private static JobHandler handler;
    private static WorkspaceManager manager;

    @BeforeClass
    public static void start() throws Exception {
        // Set before main so the program's home is inside the temporary folder.
        System.setProperty("appcore.home", tmp.newFolder("home").getPath());
        Epos.main(new String[] {"-s", "--tmp", "--db", "DB"});
        handler = InstanceFactory.getInstance().get(JobHandler.class);
        manager = InstanceFactory.getInstance().get(WorkspaceManager.class);
    }

    /**
     * Each name becomes a new unsaved BaseEntity with that name.
     */
    public static <A extends Algorithm> A withInput(A algorithm, String... names) throws Exception {
        List<BaseEntity> entities = new ArrayList<BaseEntity>();
        for (String name : names) {
            BaseEntity e = new BaseEntity();
            e.setName(name);
            entities.add(e);
        }
        return withInput(algorithm, entities);
    }

    static <A extends Algorithm> A withInput(A algorithm, List<? extends BaseEntity> entities) throws Exception {
        // Every input gets the same list; an input that refuses it makes set throw out of this
        // helper.
        for (AlgorithmInput input : AlgorithmInput.create(algorithm)) {
            input.setData(entities);
            input.set(algorithm);
        }
        return algorithm;
    }

    private static Job waitFor(Job job, Location location) throws Exception {
        // At most 100 rounds of 200 ms, about 20 seconds, ending early at Done or Error. Each
        // round polls the location so the job's state is updated. The job is returned in whatever
        // state it reached, so callers assert the state.
        for (int i = 0; i < 100 && !job.getState().contains(Job.State.Done) && !job.getState().contains(Job.State.Error); i++) {
            Thread.sleep(200);
            handler.getPoller(location).poll();
        }
        return job;
    }

    private static List<String> stored() throws Exception {
        List<String> names = new ArrayList<String>();
        // A result named sorted with note "apple\npear\n" reads "sorted:apple\npear\n"; a null
        // note reads "null".
        for (BaseEntity e : manager.getWorkspace().getAll(BaseEntity.class)) names.add(e.getName() + ":" + e.getNote());
        return names;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** An algorithm runs here, logs, and its results and post-processing reach the workspace. */
    @Test
    public void runsHereAndStoresResults() throws Exception {
        // The test takes the first location to be the local one.
        Location local = handler.getLocations().get(0);
        Job job = waitFor(handler.submit(withInput(new SortNamesAlgorithm(), "pear", "apple")), local);
        // Only the first element of the job's state set is compared.
        assertEquals(Job.State.Done, job.getState().iterator().next());
        assertTrue(local.getJobs().contains(job));
        File log = tmp.newFile();
        handler.getPoller(local).getScheduler().fetchLogFile(job, log);
        assertTrue(read(log), read(log).contains("apple"));

        handler.storeResults(manager, handler.fetchResults(job, local, null), false);
        assertTrue(stored().toString(), stored().contains("sorted:apple\npear\n"));
        // The entity added by post-processing has no note.
        assertTrue(stored().toString(), stored().contains("post-processed:null"));
        handler.remove(job, local);
        // After remove, a poll no longer reports the job.
        assertFalse(handler.getPoller(local).poll().contains(job));
    }

    /** A failing job ends in the Error state; the stack trace is in its error log, not in its log. */
    @Test
    public void failingJobKeepsItsErrorApart() throws Exception {
        Location local = handler.getLocations().get(0);
        // CountAlgorithm with no input throws, so the job has to end in Error.
        Job job = waitFor(handler.submit(new CountAlgorithm()), local);
        assertEquals(Job.State.Error, job.getState().iterator().next());
        File log = tmp.newFile(), errors = tmp.newFile();
        handler.getPoller(local).getScheduler().fetchLogFile(job, log);
        handler.getPoller(local).getScheduler().fetchErrorFile(job, errors);
        assertTrue(read(log).contains("counting"));
        // The exception message appears only in the error file, not in the log.
        assertFalse(read(log).contains("nothing to count"));
        assertTrue(read(errors).contains("nothing to count"));
    }

    /**
     * A remote SGE location is saved, runs an external program of a plugin package from a
     * filled template on stored folders, shows its logs, and its results are fetched.
     */
    @Test
    public void remoteLocationRunsAndFetches() throws Exception {
        RemoteLocation location = new RemoteLocation();
        location.setName("Cluster");
        location.setHostName("cluster.example");
        location.setUserName("me");
        location.setPassword("secret");
        // The remote location's folders are temporary directories of this machine.
        location.setRemoteFolder(tmp.newFolder("remote").getPath());
        location.getConfiguration().put("sgeroot", tmp.newFolder("sge").getPath());
        handler.addLocation(location);
        // addLocation saved the locations to jobs/locations.xml in the workspace directory, with
        // the new one last.
        List<Location> saved = (List<Location>) FileUtils.fromXStream(new File(manager.getWorkspaceDir(), "jobs/locations.xml"), true);
        assertEquals("Cluster", saved.get(saved.size() - 1).getName());

        ScriptTemplate template = null;
        // Takes the last template that is neither an Epos script nor an MPI script.
        for (ScriptTemplate t : location.getTemplates()) if (!t.isEposScript() && !t.isMpiScript()) template = t;
        FileSystem fs = manager.getFileSystem();
        // Three root folders created out of order, so the sorted output a, b, c shows the sort
        // ran.
        fs.createFiles(Arrays.asList(new Folder("b"), new Folder("c"), new Folder("a")), null);
        // read back as a later session does, with lazy lists of children
        ((JPAWorkspace) manager.getWorkspace()).clear();
        // EposJob wraps the algorithm, whose inputs are the root folders, with a name and the
        // template's script.
        Job job = handler.submit(new EposJob(withInput(new SortNamesAlgorithm(), fs.getRootElements()), "sorting", "sort", template.getScript(), null), location);
        // The job runs in a working directory under the location's remote folder.
        assertTrue(job.getWorkingDirectory().startsWith(location.getRemoteFolder()));
        waitFor(job, location);
        assertEquals(Job.State.Done, job.getState().iterator().next());
        File log = tmp.newFile();
        handler.getPoller(location).getScheduler().fetchLogFile(job, log);
        // The log holds exactly the sorted names, one per line.
        assertEquals("a\nb\nc\n", read(log));

        // The results are copied into a new local folder before being stored.
        SortNamesAlgorithm result = (SortNamesAlgorithm) handler.fetchResults(job, location, tmp.newFolder("fetched"));
        handler.storeResults(manager, result, false);
        assertTrue(stored().toString(), stored().contains("sorted:a\nb\nc\n"));
        handler.remove(job, location);
        // remove also deletes the job's working directory.
        assertFalse(new File(job.getWorkingDirectory()).exists());
    }

    /**
     * An exported algorithm runs headless through its start.sh (epos --algo DIR),
     * which leaves its finished state and logs in the folder; Load Results stores them.
     */
    @Test
    public void exportedAlgorithmRunsHeadlessAndLoads() throws Exception {
        File dir = tmp.newFolder("exported");
        // Exports a CountAlgorithm with three entities as input into a folder that holds start.sh.
        handler.exportAlgorithm(dir, withInput(new CountAlgorithm(), "x", "y", "z"));
        StringBuilder classpath = new StringBuilder();
        // Each classpath entry is made absolute so it still resolves when the script runs from
        // another directory.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            classpath.append(new File(entry).getAbsolutePath()).append(File.pathSeparator);
        File bin = tmp.newFolder("bin");
        File epos = new File(bin, "epos");
        // A shell script named epos that runs this Java with the temporary home and the test
        // classpath, passing its arguments through.
        Files.write(epos.toPath(), ("#!/bin/sh\nexec '" + new File(System.getProperty("java.home"), "bin/java") + "' -Djava.awt.headless=true"
                + " -Dappcore.home='" + tmp.getRoot() + "' -cp '" + classpath + "' epos.Epos \"$@\"\n").getBytes());
        epos.setExecutable(true);
        ProcessBuilder pb = new ProcessBuilder(new File(dir, "start.sh").getPath());
        // bin comes first on PATH, so start.sh finds this epos script.
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        assertEquals(0, pb.start().waitFor());
        // The log line may end up in either file, so both are searched.
        assertTrue((read(new File(dir, "stdout.log")) + read(new File(dir, "stderr.log"))).contains("counting"));

        handler.storeResults(manager, handler.loadAlgorithmResults(dir), false);
        // Three input names give a result named "3 entities" with no note.
        assertTrue(stored().toString(), stored().contains("3 entities:null"));
    }

    /** --algo runs an exported external algorithm in the folder it is in now. */
    @Test
    public void exportedExternalAlgorithmRunsWhereItIs() throws Exception {
        File exported = tmp.newFolder("exported-external"), moved = new File(tmp.getRoot(), "moved");
        handler.exportAlgorithm(exported, withInput(new SortNamesAlgorithm(), "y", "x"));
        // The folder is moved so the run cannot rely on the path it was exported to.
        assertTrue(exported.renameTo(moved));
        // Runs the moved folder inside this JVM, as --algo does.
        handler.executeExternalAlgorithm(moved.getPath());
        handler.storeResults(manager, handler.loadAlgorithmResults(moved), false);
        assertTrue(stored().toString(), stored().contains("sorted:x\ny\n"));
    }

    /** A folder without an exported algorithm is refused, both for --algo and for Load Results. */
    @Test
    public void folderWithoutAlgorithmIsRefused() throws Exception {
        File empty = tmp.newFolder("empty");
        try {
            handler.executeExternalAlgorithm(empty.getPath());
            fail();
        } catch (RuntimeException e) {
            // Only --algo is checked for its message; Load Results only has to throw.
            assertTrue(e.getMessage().startsWith("No algorithm found"));
        }
        try {
            handler.loadAlgorithmResults(empty);
            fail();
        } catch (Exception expected) {
        }
    }
}
