// Stand-in for the scheduler library's listener told after each poll of a SchedulerPoller.
package de.unijena.bioinf.scheduler;

public interface SchedulerPollerListener {
    void schedulerPolled(SchedulerPollerEvent event);
}
