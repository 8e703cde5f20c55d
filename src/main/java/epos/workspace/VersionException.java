package epos.workspace;

/**
 * A save went against an entity that was changed since it was read.
 */
public class VersionException extends StorageServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message. Unlike its parent, it keeps no cause.
     */
    public VersionException(String message) {
        super(message);
    }
}
