// Stand-in for the scheduler library's scheduler: submits, deletes and watches jobs of one
// machine or grid and copies their logs and results.
package de.unijena.bioinf.scheduler;

import de.unijena.bioinf.scheduler.remote.SSHCommands;

import java.io.File;
import java.util.List;

public interface Scheduler {

    Job submit(Job job) throws SchedulerException, ConnectionException;

    void delete(Job job) throws SchedulerException, ConnectionException;

    /** Refreshes the state of the given jobs. */
    void update(List<Job> jobs) throws SchedulerException, ConnectionException;

    /** The commands used to reach the machine, null for this machine. */
    SSHCommands getCommands();

    void fetchLogFile(Job job, File target) throws SchedulerException, ConnectionException;

    void fetchErrorFile(Job job, File target) throws SchedulerException, ConnectionException;

    void fetchResults(Job job, File targetDir) throws SchedulerException, ConnectionException;

    void cleanUp(Job job) throws SchedulerException, ConnectionException;

    void dispose();
}
