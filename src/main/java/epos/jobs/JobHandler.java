/*
 * Keeps the list of execution locations and one running scheduler poller per location, and moves
 * algorithms to and from them. Locations are loaded from locations.xml in the storage directory,
 * or built as a single Local default, then topped up with plugin-provided ones; save writes them
 * back along with their polled job lists. submit runs a Local job in-process as a CallableJob;
 * otherwise it exports the algorithm as algorithm.obj and start.sh into a temporary directory and
 * hands those files and a filled script template to the location's scheduler. fetchResults and
 * loadAlgorithmResults read a finished algorithm back, executeExternalAlgorithm runs an exported
 * folder, and storeResults persists outputs into a workspace.
 */
package epos.jobs;

import com.google.inject.Singleton;

import de.unijena.bioinf.scheduler.ConnectionException;
import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.SchedulerException;
import de.unijena.bioinf.scheduler.SchedulerPoller;
import de.unijena.bioinf.scheduler.local.CallableJob;

import epos.Epos;
import epos.algo.Algorithm;
import epos.algo.AlgorithmOutput;
import epos.algo.AlgorithmUI;
import epos.algo.CommandList;
import epos.algo.ExternalAlgorithm;
import epos.algo.jobs.EposJob;
import epos.algo.jobs.Location;
import epos.util.FileUtils;
import epos.util.StringUtils;
import epos.util.TextUtils;
import epos.workspace.BaseEntity;
import epos.workspace.StorageServiceException;
import epos.workspace.WorkspaceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

@Singleton
public class JobHandler {

    private static Logger log = Logger.getLogger(JobHandler.class);

    private List<Location> locations;
    /**
     * Holds one poller per location, keyed by the Location object; pollers are started when added
     * and stopped and disposed on removal or shutdown.
     */
    private Map<Location, SchedulerPoller> schedulers;

    private File storageDirectory;

    public JobHandler(File storageDirectory) {
        this.storageDirectory = storageDirectory;
        this.locations = new ArrayList<Location>();
        this.schedulers = new HashMap<Location, SchedulerPoller>();
        // Both collections must exist before this call, because initLocations fills schedulers.
        initLocations();
    }

    protected void initLocations() {
        if (storageDirectory != null) {
            File locationsList = new File(storageDirectory, "locations.xml");
            if (locationsList.exists()) {
                try {
                    // If loading throws, locations stays the empty list from the constructor, so
                    // the default Local location below is created.
                    this.locations = (List<Location>) FileUtils.fromXStream(locationsList, true);
                } catch (Exception e) {
                    log.error("Unable to load locations from file : " + e.getMessage(), e);
                }
            }
        }
        if (this.locations == null) {
            this.locations = new ArrayList<Location>();
        }
        // Only an empty list gets the default Local location, so a saved file with any location
        // suppresses it.
        if (this.locations.size() == 0) {
            Location local = new Location("Local");
            if (storageDirectory != null) {
                local.setRemoteFolder(storageDirectory.getAbsolutePath());
            } else {
                local.setRemoteFolder(System.getProperty("java.io.temp"));
            }
            String exe = "epos";
            File eposJar = FileUtils.findJarFile(Epos.class);
            if (eposJar != null) {
                // Example: a jar at /opt/epos/lib/epos.jar gives the executable /opt/epos/epos.
                exe = eposJar.getParentFile().getParent() + "/epos";
            }
            Map<String, String> s = new HashMap<String, String>();
            s.put("core", exe);
            local.getExecutables().put("core", s);
            this.locations.add(local);
        }
        // plugins
        try {
            PluginController pc = InstanceFactory.getInstance().get(PluginController.class);
            // Every extension of the Location point in the EposCore plugin is offered; a failure
            // to find the plugin or point is logged and skips all plugin locations.
            Collection<Extension> extensions = pc.getPlugin("EposCore").getExtensionPoint("Location").getAvailableExtensions();
            for (Extension extension : extensions) {
                try {
                    pc.activatePlugin(extension.getDeclaringPluginDescriptor());
                } catch (Exception ignore) {
                }
                try {
                    Location loc = (Location) extension.createInstance();
                    // Locations restored from locations.xml keep their location.extension key, so
                    // a plugin location saved earlier is not added a second time.
                    boolean known = false;
                    for (Location location : locations) {
                        // already known location
                        if (extension.getUniqueId().equals(location.getConfiguration().get("location.extension"))) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        // Tags the new location with the extension id that the duplicate check
                        // above looks for.
                        loc.getConfiguration().put("location.extension", extension.getUniqueId());
                        locations.add(loc);
                    }
                } catch (Exception ee) {
                    Logger.getLogger(getClass()).error("Unable to load Location extension " + extension.getUniqueId() + " : " + ee.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Unable to load Location extensions: " + e.getMessage());
        }

        // Pollers start for every location, whether loaded, default or from a plugin.
        for (Location location : locations) {
            initLocationScheduler(location);
        }
    }

    private void initLocationScheduler(Location location) {
        SchedulerPoller poller = location.createPoller();
        schedulers.put(location, poller);
        poller.start();
    }

    public void addLocation(Location location) {
        locations.add(location);
        initLocationScheduler(location);
        save();
    }

    public void removeLocation(Location location) {
        locations.remove(location);
        SchedulerPoller scheduler = schedulers.get(location);
        schedulers.remove(location);
        // The poller is stopped and its scheduler disposed before save, so the written file no
        // longer lists this location.
        scheduler.stop();
        scheduler.getScheduler().dispose();
        save();
    }

    public SchedulerPoller getPoller(Location location) {
        return schedulers.get(location);
    }

    public List<Location> getLocations() {
        // Returns the live list, so callers that change it change the handler's locations without
        // starting or stopping pollers.
        return locations;
    }

    public List<Location> getExecutorLocations() {
        // Works on a copy, so filtering leaves the handler's list untouched.
        List<Location> executorLocations = new ArrayList<Location>(locations);
        Iterator<Location> i = executorLocations.iterator();
        while (i.hasNext()) {
            if (!i.next().isExecutor()) i.remove();
        }
        return executorLocations;
    }

    public void shutdown() {
        // save runs first so the job lists are polled while the pollers are still running.
        save();
        for (SchedulerPoller poller : schedulers.values()) {
            poller.stop();
            poller.getScheduler().dispose();
        }
    }

    public void save() {
        if (storageDirectory != null) {
            for (Map.Entry<Location, SchedulerPoller> entry : schedulers.entrySet()) {
                try {
                    // Stores the poller's current job list on its location so it is written to
                    // locations.xml; a failed poll leaves that location's previous jobs in place.
                    entry.getKey().setJobs(entry.getValue().poll());
                } catch (Exception e) {
                    log.error("Error while polling job list: " + e.getMessage(), e);
                }
            }
            try {
                // Without a storage directory nothing is polled or written.
                if (!storageDirectory.exists()) storageDirectory.mkdirs();
                FileUtils.toXStream(locations, new File(storageDirectory, "locations.xml"), true);
            } catch (Exception e) {
                log.error("Unable to save locations to file : " + e.getMessage(), e);
            }
        }
    }

    public Job submit(Algorithm algo) throws IOException, SchedulerException, ConnectionException {
        EposJob job = new EposJob(algo, null);
        Location local = null;
        for (Location location : locations) {
            // The first location whose grid is Local is used; with none, the job is not submitted
            // and null is returned.
            if (location.getGrid().equals("Local")) {
                local = location;
                break;
            }
        }
        if (local != null) {
            return submit(job, local);
        } else return null;
    }

    public Job submit(EposJob job, Location location) throws IOException, SchedulerException, ConnectionException {
        if (location.getGrid().equals("Local")) {

            Algorithm algorithm = job.getAlgorithm();
            if (algorithm instanceof ExternalAlgorithm) {
                ((ExternalAlgorithm)algorithm).setWorkingDirectory(null);
            }
            // Local jobs run the algorithm itself through a CallableJob with one slot, based in
            // the location's remote folder.
            CallableJob submitted = new CallableJob(algorithm);
            submitted.setSlots(1);
            submitted.setName(job.getName());
            submitted.setLogFile(Algorithm.getLogFile(algorithm).getAbsolutePath());
            // Example: a log file /tmp/algo.log gives the error file /tmp/algo.log.err.
            submitted.setErrorFile(Algorithm.getLogFile(algorithm).getAbsolutePath() + ".err");
            submitted.setBaseDir(location.getRemoteFolder());

            schedulers.get(location).submit(submitted);
            // Polling right after submit puts the new job into the poller's list straight away.
            schedulers.get(location).poll();
            return submitted;
        }

        File localAlgorithmDir = null;
        try {
            // If the temporary directory cannot be created the error is only printed and the
            // algorithm is exported with a null directory.
            localAlgorithmDir = FileUtils.createTempDir("remote-job");
        } catch (Exception e) {
            e.printStackTrace();
        }

        exportAlgorithm(localAlgorithmDir, job.getAlgorithm());

        // Job configuration is copied first, so the epos, executable, paramters and
        // scriptEnvironment entries put later override configuration keys of the same name.
        Map<String, String> translation = new HashMap<String, String>();
        if (job.getConfiguration() != null)
            translation.putAll(job.getConfiguration());
        if (location.getExecutables().get("core") != null) {
            translation.put("epos", location.getExecutables().get("core").get(null));
        }

        if (job.getAlgorithm() instanceof ExternalAlgorithm) {
            ExternalAlgorithm external = (ExternalAlgorithm) job.getAlgorithm();
            CommandList commandlist = external.createCommandList();
            String executable = job.getExecutable();
            if (commandlist.getPrefix() != null) {
                // Example: prefix nice and executable tool give the entry nice tool.
                executable = commandlist.getPrefix() + " " + executable;
            }
            translation.put("executable", executable);
            translation.put("paramters", StringUtils.join(commandlist.getParamters(), " "));
            StringBuffer scriptEnv = new StringBuffer();
            for (String s : ((ExternalAlgorithm) job.getAlgorithm()).createEnvironment()) {
                // Example: environment entries A=1 and B=2 become A=1;\nB=2;\n in the template.
                scriptEnv.append(s).append(";").append("\n");
            }
            translation.put("scriptEnvironment", scriptEnv.toString());
        }

        // Without a template the job's bash script is the empty string.
        String script = "";
        if (job.getTemplate() != null && !job.getTemplate().equals("")) {
            script = TextUtils.fillTemplate(job.getTemplate(), translation);
        }

        Map<File, String> files = new HashMap<File, String>();
        // Only the top-level files of the export directory are sent, each under its bare file
        // name.
        for (File file : localAlgorithmDir.listFiles()) {
            files.put(file, file.getName());
        }

        Job clusterJob = job.getJob();
        if (clusterJob == null) {
            clusterJob = new Job();
            clusterJob.setBaseDir(location.getRemoteFolder());
            clusterJob.setBashScript(script);
            clusterJob.setFiles(files);
            if (job.getName() != null) clusterJob.setName(job.getName());
        } else {
            // An existing job gets the location's folder as base directory only if it has neither
            // a base nor a working directory of its own.
            if (clusterJob.getBaseDir() == null
                    && clusterJob.getWorkingDirectory() == null
                    && location.getRemoteFolder() != null) {
                clusterJob.setBaseDir(location.getRemoteFolder());
            }
            Map<File, String> jobFiles = clusterJob.getFiles();
            // Exported files are merged into the job's own file map, replacing entries with the
            // same local file.
            jobFiles.putAll(files);
            clusterJob.setFiles(jobFiles);
        }

        SchedulerPoller schedulerPoller = schedulers.get(location);
        Job submittedJob = schedulerPoller.submit(clusterJob);
        schedulerPoller.poll();
        // The temporary export is deleted once submit and poll have returned.
        if (localAlgorithmDir != null)
            FileUtils.deleteDirectory(localAlgorithmDir);
        return submittedJob;
    }

    public void remove(Job job, Location location) throws SchedulerException, ConnectionException {
        SchedulerPoller poller = schedulers.get(location);
        // The job is dropped from the location's list, deleted in the scheduler and then cleaned
        // up there.
        location.getJobs().remove(job);
        poller.delete(job);
        poller.getScheduler().cleanUp(job);
    }

    public Algorithm fetchResults(Job job, Location location, File targetDir) throws Exception {
        // A Local job needs no transfer: its callable is the algorithm object that ran in-process.
        if (job instanceof CallableJob) {
            return (Algorithm) ((CallableJob) job).getCallable();
        }
        SchedulerPoller poller = schedulers.get(location);

        job.getResults().put(".", ".");
        poller.getScheduler().fetchResults(job, targetDir);

        // The fetched directory is expected to hold the algorithm.obj written by
        // executeExternalAlgorithm.
        return loadAlgorithmResults(targetDir);

    }

    public Algorithm loadAlgorithmResults(File saveDir) throws Exception {
        log.info("Reading Algorithm instance from " + saveDir.getAbsolutePath());

        File algorithmFile = new File(saveDir, "algorithm.obj");
        Algorithm algoInstance = (Algorithm) FileUtils.fromXStream(algorithmFile, true);

        if (algoInstance instanceof ExternalAlgorithm) {
            ExternalAlgorithm algo = (ExternalAlgorithm) algoInstance;
            log.info("Finish external process");
            // The working directory is pointed at the fetched folder before processFinished reads
            // results from it.
            algo.setWorkingDirectory(saveDir);
            try {
                // A failing processFinished is only warned about, so the logs below are still
                // replayed.
                algo.processFinished(null);
            } catch (Exception e) {
                log.warn("Finishing the external process faild : " + e.getMessage());
            }
        }

        BufferedReader r = null;
        try {
            File stdout = new File(saveDir, "stdout.log");
            if (stdout.exists()) {
                r = new BufferedReader(new FileReader(stdout));
                String l = null;
                Logger logger = algoInstance.getLog();
                // Each stdout.log line is replayed into the algorithm's own logger at info level;
                // start.sh writes this file for non-external algorithms.
                while ((l = r.readLine()) != null) {
                    logger.info(l);
                }
            }
        } catch (Exception e) {
            log.warn("Unable to read stdout log!");
        } finally {
            if (r != null) r.close();
        }

        try {
            File stderr = new File(saveDir, "stderr.log");
            if (stderr.exists()) {
                r = new BufferedReader(new FileReader(stderr));
                String l = null;
                Logger logger = algoInstance.getLog();
                while ((l = r.readLine()) != null) {
                    // Each stderr.log line is replayed at error level into the same logger.
                    logger.error(l);
                }
            }
        } catch (Exception e) {
            log.warn("Unable to read stderr log!");
        } finally {
            if (r != null) r.close();
        }
        return algoInstance;
    }

    public void exportAlgorithm(File saveDir, Algorithm instance) throws IOException {
        File algorithmFile = new File(saveDir, "algorithm.obj");
        if (instance instanceof ExternalAlgorithm) {
            ExternalAlgorithm external = (ExternalAlgorithm) instance;
            // Only external algorithms with exactly one run can be exported; any other run count
            // throws.
            if (external.getNumberOfRuns() != 1) {
                throw new RuntimeException("Exporting external algorithm that start multiple times is currently not supported!");
            }
            writeExternalAlgorithm(external, saveDir);
        } else {
            File startScript = new File(saveDir, "start.sh");
            startScript.createNewFile();
            FileWriter writer = new FileWriter(startScript);
            String exe = "epos";
            File eposJar = FileUtils.findJarFile(Epos.class);
            if (eposJar != null) {
                exe = eposJar.getParentFile().getParent() + "/epos";
            }
            // The script changes into its own directory and runs the core executable with --algo
            // set to that directory, sending output to stdout.log and stderr.log.
            writer.append("#!/bin/bash\n")
                    .append("cd \"$(dirname \"$0\")\"\n")
                    .append(exe + " --algo \"$PWD\" > stdout.log 2> stderr.log")
                    .append("\n");
            writer.close();
            FileUtils.chmod("775", startScript);
        }

        log.info("Writing Algorithm instance to " + saveDir.getAbsolutePath());
        try {
            // algorithm.obj is written after the start script for both kinds of algorithm; a
            // failure is logged and rethrown unchecked.
            FileUtils.toXStream(instance, algorithmFile, true);
        } catch (Exception e) {
            log.error("Unable to store algorithm : " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    protected void writeExternalAlgorithm(ExternalAlgorithm external, File saveDir) throws IOException {
        external.setWorkingDirectory(saveDir);
        // The working directory is set and prepared before the command list is built, so the
        // command refers to the export folder.
        external.prepareWorkingDirectory(saveDir);
        log.info("Wrinting Algorithm start scripts");
        File startScript = new File(saveDir, "start.sh");
        startScript.createNewFile();
        FileWriter writer = new FileWriter(startScript);
        List<String> command = external.createCommandList().toList();
        String start = command.get(0);
        // escape the space so the path survives in the bash script
        start = start.replaceAll("Application Support","Application\\\\ Support");
        // Example: /Users/x/Library/Application Support/tool becomes /Users/x/Library/Application\
        // Support/tool; only the first element is escaped and the others are joined by single
        // spaces.
        command.set(0, start);
        writer.append("#!/bin/bash\n")
                .append(StringUtils.join(command, " "))
                .append("\n");
        writer.close();
        FileUtils.chmod("775", startScript);
    }

    public Algorithm executeExternalAlgorithm(String folder) throws Exception {
        log.info("Starting external algorithm");
        File dir = new File(folder);
        File algoFile = new File(dir, "algorithm.obj");
        if (!algoFile.exists()) {
            log.error("No algorithm found in " + folder);
            throw new RuntimeException("No algorithm found in " + folder);
        }
        // This is the counterpart of exportAlgorithm: it loads the exported instance from the
        // given folder and runs it there.
        Algorithm algo = (Algorithm) FileUtils.fromXStream(algoFile, true);
        if (algo instanceof ExternalAlgorithm) {
            ((ExternalAlgorithm) algo).setWorkingDirectory(dir);
        }
        algo.call();
        AlgorithmOutput.create(algo);

        log.info("Store finished algorithm");
        // Overwrites algorithm.obj with the finished state, which loadAlgorithmResults later reads
        // back.
        FileUtils.toXStream(algo, algoFile, true);
        return algo;
    }

    public void storeResults(WorkspaceManager workspaceManager, Algorithm algorithm, boolean deleteDirectory) {
        final List<AlgorithmOutput> results = AlgorithmOutput.create(algorithm);
        for (AlgorithmOutput result : results) {
            try {
                List entities = result.getEntities();
                // An output is persisted only when its first entity is a BaseEntity; empty or null
                // entity lists are skipped.
                if (entities != null && entities.size() > 0 && entities.get(0) instanceof BaseEntity) {
                    workspaceManager.getWorkspace().persist(entities);
                }
            } catch (StorageServiceException e) {
                // A storage failure is rethrown unchecked, which stops the remaining outputs,
                // post-processing, the UI callback and the directory cleanup.
                throw new RuntimeException(e);
            }
        }
        try {
            // check for post processing
            if (algorithm instanceof PostProcess) {
                ((PostProcess) algorithm).postProcess(workspaceManager);
            }
        } catch (Exception e) {
            log.error("Post-processing failed for " + algorithm + " !" + e.getMessage(), e);
        }
        final AlgorithmUI uiCallbacks = algorithm.getAlgorithmUI();
        // The UI callback runs later on the Swing event thread and is skipped in shell mode.
        if (uiCallbacks != null && !Epos.isShellMode()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    uiCallbacks.resultsFetched();
                }
            });
        }
        // The working directory is only scheduled for deletion at shutdown, and only when
        // deleteDirectory is set.
        if (algorithm instanceof ExternalAlgorithm && deleteDirectory) {
            File working_dir = ((ExternalAlgorithm)algorithm).getWorkingDirectory();
            try {
                Epos.getEpos().deleteFileOnShutdown(working_dir);
            } catch (Exception e) {
                log.error("Unable to delete algorithm directory "+working_dir+" : "+e.getMessage(), e);
            }
        }
    }

}
