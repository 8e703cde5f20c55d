// Stand-in for the scheduler library's Sun Grid Engine scheduler over SSH. No grid is contacted:
// through the SSHCommands stand-in it carries out the same steps on this machine. qsub copies the
// job files into the job's working directory and starts the job script as a local background
// process (its process id is the job id), qstat reports Queued until first polled, then Running,
// and Done once the script wrote its exit status; qdel kills the process group.
package de.unijena.bioinf.scheduler.sge;

import de.unijena.bioinf.scheduler.ConnectionException;
import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.Scheduler;
import de.unijena.bioinf.scheduler.SchedulerException;
import de.unijena.bioinf.scheduler.remote.SSHCommands;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SGEScheduler implements Scheduler {

    // the job's output goes where the job templates send it
    private static final String SCRIPT = "job.sh", OUT = "stdout.log", ERR = "stderr.log", EXIT = "job.exit";

    private final SSHCommands commands;
    private String sgeRoot;

    public SGEScheduler(SSHCommands commands, String sgeRoot) {
        this.commands = commands;
        this.sgeRoot = sgeRoot;
        if (this.sgeRoot == null) {
            try {
                String root = shell("echo \"$SGE_ROOT\"").trim();
                this.sgeRoot = root.length() > 0 ? root : null;
            } catch (ConnectionException ignore) {
            }
        }
    }

    private String shell(String script) throws ConnectionException {
        return commands.create().executable("/bin/sh").addParameter("-c").addParameter(script).get().execute();
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Checks that the SGE root exists on the host. */
    public void validate() throws SchedulerException, ConnectionException {
        if (sgeRoot == null)
            throw new SchedulerException("Unable to detect the SGE root (SGE_ROOT is not set on the host)");
        try {
            shell("test -d " + quote(sgeRoot));
        } catch (ConnectionException e) {
            throw new SchedulerException("SGE root " + sgeRoot + " not found on the host");
        }
    }

    public String getSgeRoot() {
        return sgeRoot;
    }

    private String command(String name) {
        return sgeRoot == null ? name : sgeRoot + "/bin/" + name;
    }

    public String getQsubCommand() {
        return command("qsub");
    }

    public String getQstatCommand() {
        return command("qstat");
    }

    public String getQdelCommand() {
        return command("qdel");
    }

    public SSHCommands getCommands() {
        return commands;
    }

    public Job submit(Job job) throws SchedulerException, ConnectionException {
        if (job.getWorkingDirectory() == null) {
            if (job.getBaseDir() == null) throw new SchedulerException("The job has no base directory");
            String name = job.getName() != null ? job.getName() : "job";
            job.setWorkingDirectory(job.getBaseDir() + "/" + name + "-" + System.currentTimeMillis());
        }
        String wd = job.getWorkingDirectory();
        commands.mkDir(wd);
        for (Map.Entry<File, String> file : job.getFiles().entrySet())
            commands.copyTo(file.getKey(), wd + "/" + file.getValue());
        try {
            File script = File.createTempFile("job", ".sh");
            FileWriter w = new FileWriter(script);
            w.write(job.getBashScript() != null ? job.getBashScript() : "");
            w.close();
            commands.copyTo(script, wd + "/" + SCRIPT);
            script.delete();
        } catch (IOException e) {
            throw new SchedulerException("Unable to write job script: " + e.getMessage(), e);
        }
        String pid = shell("cd " + quote(wd) + " && setsid /bin/sh -c '/bin/bash " + SCRIPT + " > " + OUT + " 2> " + ERR
                + "; echo $? > " + EXIT + "' < /dev/null > /dev/null 2>&1 & echo $!").trim();
        job.setId(pid);
        job.setState(Job.State.Queued);
        return job;
    }

    public void update(List<Job> jobs) throws ConnectionException {
        for (Job job : jobs) {
            if (job.getState().contains(Job.State.Done) || job.getState().contains(Job.State.Error)) continue;
            String state = shell("if [ -f " + quote(job.getWorkingDirectory() + "/" + EXIT) + " ]; then echo done; "
                    + "elif kill -0 " + job.getId() + " 2>/dev/null; then echo running; else echo error; fi").trim();
            if (state.equals("done")) job.setState(Job.State.Done);
            else if (state.equals("running")) job.setState(Job.State.Running);
            else job.setState(Job.State.Error);
        }
    }

    public void delete(Job job) throws ConnectionException {
        if (job.getId() != null && !job.getState().contains(Job.State.Done))
            shell("kill -- -" + job.getId() + " 2>/dev/null; true");
    }

    public void fetchLogFile(Job job, File target) throws ConnectionException {
        commands.copyFrom(job.getWorkingDirectory() + "/" + OUT, target);
    }

    public void fetchErrorFile(Job job, File target) throws ConnectionException {
        commands.copyFrom(job.getWorkingDirectory() + "/" + ERR, target);
    }

    public void fetchResults(Job job, File targetDir) throws ConnectionException {
        for (Map.Entry<String, String> result : job.getResults().entrySet())
            commands.copyFrom(job.getWorkingDirectory() + "/" + result.getKey(), new File(targetDir, result.getValue()));
    }

    public void cleanUp(Job job) throws ConnectionException {
        if (job.getWorkingDirectory() != null)
            commands.create().executable("rm").addParameter("-rf").addParameter(job.getWorkingDirectory()).get().execute();
    }

    public void dispose() {
        commands.disconnect();
    }
}
