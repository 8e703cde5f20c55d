package epos.algo.jobs;

import de.unijena.bioinf.scheduler.Job;
import de.unijena.bioinf.scheduler.SchedulerPoller;
import de.unijena.bioinf.scheduler.SchedulerPollerAdapter;
import de.unijena.bioinf.scheduler.SchedulerPollerEvent;
import de.unijena.bioinf.scheduler.local.LocalScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place where jobs run. The "Local" location runs algorithms on this machine; plugins add more
 * through the EposCore@Location point. Stored with its jobs in jobs/locations.xml.
 */
public class Location {

    private String name;
    private String grid;
    private String remoteFolder;
    private Map<String, Map<String, String>> executables = new HashMap<String, Map<String, String>>();
    private Map<String, String> configuration = new HashMap<String, String>();
    private List<Job> jobs = new ArrayList<Job>();

    public Location(String name) {
        this.name = name;
        // The grid starts as the name, so the "Local" location has grid "Local".
        this.grid = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    /** Installer key to tool key to the path of the executable at this location. */
    public Map<String, Map<String, String>> getExecutables() {
        return executables;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    /** The jobs of this location, as last polled. */
    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    /** Whether algorithms can run here. */
    public boolean isExecutor() {
        return true;
    }

    /**
     * A poller over the scheduler of this location that knows its stored jobs and keeps the job
     * list of this location up to date.
     */
    public SchedulerPoller createPoller() {
        // A local scheduler with one slot per available processor, polled every 2000 ms. The
        // poller gets the stored jobs list so it knows earlier jobs.
        SchedulerPoller poller = new SchedulerPoller(new LocalScheduler(Runtime.getRuntime().availableProcessors()), jobs, 2000);
        return listen(poller);
    }

    /**
     * Shared with subclasses so every poller keeps the job list of its location current.
     */
    protected SchedulerPoller listen(SchedulerPoller poller) {
        poller.addSchedulerPollerListener(new SchedulerPollerAdapter() {
            public void schedulerPolled(SchedulerPollerEvent event) {
                // Replaces the list with a copy, so a list obtained earlier from getJobs is not
                // updated.
                setJobs(new ArrayList<Job>(event.getJobs()));
            }
        });
        return poller;
    }

    public String toString() {
        return name;
    }
}
