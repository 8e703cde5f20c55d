// Stand-in for the scheduler library's local scheduler: runs CallableJobs in threads of this JVM,
// at most as many slots at once as it has, queueing the rest; a failure goes to the error file.
package de.unijena.bioinf.scheduler.local;

import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.Scheduler;
import de.unijena.bioinf.scheduler.SchedulerException;
import de.unijena.bioinf.scheduler.remote.SSHCommands;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalScheduler implements Scheduler {

    private final int slots;
    private int usedSlots = 0;
    private int lastId = 0;
    private final List<CallableJob> queue = new ArrayList<CallableJob>();
    private final Map<Job, Thread> running = new HashMap<Job, Thread>();

    public LocalScheduler(int slots) {
        this.slots = slots;
    }

    public synchronized Job submit(Job job) throws SchedulerException {
        if (!(job instanceof CallableJob))
            throw new SchedulerException("The local scheduler runs only CallableJobs");
        job.setId(String.valueOf(++lastId));
        job.setState(Job.State.Queued);
        queue.add((CallableJob) job);
        dispatch();
        return job;
    }

    private synchronized void dispatch() {
        while (!queue.isEmpty() && queue.get(0).getSlots() <= slots - usedSlots) {
            final CallableJob job = queue.remove(0);
            usedSlots += job.getSlots();
            job.setState(Job.State.Running);
            Thread t = new Thread("Job " + job.getId()) {
                public void run() {
                    try {
                        job.getCallable().call();
                        job.setState(Job.State.Done);
                    } catch (Throwable e) {
                        job.setState(Job.State.Error);
                        writeError(job, e);
                    } finally {
                        finished(job);
                    }
                }
            };
            t.setDaemon(true);
            running.put(job, t);
            t.start();
        }
    }

    private synchronized void finished(Job job) {
        if (running.remove(job) != null) usedSlots -= job.getSlots();
        dispatch();
    }

    private void writeError(CallableJob job, Throwable e) {
        if (job.getErrorFile() == null) return;
        try {
            PrintWriter w = new PrintWriter(new FileWriter(job.getErrorFile(), true));
            e.printStackTrace(w);
            w.close();
        } catch (IOException ignore) {
        }
    }

    /** Jobs known from an earlier session that did not finish cannot run any more. */
    public synchronized void update(List<Job> jobs) {
        for (Job job : jobs) {
            try {
                lastId = Math.max(lastId, Integer.parseInt(job.getId()));
            } catch (NumberFormatException ignore) {
            }
            if (!running.containsKey(job) && !queue.contains(job)
                    && !job.getState().contains(Job.State.Done))
                job.setState(Job.State.Error);
        }
    }

    public synchronized void delete(Job job) {
        queue.remove(job);
        Thread t = running.get(job);
        if (t != null) t.interrupt();
    }

    public SSHCommands getCommands() {
        return null;
    }

    public void fetchLogFile(Job job, File target) throws SchedulerException {
        copy(((CallableJob) job).getLogFile(), target);
    }

    public void fetchErrorFile(Job job, File target) throws SchedulerException {
        copy(((CallableJob) job).getErrorFile(), target);
    }

    private void copy(String source, File target) throws SchedulerException {
        try {
            if (source != null && new File(source).exists())
                Files.copy(new File(source).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else
                Files.deleteIfExists(target.toPath());
        } catch (IOException e) {
            throw new SchedulerException("Unable to copy " + source + " : " + e.getMessage(), e);
        }
    }

    /** The results of a callable stay in the callable. */
    public void fetchResults(Job job, File targetDir) {
    }

    public void cleanUp(Job job) {
        CallableJob c = (CallableJob) job;
        if (c.getLogFile() != null) new File(c.getLogFile()).delete();
        if (c.getErrorFile() != null) new File(c.getErrorFile()).delete();
    }

    public synchronized void dispose() {
        queue.clear();
        for (Thread t : running.values()) t.interrupt();
    }
}
