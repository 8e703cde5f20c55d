// Stand-in for the scheduler library's poll event: the poller and the jobs it knows after the poll.
package de.unijena.bioinf.scheduler;

import java.util.EventObject;
import java.util.List;

public class SchedulerPollerEvent extends EventObject {

    private final List<Job> jobs;

    public SchedulerPollerEvent(SchedulerPoller source, List<Job> jobs) {
        super(source);
        this.jobs = jobs;
    }

    public List<Job> getJobs() {
        return jobs;
    }
}
