package epos.util;

import ca.odell.glazedlists.EventList;

import epos.workspace.BaseEntity;
import epos.workspace.JPAWorkspace;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * An event list that stores objects from a certain database table (extends BaseEntity)
 * but fetches only the corresponding IDs. The objects referenced by the IDs are fetched later if needed.
 * Similar to JPAEventList it uses caching and provides background fetching so the list can be used immediately.
 * The list can be filtered by using a FilterList decorator but the database table is only restricted by the
 * filters set for this list.
 */
public class JPAIdEventList<E extends BaseEntity> extends JPAEventList<E> {

    /*
Id list
*/
    private java.util.List<Long> ids;
    /*
     Object cache Long -> Entity
     */
    private CacheMap<Long, E> cache = new CacheMap<Long, E>(cacheSize * 2);
    /*
    Load task for single objects
     */
    private Map<Long, LoadIDTask> cacheLoader = new HashMap<Long, LoadIDTask>();

    /**
     * Background thread to fetch all ids at once
     */
    protected Future idFetcher;

    /**
     * Flag that prevents getting new ids from the database
     */
    protected boolean fixedList;

    public JPAIdEventList(final Class<? extends E> entityClass, final EventList<E> parentList) {
        super(entityClass, parentList);
    }

    public JPAIdEventList(final Class<? extends E> entityClass, final Workspace workspace) {
        super(entityClass, workspace);
    }

    @Override
    public void setCacheSize(int cacheSize) {
        super.setCacheSize(cacheSize);
        cache.setCacheSize(cacheSize * 2);
    }

    public void addId(Long id) {
        if (ids == null) ids = new ArrayList<Long>();
        ids.add(id);
        fireAddEvent(ids.size() - 1);
    }

    public void addAllIds(List<Long> ids) {
        addAllIds(ids, Integer.MAX_VALUE);
    }

    /**
     * Adds new ids up to a maximum size. Ids that are already in the list are skipped
     * and no ids are added once maxSize is reached.
     */
    public void addAllIds(List<Long> ids, int maxSize) {
        if (this.ids == null) this.ids = new ArrayList<Long>();
        // All inserts are grouped into one list event, so listeners see a single change instead of
        // one per id.
        updates.beginEvent();
        // Duplicate checks run only when ids already existed before this call, so duplicates
        // inside the given list itself are all added when the list starts out empty.
        boolean checkDuplicates = this.ids.size() > 0;
        for (Long id : ids) {
            if (checkDuplicates && this.ids.contains(id)) {
                continue;
            }
            // Once maxSize is reached the loop keeps going but skips every remaining id, so the
            // result never grows past maxSize. For example, with 3 ids present and maxSize 5, only
            // the first 2 new ids are added.
            if (this.ids.size() + 1 > maxSize) continue;
            this.ids.add(id);
            updates.elementInserted(this.ids.size() - 1, null);
        }
        updates.commitEvent();
    }

    public void removeAllIds(List<Long> ids) {
        if (this.ids == null) return;
        updates.beginEvent();
        for (Long id : ids) {
            // The index is looked up before removal because the delete event needs the position,
            // and later positions shift after each removal.
            int idx = this.ids.indexOf(id);
            if (idx >= 0) {
                this.ids.remove(idx);
                updates.elementDeleted(idx, null);
            }
        }
        updates.commitEvent();
    }

    public void removeId(Long id) {
        if (ids == null) return;
        // indexOf runs before remove so the event gets the old position. An id that is not present
        // gives -1, and the remove event is still fired with it.
        final int idx = ids.indexOf(id);
        ids.remove(id);
        fireRemoveEvent(idx);
    }

    /**
     * Checks if list is static, i.e. no more ids are loaded from the database
     */
    public boolean isFixedList() {
        return fixedList;
    }

    /**
     * Sets this list to a fixed state - e.g. no other items will be fetched from the database
     */
    public void setFixedList(boolean fixedList) {
        this.fixedList = fixedList;
    }

    /**
     * Retrieves the id for the object at position idx
     */
    public long getId(final int idx) {
        // A position outside the id list falls back to the entity lookup. Callers get -1 when no
        // entity is found.
        if (ids != null && idx >= 0 && idx < ids.size()) {
            return ids.get(idx);
        }
        final E e = get(idx);
        if (e != null) return e.getId();
        return -1;
    }

    protected java.util.List<Long> fetchIds() {
        try {
            return new FetchIDTask().call();
        } catch (Exception e) {
            throw new RuntimeException("Unable to fetch ids ! " + e.getMessage(), e);
        }
    }

    /**
     * Starts fetching of ids in background
     */
    protected void fetchIdsInBackground() {
        if (idFetcher == null) {
            // The blocker is engaged before submitting, so consumers wait until the id fetch
            // reports back.
            blocker.block();
            idFetcher = executor.submit(new FetchIDTask());
        } else {
            // A fetch that is still running is left alone, and a new one starts only after the
            // previous one has finished.
            if (!idFetcher.isDone()) return;
            idFetcher.cancel(true);
            blocker.block();
            idFetcher = executor.submit(new FetchIDTask());
        }
    }

    /**
     * Overwritten method that loads the entities for the ids in the given range one by one
     * and puts them into the cache.
     */
    @Override
    protected synchronized java.util.List<E> fetchData(int start, int max, final String entityClassName, final String sortField,
                                                       final SortOrder sortDirection, final java.util.List<Filter> filters) {
        if (ids == null || ids.size() == 0) return Collections.emptyList();
        final JPAWorkspace jpaWorkspace = (JPAWorkspace) getWorkspace();
        final JPAWorkspace.DBFactory dbFactory = jpaWorkspace.getDBFactory();
        final EntityManager manager = dbFactory.createManager();
        // The range is clipped to the id count. For example, start 90 and max 20 with 100 ids
        // loads positions 90 to 99.
        int end = start + max;
        if (end > ids.size()) end = ids.size();
        java.util.List<Long> sublist = ids.subList(start, end);
        final java.util.List<E> results = new ArrayList<E>();
        int idx = start;
        try {
            for (Long id : sublist) {
                // On interrupt the manager is closed and null is returned instead of a partial result,
                // so callers must handle null.
                if (Thread.interrupted()) {
                    try {
                        dbFactory.closeManager(manager);
                    } catch (StorageServiceException ignore) {
                    }
                    return null;
                }
                E entity = loadEntry(manager, id);
                results.add(entity);
                // Each loaded entity is cached by id, so later get calls can skip the database.
                cache.put(id, entity);
            }
        } finally {
            try {
                dbFactory.closeManager(manager);
            } catch (StorageServiceException ignore) {
            }
        }
        return results;
    }

    /**
     * Loads an entity from a given id
     */
    protected E loadEntry(EntityManager manager, long id) {
        final String query = "SELECT e FROM " + getEntityClassName() + " e WHERE e.id=:eid";
        final Query q = manager.createQuery(query);
        q.setParameter("eid", id);
        E entity = (E) q.getSingleResult();
        try {
            // The loaded entity is passed through the workspace refresh. If that fails, the
            // unrefreshed entity is kept.
            entity = (E) workspace.refresh(Arrays.asList(entity)).get(0);
        } catch (StorageServiceException e1) {
        }
        return entity;
    }

    /**
     * Blocking method that loads an entity.
     */
    protected E loadEntity(long id) {
        final JPAWorkspace jpaWorkspace = (JPAWorkspace) getWorkspace();
        final JPAWorkspace.DBFactory dbFactory = jpaWorkspace.getDBFactory();
        final EntityManager manager = dbFactory.createManager();
        E entity;
        try {
            entity = loadEntry(manager, id);
        } finally {
            try {
                dbFactory.closeManager(manager);
            } catch (StorageServiceException e) {
            }
        }
        return entity;
    }

    @Override
    protected int fetchSize(List<Filter> filters) {
        // Counting the rows replaces the id list, which also serves as the id source for later get
        // calls.
        ids = fetchIds();
        return ids != null ? ids.size() : 0;
    }

    @Override
    public boolean contains(Object object) {
        if (object instanceof BaseEntity && ids != null) {
            return ids.contains(((BaseEntity) object).getId());
        } else return super.contains(object);
    }

    @Override
    public int size() {
        // A fixed list counts only the ids it holds and never asks the database for a size.
        if (fixedList) return ids == null ? 0 : ids.size();
        return super.size();
    }

    @Override
    public E get(final int i, boolean block) {
        if (!isJPAWorkspace && fixedList && ids != null && parentList == null) {
            // A fixed list on a workspace without JPA gives the entities of its own ids.
            try {
                return i < 0 || i >= ids.size() ? null : (E) workspace.find(ids.get(i));
            } catch (StorageServiceException e) {
                return null;
            }
        }
        // Lists without a JPA workspace, and those that decorate a parent list, use the plain
        // element behaviour of the superclass.
        if (!isJPAWorkspace || parentList != null) return super.get(i, block);
        if (ids == null) {
            // A non-blocking call without ids starts a background fetch and returns null for now.
            if (!block) {
                fetchIdsInBackground();
                return null;
            }
            ids = fetchIds();
        }
        if (i < 0 || i >= size()) return null;
        if (ids != null) {
            Long id = ids.get(i);
            E e = cache.get(id);
            if (e != null) {
                try {
                    // Cached entities are refreshed through the workspace before being returned.
                    // If the refresh fails, the cached instance is returned.
                    e = (E) workspace.refresh(Arrays.asList(e)).get(0);
                } catch (StorageServiceException e1) {
                }
                return e;
            }
            if (block) {
                return loadEntity(id);
            }
        }
        E e = super.get(i, block);
        if (e != null) cache.put(e.getId(), e);
        else if (ids != null) {
            Long id = ids.get(i);
            // A miss in non-blocking mode queues a single-entity load, and the update event fires
            // when it completes.
            loadInBackground(i, id);
            return null;
        }
        return e;
    }

    protected void loadInBackground(int index, Long id) {
        // At most one load per id is queued. The entry is cleared in LoadIDTask.succeeded, which
        // also runs after a failed load.
        if (cacheLoader.containsKey(id)) return;
        LoadIDTask task = new LoadIDTask(index, id);
        cacheLoader.put(id, task);
        executor.submit(task);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JPAIdEventList clone = null;
        if (isJPAWorkspace && parentList == null) {
            clone = new JPAIdEventList(entityClass, workspace);
        } else if (parentList != null) {
            clone = new JPAIdEventList(entityClass, parentList);
        } else clone = new JPAIdEventList(entityClass, workspace);
        if (elements != null) {
            clone.elements = new ArrayList(elements);
        }
        clone.min = this.min;
        clone.max = this.max;
        clone.fixedList = fixedList;
        if (ids != null) {
            clone.ids = new ArrayList<Long>(ids);
        }
        // The size is copied from size(), so a fixed clone reports its id count immediately.
        clone.size = size();
        clone.setBlocker(blocker);
        clone.setAvailableFilters(availableFilters);
        clone.setCacheSize(this.cacheSize);
        clone.sortField = sortField;
        clone.sortDirection = sortDirection;
        if (filters != null) {
            clone.filters = new ArrayList<Filter>();
            for (Filter filter : filters) {
                clone.filters.add(new Filter(filter));
            }
        }
        return clone;
    }

    @Override
    public void reset() {
        if (isJPAWorkspace && parentList == null && !fixedList) {
            // Only lists that own their database query drop their ids. The next access then
            // fetches them again.
            ids = null;
        }
        super.reset();
    }

    /**
     * Returns the list of ids for this list
     */
    public List<Long> getIds() {
        return ids;
    }

    @Override
    public boolean equals(Object object) {
        // Lists backed by ids compare by identity only.
        if (isJPAWorkspace && ids != null) {
            return this == object;
        }
        return super.equals(object);
    }

    /*
    ID Fetching task in background
     */
    class FetchIDTask extends JPAEventList<E>.BackgroundTask<List<Long>> {
        @Override
        public List<Long> call() throws Exception {
            // A fixed list returns its current ids without querying the database.
            if (fixedList) return ids;
            final JPAWorkspace jpaWorkspace = (JPAWorkspace) getWorkspace();
            final JPAWorkspace.DBFactory dbFactory = jpaWorkspace.getDBFactory();
            final EntityManager manager = dbFactory.createManager();
            final String query = "SELECT e.id FROM " + getEntityClassName() + " e " + createFilter(getFilters()) + " " +
                    createOrderBy(getSortField(), getSortDirection());
            if (Thread.interrupted()) {
                try {
                    dbFactory.closeManager(manager);
                } catch (StorageServiceException e) {
                }
                return null;
            }
            final Query getQuery = manager.createQuery(query);
            applyFilters(getFilters(), getQuery);
            if (Thread.interrupted()) {
                try {
                    dbFactory.closeManager(manager);
                } catch (StorageServiceException e) {
                }
                return null;
            }
            List<Long> resultList = getQuery.getResultList();
            try {
                dbFactory.closeManager(manager);
            } catch (StorageServiceException e) {
            }
            successTrigger(resultList);
            return resultList;
        }

        @Override
        protected void succeeded(List<Long> result) {
            super.succeeded(result);
            // The fetched ids replace the current ones, and a single change event covers all of
            // them.
            ids = result;
            fireChangeEvent(0, ids.size());
        }
    }

    /*
    Single entry load task in background
     */
    class LoadIDTask extends JPAEventList<E>.BackgroundTask<E> {

        private int index;
        private long id;
        private JPAWorkspace.DBFactory dbFactory;
        private EntityManager manager;

        public LoadIDTask(int index, long id) {
            this.index = index;
            this.id = id;
        }

        @Override
        public E call() throws Exception {
            final JPAWorkspace jpaWorkspace = (JPAWorkspace) getWorkspace();
            dbFactory = jpaWorkspace.getDBFactory();
            manager = dbFactory.createManager();
            E entity = null;
            try {
                entity = loadEntry(manager, id);
            } finally {
                try {
                    dbFactory.closeManager(manager);
                } catch (StorageServiceException e) {
                }
                // Also after a failed load, so succeeded clears the loader entry with no entity.
                successTrigger(entity);
            }
            return entity;
        }

        @Override
        protected void succeeded(E result) {
            super.succeeded(result);
            // The task is removed from the loader map even when no entity was returned, so that id
            // can be requested again.
            cacheLoader.remove(id);
            if (result != null) {
                cache.put(id, result);
                fireUpdateEvent(index, null, result);
            }
        }
    }
}
