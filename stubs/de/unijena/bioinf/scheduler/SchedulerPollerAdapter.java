// Stand-in for the scheduler library's empty SchedulerPollerListener implementation.
package de.unijena.bioinf.scheduler;

public class SchedulerPollerAdapter implements SchedulerPollerListener {
    public void schedulerPolled(SchedulerPollerEvent event) {
    }
}
