/*
 * Holds all stored entities in a TreeMap keyed by id and answers the base workspace's load, query
 * and write calls from it. loadAll scans the values in ascending id order and keeps those of the
 * type. loadWhere narrows that list by one attribute, read through value. write gives each unsaved
 * entity (id 0) the next number of a counter that starts at 1, raises the version of each already
 * stored one, and then applies the deletions.
 */
package epos.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps the entities in memory, by id.
 */
class MemoryWorkspace extends AbstractWorkspace {

    protected final TreeMap<Long, BaseEntity> entities = new TreeMap<Long, BaseEntity>();
    protected long nextId = 1;

    @Override
    protected BaseEntity load(long id) {
        return entities.get(id);
    }

    @Override
    protected <T> List<T> loadAll(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (BaseEntity e : entities.values()) {
            if (type.isInstance(e)) {
                result.add(type.cast(e));
            }
        }
        return result;
    }

    @Override
    protected <T> List<T> loadWhere(Class<T> type, String attribute, Object value) {
        List<T> result = new ArrayList<T>();
        for (T e : loadAll(type)) {
            Object v = value(e, attribute);
            // A null value matches only entities whose attribute is null; otherwise equals on the
            // given value decides.
            if (value == null ? v == null : value.equals(v)) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    protected void write(Collection<? extends BaseEntity> stored, Collection<? extends BaseEntity> deleted)
            throws StorageServiceException {
        for (BaseEntity e : stored) {
            if (e.getId() == 0) {
                e.setId(nextId++);
            } else {
                // An entity saved at version 3 leaves this write at version 4.
                e.setVersion(e.getVersion() + 1);
            }
            entities.put(e.getId(), e);
        }
        // Deletions run after the stores, so an entity passed in both collections ends up removed.
        for (BaseEntity e : deleted) {
            entities.remove(e.getId());
        }
    }
}
