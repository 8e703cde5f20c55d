package epos.workspace;

/**
 * A store of entities that reports its changes to listeners.
 */
public interface StorageService {

    /**
     * Registered listeners are asked before saves and removals and told after them.
     */
    void addStorageServiceListener(StorageServiceListener listener);

    void removeStorageServiceListener(StorageServiceListener listener);

    /**
     * True between beginTransaction and the matching endTransaction.
     */
    boolean isTransactionActive();
}
