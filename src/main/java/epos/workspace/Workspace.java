package epos.workspace;

import java.util.List;

public interface Workspace extends StorageService {

    <T> List<T> getAll(Class<T> type);

    /**
     * Looks up a single entity by its id.
     */
    BaseEntity find(long id) throws StorageServiceException;

    /**
     * The stored state of each entity, null for one that no longer exists.
     */
    <T extends BaseEntity> List<T> refresh(List<T> entities) throws StorageServiceException;

    <T extends BaseEntity> List<T> persist(List<T> entities) throws StorageServiceException;

    <T extends BaseEntity> List<T> save(List<T> entities) throws StorageServiceException;

    Object merge(BaseEntity entity) throws StorageServiceException;

    /**
     * Removes the entities with their links, the targets of their hard links and the workspace
     * entries that refer to them.
     */
    void remove(List<? extends BaseEntity> entities) throws StorageServiceException;

    List<Link> createLinks(List<Link> links) throws StorageServiceException;

    /**
     * With hardLink set, removing the source also removes the target, as remove describes.
     */
    Link createLink(BaseEntity source, BaseEntity target, String name, boolean hardLink) throws StorageServiceException;

    /**
     * Incoming links are the ones whose target is this entity.
     */
    List<Link> getIncomingLinks(BaseEntity entity);

    List<Link> getOutgoingLinks(BaseEntity entity);

    void addLinkListener(LinkListener listener);

    /**
     * Pairs with endTransaction. isTransactionActive is true between the two calls.
     */
    void beginTransaction();

    void endTransaction();
}
