package epos.workspace;

/**
 * canSave and canRemove run before the change; a non-null answer is the reason that vetoes it.
 */
public interface StorageServiceListener {

    /**
     * Null lets the save go on. Any other string is the reason for refusing it.
     */
    String canSave(StorageServiceEvent event);

    String canRemove(StorageServiceEvent event);

    /**
     * Gets the saved entities in the event.
     */
    void entitiesSaved(StorageServiceEvent event);

    void entitiesRemoved(StorageServiceEvent event);

    /**
     * Runs when a global transaction begins or ends.
     */
    void globalTransactionEvent(StorageService service);
}
