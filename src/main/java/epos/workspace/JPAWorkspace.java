/*
 * Carries out the abstract workspace's storage steps as JPQL queries and one transactional write
 * over a long-lived entity manager. Reads return entities in id order, and writes persist new
 * entities and remove deleted ones, turning optimistic lock failures into version errors. The
 * nested factory supplies more managers from the same factory.
 */
package epos.workspace;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.OptimisticLockException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

/**
 * The workspace in a database, through JPA (EclipseLink). The workspace works with one entity
 * manager of its own; the DBFactory hands out managers for the paging lists' own queries.
 */
public class JPAWorkspace extends AbstractWorkspace {

    private final EntityManagerFactory factory;
    private final EntityManager manager;
    private final DBFactory dbFactory;

    /**
     * The workspace's own manager is created here; singleManager only decides how the DBFactory
     * hands out further managers.
     */
    JPAWorkspace(EntityManagerFactory factory, boolean singleManager) {
        this.factory = factory;
        this.manager = factory.createEntityManager();
        this.dbFactory = new DBFactory(singleManager);
    }

    public DBFactory getDBFactory() {
        return dbFactory;
    }

    /**
     * Forgets the entities read so far, after the tables were filled anew.
     */
    public synchronized void clear() {
        // Detaches every entity this manager holds, so later finds and queries read the rows again
        // instead of returning cached objects.
        manager.clear();
    }

    void close() {
        factory.close();
    }

    @Override
    protected BaseEntity load(long id) {
        return manager.find(BaseEntity.class, id);
    }

    @Override
    protected <T> List<T> loadAll(Class<T> type) {
        // The JPQL entity name is the class's simple name, so types must be mapped under their
        // default entity names.
        return manager.createQuery("SELECT e FROM " + type.getSimpleName() + " e ORDER BY e.id").getResultList();
    }

    @Override
    protected <T> List<T> loadWhere(Class<T> type, String attribute, Object value) {
        // JPQL "= null" matches no row, so a null value needs its own IS NULL query.
        if (value == null) {
            return manager.createQuery("SELECT e FROM " + type.getSimpleName() + " e WHERE e." + attribute + " IS NULL ORDER BY e.id")
                    .getResultList();
        }
        return manager.createQuery("SELECT e FROM " + type.getSimpleName() + " e WHERE e." + attribute + " = ?1 ORDER BY e.id")
                .setParameter(1, value).getResultList();
    }

    @Override
    protected List<BaseEntity> loadMatching(List<String> terms) {
        // Example: the terms ab and cd give lower(e.name) LIKE ?1 OR lower(e.note) LIKE ?1 OR
        // lower(e.name) LIKE ?2 OR lower(e.note) LIKE ?2, with ?1 = %ab% and ?2 = %cd%; the
        // columns are lowered but the terms are not.
        StringBuilder where = new StringBuilder();
        for (int i = 1; i <= terms.size(); i++) {
            where.append(i > 1 ? " OR " : "").append("lower(e.name) LIKE ?").append(i).append(" OR lower(e.note) LIKE ?").append(i);
        }
        Query q = manager.createQuery("SELECT e FROM BaseEntity e WHERE " + where);
        for (int i = 1; i <= terms.size(); i++) {
            q.setParameter(i, "%" + terms.get(i - 1) + "%");
        }
        return q.getResultList();
    }

    @Override
    protected void write(Collection<? extends BaseEntity> stored, Collection<? extends BaseEntity> deleted)
            throws StorageServiceException {
        EntityTransaction t = manager.getTransaction();
        try {
            t.begin();
            for (BaseEntity e : stored) {
                // Only never-stored entities are persisted; entities that already have an id get
                // no call here and are written at commit only if this manager already manages
                // them.
                if (e.getId() == 0) {
                    manager.persist(e);
                }
            }
            for (BaseEntity e : deleted) {
                manager.remove(e);
            }
            t.commit();
        } catch (RuntimeException e) {
            // Rolled back only while still active, because a commit that failed has already rolled
            // the transaction back.
            if (t.isActive()) {
                t.rollback();
            }
            // A lock failure arrives either directly from persist or remove, or wrapped in the
            // RollbackException that commit throws; both become a VersionException, and every
            // other failure becomes a storage error.
            if (e instanceof OptimisticLockException || (e instanceof RollbackException && e.getCause() instanceof OptimisticLockException)) {
                throw new VersionException(e.getMessage());
            }
            throw new StorageServiceException("Unable to write to the database: " + e.getMessage(), e);
        }
    }

    /**
     * Hands out entity managers: with a single manager always the same one, which closeManager
     * keeps open, otherwise a new one each time.
     */
    public class DBFactory {

        private final boolean single;
        private EntityManager shared;

        DBFactory(boolean single) {
            this.single = single;
        }

        /**
         * A closed shared manager is replaced on the next request, so callers get an open one.
         */
        public synchronized EntityManager createManager() {
            if (!single) {
                return factory.createEntityManager();
            }
            if (shared == null || !shared.isOpen()) {
                shared = factory.createEntityManager();
            }
            return shared;
        }

        public synchronized void closeManager(EntityManager m) throws StorageServiceException {
            try {
                // The shared manager is never closed here; without sharing, shared stays null and
                // each open manager passed in is closed.
                if (m != shared && m.isOpen()) {
                    m.close();
                }
            } catch (RuntimeException e) {
                throw new StorageServiceException("Unable to close the entity manager", e);
            }
        }
    }
}
