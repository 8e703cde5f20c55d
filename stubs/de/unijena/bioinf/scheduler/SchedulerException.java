// Stand-in for the scheduler library's exception for a refused or failed scheduler command.
package de.unijena.bioinf.scheduler;

public class SchedulerException extends Exception {
    public SchedulerException(String message) {
        super(message);
    }

    public SchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
