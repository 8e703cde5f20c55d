// Stand-in for the scheduler library's exception for a failed connection to a (remote) host.
package de.unijena.bioinf.scheduler;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
