package epos.algo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An algorithm that runs an external program in a working directory. Subclasses write the input
 * files in {@link #prepareWorkingDirectory(File)}, give the command and read the results in
 * {@link #processFinished(Process)}. The program's output goes to stdout.log and stderr.log in
 * the working directory and into the algorithm's log.
 */
public abstract class ExternalAlgorithm extends Algorithm {

    private static final long serialVersionUID = 1L;

    private File workingDirectory;

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /** Writes the files the program reads into the working directory. */
    public abstract void prepareWorkingDirectory(File directory) throws IOException;

    public abstract CommandList createCommandList();

    /** Environment entries of the form NAME=value for the program. */
    public Iterable<String> createEnvironment() {
        return new ArrayList<String>();
    }

    public int getNumberOfRuns() {
        return 1;
    }

    /**
     * Called after each run, with the finished process; with null when the program ran elsewhere
     * and its working directory was fetched. Reads the results from the working directory.
     */
    public abstract void processFinished(Process process) throws Exception;

    /** Runs the program getNumberOfRuns() times, creating a working directory when none is set. */
    public Object call() throws Exception {
        if (workingDirectory == null) {
            // The directory is created here but not removed after the runs.
            workingDirectory = Files.createTempDirectory("epos-" + getClass().getSimpleName()).toFile();
        }
        // Prepared once before all runs; every run shares the directory and its files.
        prepareWorkingDirectory(workingDirectory);
        Logger log = getLog();
        for (int run = 0; run < getNumberOfRuns(); run++) {
            // Command and environment are rebuilt per run, so they may differ between runs.
            List<String> command = createCommandList().toList();
            log.info("Running " + command + " in " + workingDirectory);
            ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
            for (String variable : createEnvironment()) {
                int eq = variable.indexOf('=');
                // Added to the inherited environment. Entries without '=' or starting with it are
                // skipped; "A=b=c" sets A to "b=c".
                if (eq > 0) builder.environment().put(variable.substring(0, eq), variable.substring(eq + 1));
            }
            File stdout = new File(workingDirectory, "stdout.log");
            File stderr = new File(workingDirectory, "stderr.log");
            // Redirect.to truncates, so each run's files hold only that run's output.
            builder.redirectOutput(ProcessBuilder.Redirect.to(stdout));
            builder.redirectError(ProcessBuilder.Redirect.to(stderr));
            Process process = builder.start();
            int exit;
            try {
                exit = process.waitFor();
            } catch (InterruptedException e) {
                // On interrupt the program is killed and the exception rethrown; no logs are
                // copied and processFinished is not called.
                process.destroy();
                throw e;
            }
            // Copied before the exit check so a failing program's output still reaches the log.
            copyToLog(stdout, false);
            copyToLog(stderr, true);
            // A non-zero exit stops the remaining runs before processFinished.
            if (exit != 0) throw new IOException(command.get(0) + " exited with status " + exit);
            // The program has ended and its output was redirected to files, so results are read
            // from the working directory.
            processFinished(process);
        }
        return null;
    }

    /**
     * Logs the lines the file holds now: under --algo the log itself may go to the same file.
     */
    private void copyToLog(File file, boolean error) throws IOException {
        // The whole file is read at once with the platform charset.
        BufferedReader r = new BufferedReader(new StringReader(new String(Files.readAllBytes(file.toPath()))));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (error) getLog().error(line);
                else getLog().info(line);
            }
        } finally {
            r.close();
        }
    }
}
