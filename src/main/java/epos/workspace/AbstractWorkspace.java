/*
 * Implements the workspace, its folder tree and its search on top of the abstract storage calls
 * load, loadAll, loadWhere and write, plus an overridable loadMatching. Every write of entities
 * goes through store or remove: listeners may veto first, then the batch goes to storage in one
 * write call, the in-memory children lists of parent folders are updated, and storage, link and
 * file events follow on the Swing thread. Most public methods synchronize on the instance, so a
 * store or remove with its bookkeeping runs under one lock. Entity fields are read and written by
 * reflection through a per-class cache of persistent fields.
 */
package epos.workspace;

import epos.workspace.StorageServiceEvent.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.swing.SwingUtilities;

/**
 * The workspace, its file system and its search over a few storage primitives (load, query,
 * write) that each kind of storage implements. Callers get the stored instances: the one instance
 * per id the storage keeps.
 */
public abstract class AbstractWorkspace implements Workspace, FileSystem, SearchService<BaseEntity> {

    /**
     * The root of the tree; never stored, compared by identity.
     */
    public static final Folder ROOT = new Folder("Workspace");

    /**
     * Maps each concrete class to its non-static, non-transient fields plus those of its
     * superclasses, subclass fields first. It is filled lazily by fields().
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * Copy-on-write lists let events iterate the listeners on the Swing thread while other threads
     * add or remove them, without locking.
     */
    private final List<StorageServiceListener> storageListeners = new CopyOnWriteArrayList<StorageServiceListener>();
    private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();
    private final List<FileSystemListener> fileListeners = new CopyOnWriteArrayList<FileSystemListener>();
    /**
     * Nesting depth of beginTransaction calls, guarded by the instance lock; only the steps from 0
     * to 1 and from 1 to 0 fire an event.
     */
    private int transactions;

    // ---- storage primitives

    /**
     * The stored entity with this id, or null.
     */
    protected abstract BaseEntity load(long id);

    /**
     * The stored entities of the type in id order.
     */
    protected abstract <T> List<T> loadAll(Class<T> type);

    /**
     * The stored entities of the type whose attribute equals value (or is unset for null), in id
     * order.
     */
    protected abstract <T> List<T> loadWhere(Class<T> type, String attribute, Object value);

    /**
     * Stores the new (id 0, which get their id here) and changed entities and deletes the others.
     */
    protected abstract void write(Collection<? extends BaseEntity> stored, Collection<? extends BaseEntity> deleted)
            throws StorageServiceException;

    /**
     * Entities whose name or note contains one of the lower case terms.
     */
    protected List<BaseEntity> loadMatching(List<String> terms) {
        // A linear scan over every stored entity; a storage kind can override this with a query of
        // its own.
        List<BaseEntity> result = new ArrayList<BaseEntity>();
        for (BaseEntity e : loadAll(BaseEntity.class)) {
            // With the space-free terms that search passes, no term can match across the space
            // joining name and note.
            String text = (e.getName() + " " + e.getNote()).toLowerCase();
            for (String term : terms) {
                if (text.contains(term)) {
                    result.add(e);
                    break;
                }
            }
        }
        return result;
    }

    // ---- listeners and transactions

    public void addStorageServiceListener(StorageServiceListener listener) {
        storageListeners.add(listener);
    }

    public void removeStorageServiceListener(StorageServiceListener listener) {
        storageListeners.remove(listener);
    }

    public void addLinkListener(LinkListener listener) {
        linkListeners.add(listener);
    }

    public void addFilesystemListener(FileSystemListener listener) {
        fileListeners.add(listener);
    }

    public synchronized boolean isTransactionActive() {
        return transactions > 0;
    }

    public void beginTransaction() {
        boolean begins;
        synchronized (this) {
            // Only the call that lifts the depth from 0 fires; nested begins just count.
            begins = transactions++ == 0;
        }
        // The event fires after leaving the lock, because fireTransactionEvent may wait for the
        // Swing thread, and listeners there call isTransactionActive, which needs this lock.
        if (begins) {
            fireTransactionEvent();
        }
    }

    public void endTransaction() {
        boolean ends;
        synchronized (this) {
            // An end without a matching begin leaves the depth at 0 and fires nothing.
            ends = transactions > 0 && --transactions == 0;
        }
        if (ends) {
            fireTransactionEvent();
        }
    }

    /**
     * Delivered on the Swing thread while the transaction state still holds, since listeners read
     * it.
     */
    private void fireTransactionEvent() {
        Runnable r = new Runnable() {
            public void run() {
                for (StorageServiceListener l : storageListeners) {
                    l.globalTransactionEvent(AbstractWorkspace.this);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                // This waits until the listeners have run, so the state they read is still the one
                // that triggered the event. An interruption or a listener exception becomes an
                // IllegalStateException.
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Every listener is asked in turn; the first non-null reason aborts with that reason as the
     * message, and later listeners are not asked. Removals use canRemove; all other types use
     * canSave.
     */
    private void veto(Type type, Collection<?> entities) throws StorageServiceException {
        StorageServiceEvent event = new StorageServiceEvent(this, type, entities);
        for (StorageServiceListener l : storageListeners) {
            String reason = type == Type.Remove ? l.canRemove(event) : l.canSave(event);
            if (reason != null) {
                throw new StorageServiceException(reason);
            }
        }
    }

    private void fireStorageEvent(final Type type, Collection<?> entities) {
        final StorageServiceEvent event = new StorageServiceEvent(this, type, entities);
        // When called off the Swing thread, delivery happens after this method returns, so
        // listeners may already see later changes.
        onEdt(new Runnable() {
            public void run() {
                for (StorageServiceListener l : storageListeners) {
                    if (type == Type.Remove) {
                        l.entitiesRemoved(event);
                    } else {
                        l.entitiesSaved(event);
                    }
                }
            }
        });
    }

    private void fireLinkEvent(final List<Link> links, final boolean created) {
        onEdt(new Runnable() {
            public void run() {
                for (LinkListener l : linkListeners) {
                    if (created) {
                        l.linksCreated(links);
                    } else {
                        l.linksRemoved(links);
                    }
                }
            }
        });
    }

    // ---- workspace

    public synchronized <T> List<T> getAll(Class<T> type) {
        return loadAll(type);
    }

    public synchronized BaseEntity find(long id) {
        return load(id);
    }

    public synchronized <T extends BaseEntity> List<T> refresh(List<T> entities) {
        List<T> result = new ArrayList<T>();
        for (T e : entities) {
            // Nulls and unsaved entities (id 0) pass through; the others are replaced by their
            // stored instance, or by null when that id is no longer stored. The result keeps the
            // input's size and order.
            result.add(e == null || e.getId() == 0 ? e : (T) load(e.getId()));
        }
        return result;
    }

    public synchronized <T extends BaseEntity> List<T> persist(List<T> entities) throws StorageServiceException {
        return store(entities, Type.Create);
    }

    public synchronized <T extends BaseEntity> List<T> save(List<T> entities) throws StorageServiceException {
        return store(entities, Type.Update);
    }

    public synchronized Object merge(BaseEntity entity) throws StorageServiceException {
        // Id 0 marks a new entity, which is created; otherwise the state is copied onto the stored
        // instance, and that instance is returned.
        return store(Arrays.asList(entity), entity.getId() == 0 ? Type.Create : Type.Update).get(0);
    }

    /**
     * Stores new entities as they are and the state of the others onto their stored instances,
     * which it returns.
     */
    private <T extends BaseEntity> List<T> store(List<T> entities, Type type) throws StorageServiceException {
        // Listeners see the entities as the caller passed them, before stale copies are swapped
        // for stored instances; a veto leaves storage untouched.
        veto(type, entities);
        List<T> stored = new ArrayList<T>();
        long now = System.currentTimeMillis();
        for (T e : entities) {
            if (e.getId() != 0) {
                // From here on e is the stored instance carrying the caller's state; a version
                // mismatch throws before anything is written.
                e = (T) current(e);
                e.setLastModificationRaw(now);
            }
            resolveReferences(e);
            stored.add(e);
        }
        // The whole batch is written in a single call, and new entities receive their ids here.
        write(stored, Collections.<BaseEntity>emptyList());
        for (T e : stored) {
            // Attaching must follow the write, because attach orders children by id and new files
            // only have an id now.
            if (e instanceof WorkspaceFile) {
                attach((WorkspaceFile) e);
            }
        }
        fireStorageEvent(type, stored);
        // The returned list holds the stored instances in input order, which may not be the
        // objects the caller passed.
        return stored;
    }

    /**
     * The stored instance of e, given e's state when e is another instance of the same version.
     */
    private BaseEntity current(BaseEntity e) throws StorageServiceException {
        BaseEntity current = load(e.getId());
        if (current == null) {
            throw new StorageServiceException(e + " (" + e.getId() + ") is not stored");
        }
        if (current != e) {
            // This is a stale copy: for example, a stored version of 4 against a copy of version 3
            // means someone saved in between.
            if (current.getVersion() != e.getVersion()) {
                throw new VersionException(e + " was changed since it was read");
            }
            for (Field f : fields(current.getClass())) {
                // Id, version, one-to-many collections and any field WorkspaceFile declares keep
                // their stored values. Every other field is overwritten with the caller's value,
                // null included.
                if (!f.isAnnotationPresent(Id.class) && !f.isAnnotationPresent(javax.persistence.Version.class)
                        && !f.isAnnotationPresent(OneToMany.class) && f.getDeclaringClass() != WorkspaceFile.class) {
                    set(f, current, get(f, e));
                }
            }
        }
        return current;
    }

    /**
     * Points the entity's references to stored entities at their stored instances.
     */
    private void resolveReferences(BaseEntity e) {
        for (Field f : fields(e.getClass())) {
            if (BaseEntity.class.isAssignableFrom(f.getType())) {
                BaseEntity value = (BaseEntity) get(f, e);
                // References to unsaved entities (id 0), and to ids no longer stored, keep the
                // caller's object.
                if (value != null && value.getId() != 0) {
                    BaseEntity stored = load(value.getId());
                    if (stored != null) {
                        set(f, e, stored);
                    }
                }
            }
        }
    }

    public synchronized void remove(List<? extends BaseEntity> entities) throws StorageServiceException {
        // The insertion-ordered set skips a second sighting of an entity, which also stops cycles
        // through links, and it keeps discovery order for the events.
        Set<BaseEntity> removed = new LinkedHashSet<BaseEntity>();
        List<Link> links = new ArrayList<Link>();
        Deque<BaseEntity> todo = new ArrayDeque<BaseEntity>();
        for (BaseEntity e : entities) {
            BaseEntity stored = e.getId() == 0 ? null : load(e.getId());
            if (stored != null) {
                todo.add(stored);
            }
        }
        while (!todo.isEmpty()) {
            BaseEntity e = todo.poll();
            if (!removed.add(e)) {
                continue;
            }
            if (e instanceof Link) {
                links.add((Link) e);
                continue;
            }
            if (e instanceof Folder) {
                todo.addAll(((Folder) e).list());
            }
            // Entity references whose reference is e are removed with it.
            todo.addAll(loadWhere(EntityReference.class, "reference", e));
            for (Link l : loadWhere(Link.class, "source", e)) {
                todo.add(l);
                // A hard link takes its target along: removing file B with a hard link to C
                // removes B, the link and C.
                if (l.isHardLink() && l.getTarget() != null) {
                    todo.add(l.getTarget());
                }
            }
            todo.addAll(loadWhere(Link.class, "target", e));
        }
        // When none of the input was stored, there is no veto, no write and no event.
        if (removed.isEmpty()) {
            return;
        }
        // Listeners can veto the whole cascade, not just the requested entities, and this happens
        // before anything is written.
        veto(Type.Remove, removed);
        List<WorkspaceFile> files = new ArrayList<WorkspaceFile>();
        List<WorkspaceFile> highest = new ArrayList<WorkspaceFile>();
        for (BaseEntity e : removed) {
            if (e instanceof WorkspaceFile) {
                files.add((WorkspaceFile) e);
                // Only files whose parent survives are reported; removing folder A with file B
                // reports A alone.
                if (!removed.contains(((WorkspaceFile) e).getParent())) {
                    highest.add((WorkspaceFile) e);
                }
            }
        }
        // The event is built before the write and before detaching, because its indices are
        // positions in children lists that are about to change.
        FileSystemEvent event = event(highest);
        write(Collections.<BaseEntity>emptyList(), removed);
        for (WorkspaceFile f : files) {
            detach(f);
        }
        fireStorageEvent(Type.Remove, removed);
        if (links.size() > 0) {
            fireLinkEvent(links, false);
        }
        fireFileEvent(FileEventKind.REMOVED, event);
    }

    public synchronized List<Link> createLinks(List<Link> links) throws StorageServiceException {
        List<Link> stored = store(links, Type.Create);
        fireLinkEvent(stored, true);
        return stored;
    }

    public Link createLink(BaseEntity source, BaseEntity target, String name, boolean hardLink) throws StorageServiceException {
        Link link = new Link(source, target, hardLink);
        link.setName(name);
        return createLinks(Arrays.asList(link)).get(0);
    }

    public synchronized List<Link> getIncomingLinks(BaseEntity entity) {
        return loadWhere(Link.class, "target", entity);
    }

    public synchronized List<Link> getOutgoingLinks(BaseEntity entity) {
        return loadWhere(Link.class, "source", entity);
    }

    // ---- file system

    public synchronized List<WorkspaceFile> getRootElements() {
        return loadWhere(WorkspaceFile.class, "parent", null);
    }

    public synchronized Folder[] getPathTo(Folder f) {
        LinkedList<Folder> path = new LinkedList<Folder>();
        // Walks up from the stored instance of f, so null, unsaved or unstored folders yield just
        // ROOT.
        for (Folder p = f == null || f.getId() == 0 ? null : (Folder) load(f.getId()); p != null; p = p.getParent()) {
            path.addFirst(p);
        }
        // ROOT always leads the path: folder C inside B inside A gives ROOT, A, B, C.
        path.addFirst(ROOT);
        return path.toArray(new Folder[path.size()]);
    }

    public synchronized <T extends WorkspaceFile> List<T> createFiles(List<T> files, Folder parent) throws FileSystemException, VersionException {
        try {
            // Null and ROOT both mean top level, which is stored as a null parent; any other
            // parent must be a stored folder.
            Folder p = storedFolder(parent);
            for (T f : files) {
                f.setParent(p);
            }
            List<T> stored = store(files, Type.Create);
            // The event is built after store attached the files, so its indices are the files'
            // positions among their new siblings.
            fireFileEvent(FileEventKind.ADDED, event(stored));
            return stored;
        } catch (VersionException e) {
            // A VersionException passes through unchanged, while other storage failures become a
            // FileSystemException.
            throw e;
        } catch (StorageServiceException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    public <T extends WorkspaceFile> List<T> refreshFiles(List<T> files) {
        return refresh(files);
    }

    public synchronized void saveFiles(List<WorkspaceFile> files) throws FileSystemException, VersionException {
        try {
            fireFileEvent(FileEventKind.CHANGED, event(store(files, Type.Update)));
        } catch (VersionException e) {
            throw e;
        } catch (StorageServiceException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    public synchronized void removeFiles(List<WorkspaceFile> files) throws FileSystemException, VersionException {
        try {
            remove(files);
        } catch (VersionException e) {
            throw e;
        } catch (StorageServiceException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    /**
     * Copies the files with everything below them into the target, as new files.
     */
    public synchronized List<WorkspaceFile> copyFiles(List<? extends WorkspaceFile> files, Folder target) throws FileSystemException, VersionException {
        List<WorkspaceFile> copies = new ArrayList<WorkspaceFile>();
        // Reducing first keeps selected content of a selected folder from being copied twice,
        // since the folder's copy already brings it along.
        for (WorkspaceFile f : reduceToHighestElements(new ArrayList<WorkspaceFile>(files))) {
            WorkspaceFile source = (WorkspaceFile) load(f.getId());
            if (source == null) {
                continue;
            }
            // The content is taken first, so a folder copied into itself does not copy its copy.
            List<WorkspaceFile> content = source instanceof Folder ? new ArrayList<WorkspaceFile>(((Folder) source).list()) : null;
            WorkspaceFile copy = createFiles(Arrays.asList(source.copy()), target).get(0);
            if (content != null) {
                // Recursion copies the children below the new copy; only the top-level copies are
                // returned, and each creation fires its own ADDED event.
                copyFiles(content, (Folder) copy);
            }
            copies.add(copy);
        }
        return copies;
    }

    public synchronized void moveFiles(List<? extends WorkspaceFile> files, Folder target) throws FileSystemException, VersionException {
        try {
            // A target that is not a stored folder aborts the move before any file changes.
            Folder t = storedFolder(target);
            List<WorkspaceFile> moved = new ArrayList<WorkspaceFile>();
            for (WorkspaceFile f : files) {
                WorkspaceFile stored = (WorkspaceFile) load(f.getId());
                if (stored == null) {
                    continue;
                }
                // Every file is checked before any is changed, so a single impossible move, such
                // as a folder into its own subfolder, aborts the whole call.
                if (!canMoveFile(stored, t)) {
                    throw new FileSystemException("Unable to move " + stored + " into " + t);
                }
                moved.add(stored);
            }
            // The veto runs here, before detaching, because the veto inside store below would only
            // come after the tree had already changed.
            veto(Type.Update, moved);
            FileSystemEvent removed = event(moved);
            for (WorkspaceFile f : moved) {
                detach(f);
                // The parent is set on the stored instance itself. The store below finds that same
                // instance, keeps the new parent and attaches the file there in id order.
                f.setParent(t);
            }
            moved = store(moved, Type.Update);
            // Listeners first see the files leave their old places, then arrive at the new ones.
            fireFileEvent(FileEventKind.TEMPORARY_REMOVED, removed);
            fireFileEvent(FileEventKind.ADDED, event(moved));
        } catch (VersionException e) {
            throw e;
        } catch (StorageServiceException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    /**
     * False when the target is the file itself or lies below it.
     */
    public static boolean canMoveFile(WorkspaceFile file, Folder target) {
        // A null target (top level), or reaching ROOT, ends the walk with true; files are compared
        // with equals, not identity.
        for (Folder p = target; p != null && p != ROOT; p = p.getParent()) {
            if (p.equals(file)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The files that have none of their ancestors in the list.
     */
    public static List<WorkspaceFile> reduceToHighestElements(List<WorkspaceFile> files) {
        List<WorkspaceFile> result = new ArrayList<WorkspaceFile>();
        for (WorkspaceFile f : files) {
            boolean nested = false;
            // Every ancestor is checked, not just the parent: A, A/B/C and D reduce to A and D.
            for (Folder p = f.getParent(); p != null && !nested; p = p.getParent()) {
                nested = files.contains(p);
            }
            if (!nested) {
                result.add(f);
            }
        }
        return result;
    }

    private Folder storedFolder(Folder folder) throws StorageServiceException {
        // ROOT is never stored, so like null it maps to a null parent.
        if (folder == null || folder == ROOT) {
            return null;
        }
        BaseEntity stored = load(folder.getId());
        // This fails both when nothing is stored under the id and when the id belongs to something
        // other than a folder.
        if (!(stored instanceof Folder)) {
            throw new StorageServiceException("The folder " + folder + " does not exist");
        }
        return (Folder) stored;
    }

    /**
     * Adds the file to its parent's children at its place in id order.
     */
    protected void attach(WorkspaceFile file) {
        if (file.getParent() != null) {
            List<WorkspaceFile> children = file.getParent().list();
            if (!children.contains(file)) {
                int i = 0;
                // Assumes the children are in id order: children 3, 7 and 12 with file 9 stop at
                // index 2, giving 3, 7, 9, 12.
                while (i < children.size() && children.get(i).getId() < file.getId()) {
                    i++;
                }
                children.add(i, file);
            }
        }
    }

    private void detach(WorkspaceFile file) {
        if (file.getParent() != null) {
            file.getParent().list().remove(file);
        }
    }

    private enum FileEventKind {
        ADDED, CHANGED, REMOVED, TEMPORARY_REMOVED
    }

    /**
     * The event for the files at their current places.
     */
    private FileSystemEvent event(List<? extends WorkspaceFile> files) {
        List<WorkspaceFile> root = null;
        Folder[] parents = new Folder[files.size()];
        int[] indices = new int[files.size()];
        for (int i = 0; i < parents.length; i++) {
            WorkspaceFile f = files.get(i);
            parents[i] = f.getParent();
            if (parents[i] == null) {
                if (root == null) {
                    root = getRootElements();
                }
                indices[i] = root.indexOf(f);
            } else {
                indices[i] = parents[i].list().indexOf(f);
            }
        }
        return new FileSystemEvent(parents, indices, files.toArray(new WorkspaceFile[parents.length]));
    }

    private void fireFileEvent(final FileEventKind kind, final FileSystemEvent event) {
        // Empty events are dropped, so callers may pass empty lists.
        if (event.getChildren().length == 0) {
            return;
        }
        onEdt(new Runnable() {
            public void run() {
                for (FileSystemListener l : fileListeners) {
                    switch (kind) {
                        case ADDED: l.fileAdded(event); break;
                        case CHANGED: l.fileChanged(event); break;
                        case REMOVED: l.fileRemoved(event); break;
                        default: l.fileTemporaryRemoved(event);
                    }
                }
            }
        });
    }

    /**
     * Listeners touch Swing models, so every event is delivered on the Swing thread.
     */
    private static void onEdt(Runnable r) {
        // On the Swing thread, listeners run at once, still inside the caller's lock; from other
        // threads they run later, after the caller has returned.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    // ---- search

    /**
     * Ranks the stored data entities (neither workspace files nor links) by the query's words in
     * their name and note. A word in the name counts from 0.5 (a small part of it) to 1 (all of
     * it), a word in the note 0.25; the score is the mean over the words.
     */
    public synchronized List<SearchResult<BaseEntity>> search(String query) {
        List<String> terms = new ArrayList<String>();
        for (String t : query.toLowerCase().split("\\s+")) {
            if (t.length() > 0) {
                terms.add(t);
            }
        }
        List<SearchResult<BaseEntity>> results = new ArrayList<SearchResult<BaseEntity>>();
        if (terms.isEmpty()) {
            return results;
        }
        for (BaseEntity e : loadMatching(terms)) {
            if (e instanceof WorkspaceFile || e instanceof Link) {
                continue;
            }
            String name = e.getName() == null ? "" : e.getName().toLowerCase();
            String note = e.getNote() == null ? "" : e.getNote().toLowerCase();
            float score = 0;
            for (String term : terms) {
                // A term counts once per entity, and a name hit wins over a note hit. An empty
                // name never gets here, since it cannot contain a non-empty term.
                if (name.contains(term)) {
                    // Example: the term "abc" in the name "abcdef" scores 0.5 + 0.5 * 3 / 6 =
                    // 0.75.
                    score += 0.5f + 0.5f * term.length() / name.length();
                } else if (note.contains(term)) {
                    score += 0.25f;
                }
            }
            if (score > 0) {
                // This is the mean over all terms, with missed terms counting 0: a name hit of
                // 0.75 and a note hit of 0.25 over two terms give 0.5.
                results.add(new SearchResult<BaseEntity>(e, score / terms.size()));
            }
        }
        Collections.sort(results, new Comparator<SearchResult<BaseEntity>>() {
            public int compare(SearchResult<BaseEntity> a, SearchResult<BaseEntity> b) {
                // Sorts by descending score; Collections.sort is stable, so ties keep the order
                // loadMatching returned.
                return Float.compare(b.getScore(), a.getScore());
            }
        });
        return results;
    }

    // ---- field access

    /**
     * The persistent fields of the class and its superclasses.
     */
    static List<Field> fields(Class<?> c) {
        // Concurrent callers may both build the list, but they build equal lists, so whichever put
        // wins gives the same fields.
        List<Field> fields = FIELDS.get(c);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Static and transient fields hold no persistent state, so copying and
                    // reference resolution skip them.
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            FIELDS.put(c, fields);
        }
        return fields;
    }

    /**
     * The value of the named field of the entity, null when it has none.
     */
    static Object value(Object entity, String attribute) {
        for (Field f : fields(entity.getClass())) {
            // Subclass fields come first, so a field that shadows a same-named superclass field
            // wins. Null means either no such field or a null value.
            if (f.getName().equals(attribute)) {
                return get(f, entity);
            }
        }
        return null;
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
