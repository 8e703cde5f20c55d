/*
 * Checked error for failed workspace file system operations, with an optional cause.
 */
package epos.workspace;

public class FileSystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileSystemException(String message) {
        super(message);
    }

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
