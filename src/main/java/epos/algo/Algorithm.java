package epos.algo;

import epos.ui.applications.jobs.DefaultAlgorithmUI;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * An algorithm plugins declare at the EposCore@Algorithm point. Its inputs are the fields marked
 * with {@link Input}, its results the fields marked with {@link Output}; it runs as a job through
 * {@link #call()} and logs to its own log file in {@link #LOG_DIRECTORY}.
 */
public abstract class Algorithm implements Callable<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Directory of the algorithm log files.
     */
    public static File LOG_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "epos-algorithm-logs");

    /**
     * A random id per instance gives each algorithm its own logger and log file. It is not
     * transient, so a deserialized algorithm logs to the same file.
     */
    private final String logId = UUID.randomUUID().toString();

    /**
     * Transient; getLog recreates it on first use after deserialization.
     */
    private transient Logger log;

    private transient AlgorithmUI algorithmUI;

    public static File getLogFile(Algorithm algorithm) {
        return new File(LOG_DIRECTORY, algorithm.getClass().getSimpleName() + "-" + algorithm.logId + ".log");
    }

    /**
     * A logger that writes to this algorithm's log file (and, as any logger, to the root logger).
     */
    public Logger getLog() {
        if (log == null) {
            // The id prefix keeps two instances of one class from sharing a logger and its
            // appenders.
            log = Logger.getLogger(logId + "." + getClass().getName());
            try {
                File file = getLogFile(this);
                file.getParentFile().mkdirs();
                // Append mode, so reopening the file after deserialization adds to it instead of
                // truncating it.
                log.addAppender(new FileAppender(new PatternLayout("%d{HH:mm:ss} %-5p %m%n"), file.getAbsolutePath(), true));
            } catch (IOException e) {
                // The logger is still returned, without the file appender, and is not retried
                // because log is now set.
                Logger.getLogger(Algorithm.class).error("Unable to open algorithm log file: " + e.getMessage());
            }
        }
        return log;
    }

    /**
     * The component that configures this algorithm and is told when its results are stored.
     */
    public AlgorithmUI getAlgorithmUI() {
        if (algorithmUI == null) algorithmUI = new DefaultAlgorithmUI(this);
        return algorithmUI;
    }
}
