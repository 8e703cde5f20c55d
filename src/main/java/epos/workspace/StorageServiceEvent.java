/*
 * Tells storage listeners which kind of change happened and to which entities, with the storage
 * service as the event source.
 */
package epos.workspace;

import java.util.Collection;
import java.util.EventObject;

public class StorageServiceEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public enum Type {
        Create, Update, Remove
    }

    private final Type type;
    /**
     * Kept as passed in, so listeners see the caller's own collection.
     */
    private final Collection<?> entities;

    public StorageServiceEvent(StorageService source, Type type, Collection<?> entities) {
        super(source);
        this.type = type;
        this.entities = entities;
    }

    public Collection<?> getEntities() {
        return entities;
    }

    public Type getEventType() {
        return type;
    }
}
