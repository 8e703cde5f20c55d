// Stand-in for the scheduler library's job that runs a java.util.concurrent.Callable on this
// machine, with the files its log and its errors go to.
package de.unijena.bioinf.scheduler.local;

import de.unijena.bioinf.scheduler.Job;

import java.util.concurrent.Callable;

public class CallableJob extends Job {

    private static final long serialVersionUID = 1L;

    private final Callable callable;
    private String logFile;
    private String errorFile;

    public CallableJob(Callable callable) {
        this.callable = callable;
    }

    public Callable getCallable() {
        return callable;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getErrorFile() {
        return errorFile;
    }

    public void setErrorFile(String errorFile) {
        this.errorFile = errorFile;
    }
}
