/*
 * Checked failure of a storage operation, with a message and optionally its underlying cause.
 */
package epos.workspace;

public class StorageServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageServiceException(String message) {
        super(message);
    }

    public StorageServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
