// Stand-in for the scheduler library's poller: keeps the jobs submitted through one Scheduler and
// refreshes their states in a background thread every interval milliseconds; listeners hear of
// each poll that changed the jobs or their states.
package de.unijena.bioinf.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class SchedulerPoller {

    private final Scheduler scheduler;
    private final List<Job> jobs = new ArrayList<Job>();
    private final List<SchedulerPollerListener> listeners = new CopyOnWriteArrayList<SchedulerPollerListener>();
    private volatile int interval;
    private Thread thread;
    private Map<Job, String> lastStates;

    public SchedulerPoller(Scheduler scheduler, List<Job> knownJobs, int interval) {
        this.scheduler = scheduler;
        this.interval = interval;
        if (knownJobs != null) jobs.addAll(knownJobs);
    }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread("SchedulerPoller") {
            public void run() {
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(interval);
                        poll();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        Logger.getLogger(SchedulerPoller.class).warn("Polling failed: " + e.getMessage());
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) thread.interrupt();
        thread = null;
    }

    /** Refreshes the job states; the listeners are told when the jobs or their states changed. */
    public List<Job> poll() throws SchedulerException, ConnectionException {
        List<Job> current;
        Map<Job, String> states = new LinkedHashMap<Job, String>();
        synchronized (jobs) {
            scheduler.update(jobs);
            current = new ArrayList<Job>(jobs);
            for (Job job : current) states.put(job, job.getState().toString());
            if (states.equals(lastStates)) return current;
            lastStates = states;
        }
        SchedulerPollerEvent event = new SchedulerPollerEvent(this, current);
        for (SchedulerPollerListener listener : listeners)
            listener.schedulerPolled(event);
        return current;
    }

    public Job submit(Job job) throws SchedulerException, ConnectionException {
        synchronized (jobs) {
            Job submitted = scheduler.submit(job);
            jobs.add(submitted);
            return submitted;
        }
    }

    public void delete(Job job) throws SchedulerException, ConnectionException {
        synchronized (jobs) {
            jobs.remove(job);
            scheduler.delete(job);
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public void addSchedulerPollerListener(SchedulerPollerListener listener) {
        listeners.add(listener);
    }

    public void removeSchedulerPollerListener(SchedulerPollerListener listener) {
        listeners.remove(listener);
    }
}
