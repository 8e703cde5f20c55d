/*
 * Shows the entities of one class as a Glazed Lists event list, in one of three modes: rows paged
 * from a JPA database, all rows loaded from a plain workspace, or a sorted and filtered view of a
 * parent list. In database mode, size() and get() build JPQL from the sort field and the Filter
 * list and cache a window of cacheSize rows starting at min. With a Blocker set, the count and the
 * pages are fetched on a two-thread executor, and the results are handed to the Swing event
 * thread. In the other two modes, reset builds Glazed Lists comparators and matchers from the same
 * sort field and filters. A storage listener reloads or patches the rows on saves and removals,
 * and can hold changes back while locked.
 */
package epos.util;

import ca.odell.glazedlists.AbstractEventList;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.impl.filter.SearchTerm;
import ca.odell.glazedlists.impl.filter.TextMatcher;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.Matchers;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import ca.odell.glazedlists.util.concurrent.LockFactory;

import epos.workspace.JPAWorkspace;
import epos.workspace.StorageService;
import epos.workspace.StorageServiceEvent;
import epos.workspace.StorageServiceException;
import epos.workspace.StorageServiceListener;
import epos.workspace.Workspace;

import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.SwingUtilities;

public class JPAEventList<E>
        extends AbstractEventList<E>
        implements Cloneable
{
    /**
     * size of -1 means the row count is not yet known. min (inclusive) and max (exclusive) bound
     * the rows held in elements, and both are -1 when nothing is cached.
     */
    protected int size = -1;
    protected int min = -1;
    protected int max = -1;

    private String entityClassName;
    protected Class entityClass;
    protected Workspace workspace;
    /**
     * Rows per database page. In the parent and plain-workspace modes, reset overwrites it with
     * the full row count.
     */
    protected int cacheSize = 1000;

    /**
     * In database mode this holds list rows min..max-1, so row i is elements.get(i - min). In
     * plain-workspace mode it is a SortedList or FilterList holding every row.
     */
    protected List<E> elements;

    /**
     * Bean property used both in ORDER BY and for beanPropertyComparator. It may also take a
     * function form such as "lower(name)", which createOrderBy rewrites.
     */
    protected String sortField = "id";
    protected SortOrder sortDirection = SortOrder.Ascending;
    private WorkspaceListener workspaceListener;

    /**
     * Conditions kept in order of addition. Each one's counter is its positional query parameter,
     * and the first one has no joining operator.
     */
    protected List<Filter> filters;

    /**
     * Names of the properties with String getters. They decide whether a filter compares
     * lower(e.field) and binds its term as text.
     */
    private List<String> allStringFields;
    /**
     * true only while the workspace is a JPAWorkspace and no parent list is set. It selects the
     * paged database path in size, get and reset.
     */
    protected boolean isJPAWorkspace = true;

    protected EventList<E> parentList;
    // sorted parent list to make use of sorting !
    private SortedList<E> sortedParentList;
    /**
     * Wraps sortedParentList. While it is set, size() and get() read from it directly and the
     * database cache is bypassed.
     */
    private FilterList<E> filterParentList;

    /**
     * When set, filterAll searches only these fields, and only those that are also in
     * allStringFields.
     */
    protected String[] availableFilters;

    // set while reset changes the sorted and filtered views; reset announces that change itself
    private boolean resetting;

    /**
     * Registered only on filterParentList. Each forwarded event also refreshes size, so size() and
     * get() agree with the indexes in the event.
     */
    private ListEventListener<E> parentListListener = new ListEventListener<E>() {
        public void listChanged(ListEvent<E> listChanges) {
            // Changes of the sorted and filtered view of the parent are passed to this list's
            // listeners, so their indexes match get.
            if (!resetting)
            {
                size = filterParentList.size();
                updates.forwardEvent(listChanges);
            }
        }
    };

    /**
     * With no workspace, no storage listener is registered and no executor is made. setParentList
     * then switches to parent mode and loads the view.
     */
    public JPAEventList(Class entityClass, EventList<E> parentList)
    {
        this(entityClass, (Workspace) null);
        setParentList(parentList);
    }

    /**
     * Registers the storage listener and scans the String getters once. The list is paged from the
     * database only when the workspace is a JPAWorkspace.
     */
    public JPAEventList(Class entityClass, Workspace workspace)
    {
        // readWriteLock is inherited from AbstractEventList and is set before anything else
        // touches the list.
        readWriteLock = LockFactory.DEFAULT.createReadWriteLock();

        this.entityClass = entityClass;
        this.entityClassName = entityClass.getSimpleName();
        this.workspace = workspace;
        workspaceListener = new WorkspaceListener();
        if (workspace != null)
        {
            this.workspace.addStorageServiceListener(workspaceListener);
        }
        allStringFields = new ArrayList<String>();
        findStringFields(entityClass, allStringFields);

        if (workspace != null && workspace instanceof JPAWorkspace)
        {
            // The executor is created only here, so the background fetch paths exist only for a
            // JPAWorkspace.
            initializeExecutors();
        }
        else
        {
            isJPAWorkspace = false;
        }
    }

    /**
     * Two threads, so a row count and a page fetch can run at the same time, each tracked by its
     * own future.
     */
    protected void initializeExecutors()
    {
        executor = Executors.newFixedThreadPool(2);
    }

    /**
     * When serialized, this list is replaced by a plain ArrayList of its rows, read through
     * iterator() and so through get(). An interrupt during the copy returns null instead.
     */
    protected Object writeReplace()
            throws ObjectStreamException
    {
        // create a regular list of ourself
        List list = new ArrayList();

        for (Iterator iterator = iterator(); iterator.hasNext();)
        {
            E element = (E) iterator.next();
            if (Thread.interrupted())
            {
                return null;
            }
            list.add(element);
        }
        return list;
    }

    /**
     * Builds a fresh list on the same workspace or parent, then copies the cache window, sort
     * settings and filters over whatever that constructor computed. Filters are copied one by one,
     * so adding a filter to the clone leaves this list's filters as they were.
     */
    public Object clone()
            throws CloneNotSupportedException
    {
        JPAEventList clone = null;
        if (parentList == null)
        {
            clone = new JPAEventList(entityClass, workspace);
        }
        else
        {
            clone = new JPAEventList(entityClass, parentList);
        }
        // A new ArrayList, so the clone's cache can be changed or replaced without affecting this
        // list.
        clone.elements = elements == null ? null : new ArrayList<E>(elements);
        clone.min = min;
        clone.max = max;
        clone.size = size;
        // setBlocker also sets block, so the clone's mode follows the blocker rather than this
        // list's block flag.
        clone.setBlocker(blocker);
        clone.setAvailableFilters(availableFilters);
        clone.setCacheSize(cacheSize);
        clone.sortField = sortField;
        clone.sortDirection = sortDirection;
        if (this.filters != null)
        {
            clone.filters = new ArrayList<Filter>();
            for (Filter filter : this.filters)
            {
                clone.filters.add(new Filter(filter));
            }
        }
        return clone;
    }

    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }

    /**
     * With no blocker, loading is synchronous (block is true). With one, counts and pages load in
     * the background, and blocker.block()/unblock() bracket each fetch.
     */
    public void setBlocker(Blocker blocker)
    {
        this.blocker = blocker;
        this.block = blocker == null;
    }

    public boolean isBlock()
    {
        return block;
    }

    public void setBlock(boolean b)
    {
        block = b;
    }


    /**
     * In database mode, an unknown size either runs a COUNT query now (blocking) or starts a
     * background count and returns 0. FetchSizeTask later stores the real count and announces the
     * rows.
     */
    public int size()
    {
        if (size < 0)
        {
            if (!isJPAWorkspace)
            {
                // Outside database mode, reset loads every row and sets size as a side effect.
                reset();
            }
            else
            {
                if (!block)
                {
                    fetchSizeBackground();
                    return 0;
                }
                else
                {
                    size = fetchSize(copyFilterList());
                }
            }
        }
        // In parent mode the filtered view is the single source of the count.
        if (filterParentList != null)
        {
            return filterParentList.size();
        }
        return size < 0 ? 0 : size;
    }

    /**
     * In database mode this drops the cache and the count, and size() recounts at once or in the
     * background. For example, an old size of 50 and a blocking recount of 30 fire 50 deletions
     * and then 30 insertions. A non-blocking recount returns 0, so only the deletions fire here
     * and the inserts come from FetchSizeTask.
     */
    public void reset()
    {
        int oldSize = size;
        if (isJPAWorkspace && this.parentList == null)
        {
            min = -1;
            max = -1;
            size = -1;

            fireChangeEvent(oldSize, size());
        }
        else
        {
            try
            {
                try
                {
                    if (parentList != null)
                    {
                        // The comparator is rebuilt from the current sortField and reversed for
                        // Descending, so sort() takes effect on the parent view.
                        Comparator<E> comparator = GlazedLists.beanPropertyComparator(entityClass, sortField);
                        if (sortDirection == SortOrder.Descending)
                        {
                            comparator = GlazedLists.reverseComparator(comparator);
                        }
                        resetting = true;
                        sortedParentList.setComparator(comparator);
                        if (filters != null && filters.size() > 0)
                        {
                            // Matchers are folded left to right with no precedence. Filters f1, OR
                            // f2, AND f3 become (f1 OR f2) AND f3.
                            Matcher<E> matcher = null;
                            for (Filter filter : filters)
                            {
                                if (matcher == null)
                                {
                                    matcher = createMatcher(filter);
                                }
                                else
                                {
                                    if (filter.concatintion == Operator.AND)
                                    {
                                        matcher = Matchers.and(matcher, createMatcher(filter));
                                    }
                                    else
                                    {
                                        matcher = Matchers.or(matcher, createMatcher(filter));
                                    }
                                }
                            }
                            filterParentList.setMatcher(matcher);
                        }
                        else
                        {
                            // With no filters, trueMatcher keeps every parent row.
                            filterParentList.setMatcher(Matchers.<E>trueMatcher());
                        }
                        resetting = false;
                        size = filterParentList.size();
                        min = 0;
                        max = filterParentList.size();
                        // cacheSize equals the row count so the whole view counts as cached.
                        cacheSize = filterParentList.size();
                        fireChangeEvent(oldSize, size);
                        return;
                    }
                    // no JPA workspace: load all entities and sort/filter them in memory
                    List<E> fetched = workspace.getAll(entityClass);

                    EventList<E> basic = new BasicEventList<E>();
                    basic.addAll(fetched);

                    Comparator<E> comparator = GlazedLists.beanPropertyComparator(entityClass, sortField);
                    if (sortDirection == SortOrder.Descending)
                    {
                        comparator = GlazedLists.reverseComparator(comparator);
                    }
                    // The SortedList wraps a BasicEventList copy, so later changes to the fetched
                    // list do not reach it.
                    SortedList<E> sorted = new SortedList<E>(basic, comparator);

                    elements = sorted;
                    if (filters != null && filters.size() > 0)
                    {
                        Matcher<E> matcher = null;
                        for (Filter filter : filters)
                        {
                            if (matcher == null)
                            {
                                matcher = createMatcher(filter);
                            }
                            else
                            {
                                if (filter.concatintion == Operator.AND)
                                {
                                    matcher = Matchers.and(matcher, createMatcher(filter));
                                }
                                else
                                {
                                    matcher = Matchers.or(matcher, createMatcher(filter));
                                }
                            }
                        }
                        FilterList<E> filtered = new FilterList<E>(sorted, matcher);

                        elements = filtered;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            catch (Throwable t)
            {
                throw t;
            }

            // Every row is held, so the cache window spans 0..size.
            size = elements.size();
            min = 0;
            max = elements.size();
            cacheSize = elements.size();
            // A reload tells listeners that every old row was removed and every new row inserted.
            // Without a known size (first load, or delete's recount) callers read the rows through
            // size() and get(), so nothing is announced.
            if (oldSize >= 0)
            {
                fireChangeEvent(oldSize, size);
            }
        }
    }

    public E get(int i)
    {
        return get(i, block);
    }

    /**
     * Example with cacheSize 1000 and size 5000: a miss at i=2400 gives size-i=2600, which is at
     * least half (500), so start=1900. Rows 1900..2899 are fetched and fetched.get(500) is
     * returned. Near the end, i=4800 gives size-i=200 below 500, so start=4800-(1000-200)=4000 and
     * the page covers rows 4000..4999.
     */
    public E get(int i, boolean block)
    {
        if (!isJPAWorkspace && size < 0)
        {
            reset();
        }
        if (filterParentList != null)
        {
            // An index past the end of the parent view returns null rather than throwing.
            if (filterParentList.size() > i)
            {
                return filterParentList.get(i);
            }
            return null;
        }

        E e = null;
        if (i >= size())
        {
            return null;
        }
        if (i >= min && i < max)
        {
            if (!block)
            {
                // A prefetch starts when i is within a quarter of the window from either edge.
                // With cacheSize 1000 and a window 0..1000, that is i<250 or i>750. The start is
                // worked out as for a miss, and a negative start skips the prefetch.
                int cachePrefetchSize = cacheSize / 4;

                // Only one data fetch runs at a time. A new one starts only after the previous
                // future has finished.
                if ((dataFetcher == null || dataFetcher.isDone()) && ((i < min + cachePrefetchSize || i > max - cachePrefetchSize)))
                {
                    int half = (cacheSize / 2);
                    int start = 0;
                    if (size() - i < half)
                    {
                        start = i - (cacheSize - (size() - i));
                    }
                    else
                    {
                        start = i - half;
                    }
                    if (start >= 0)
                    {
                        fetchInBackground(start, i);
                    }
                }

            }

            // Cached rows are served even while a prefetch for a new window is running.
            e = elements.get(i - min);
        }
        else
        {
            int half = (cacheSize / 2);
            int start = 0;

            if (size() - i < half)
            {
                start = i - (cacheSize - (size() - i));
            }
            else
            {
                start = i - half;
            }
            // Clamped so windows near the top start at row 0.
            if (start < 0)
            {
                start = 0;
            }

            if (!block)
            {
                // A non-blocking miss starts a page fetch and returns null for now. FetchTask
                // replaces the cache once the rows arrive.
                fetchInBackground(start, i);
            }
            else
            {
                // The query runs on the calling thread against a snapshot of the filters.
                List<E> fetched = fetchData(start, cacheSize, entityClassName, sortField, sortDirection, copyFilterList());

                // applyCache sets min to start before the read, so i - min indexes into the new
                // page.
                applyCache(start, fetched);
                // An empty page leaves the result null.
                if (fetched.size() > 0)
                {
                    e = fetched.get(i - min);
                }
            }
        }

        return e;
    }

    /**
     * Calls while a data fetch is still running are ignored. blocker.block() is paired with the
     * unblock() in FetchTask.succeeded.
     */
    protected void fetchInBackground(int start, int index)
    {
        if (dataFetcher == null)
        {
            if (blocker != null)
            {
                blocker.block();
            }
            dataFetcher = executor.submit(new FetchTask(start));
        }
        else
        {
            if (!dataFetcher.isDone())
            {
                return;
            }
            // Cancelling a finished future has no effect. The new task takes its place in
            // dataFetcher.
            dataFetcher.cancel(true);
            if (blocker != null)
            {
                blocker.block();
            }
            dataFetcher = executor.submit(new FetchTask(start));
        }

    }

    /**
     * Same one-at-a-time rule for the row count, paired with the unblock() in
     * FetchSizeTask.succeeded.
     */
    protected void fetchSizeBackground()
    {
        if (sizeFetcher == null)
        {
            if (blocker != null)
            {
                blocker.block();
            }
            sizeFetcher = executor.submit(new FetchSizeTask());
        }
        else
        {
            if (!sizeFetcher.isDone())
            {
                return;
            }
            sizeFetcher.cancel(true);
            if (blocker != null)
            {
                blocker.block();
            }
            sizeFetcher = executor.submit(new FetchSizeTask());
        }
    }

    /**
     * Replaces the whole window. max is start plus the rows actually returned, so a short last
     * page narrows the window.
     */
    protected void applyCache(int start, List<E> fetched)
    {
        elements = fetched;
        min = start;
        max = min + elements.size();
    }

    /**
     * Sends up to two separate events: one deletion per old index, then one insertion per new
     * index, all with null values. A count of 0 or -1 sends nothing for that side.
     */
    protected void fireChangeEvent(int oldSize, int size)
    {
        if (oldSize > 0)
        {
            updates.beginEvent();
            for (int i = 0; i < oldSize; i++)
            {
                updates.elementDeleted(i, null);
            }
            updates.commitEvent();
        }
        if (size > 0)
        {
            updates.beginEvent();
            for (int i = 0; i < size; i++)
            {
                updates.elementInserted(i, null);
            }
            updates.commitEvent();
        }
    }

    protected void fireAddEvent(int index)
    {
        updates.beginEvent();
        updates.elementInserted(index, null);
        updates.commitEvent();
    }

    protected void fireRemoveEvent(int index)
    {
        updates.beginEvent();
        updates.elementDeleted(index, null);
        updates.commitEvent();
    }

    /**
     * Each of these helpers wraps a single change in its own event.
     */
    protected void fireUpdateEvent(int index, E oldValue, E newValue)
    {
        updates.beginEvent();
        updates.elementUpdated(index, oldValue, newValue);
        updates.commitEvent();
    }

    /**
     * After this, saves and removals in the workspace no longer reach this list.
     */
    public void dispose()
    {
        if (workspace != null)
        {
            workspace.removeStorageServiceListener(workspaceListener);
        }
    }

    /**
     * The reload happens only when size is above 0. With an unknown or empty count, the new order
     * applies on the next load.
     */
    public void sort(String field, SortOrder order)
    {
        this.sortField = field;
        this.sortDirection = order;
        if (size > 0)
        {
            reset();
        }
    }

    /**
     * Runs a COUNT with the same WHERE clause and parameters that fetchData uses, so the count
     * matches the paged rows. A failure to close the manager is only logged.
     */
    protected int fetchSize(List<Filter> filters)
    {
        JPAWorkspace jpaWorkspace = (JPAWorkspace) workspace;
        JPAWorkspace.DBFactory dbFactory = jpaWorkspace.getDBFactory();
        EntityManager manager = dbFactory.createManager();

        String count = "SELECT COUNT(e) FROM " + entityClassName + " e " + createFilter(filters);
        Query countQuery = manager.createQuery(count);
        applyFilters(filters, countQuery);
        Number countNumber = (Number) countQuery.getSingleResult();
        try
        {
            dbFactory.closeManager(manager);
        }
        catch (StorageServiceException e)
        {
            System.err.println("Error while closing enitiy manager : " + e.getMessage());
        }
        return countNumber.intValue();
    }

    /**
     * Synchronized on the list along with the filter methods. It returns null when the thread is
     * interrupted before the query runs, which is how cancel(true) stops a running FetchTask.
     */
    protected synchronized List<E> fetchData(int start, int max, String entityClassName, String sortField, SortOrder sortDirection, List<Filter> filters)
    {
        JPAWorkspace jpaWorkspace = (JPAWorkspace) workspace;
        JPAWorkspace.DBFactory dbFactory = jpaWorkspace.getDBFactory();
        EntityManager manager = dbFactory.createManager();

        // For an entity class named Item with one String filter, this yields "SELECT e FROM Item e
        // WHERE lower(e.name) LIKE ?1  ORDER BY e.id ASC".
        String query = "SELECT e FROM " + entityClassName + " e " + createFilter(filters) + " " + createOrderBy(sortField, sortDirection);
        if (Thread.interrupted())
        {
            try
            {
                dbFactory.closeManager(manager);
            }
            catch (StorageServiceException e)
            {
            }
            return null;
        }
        // The parameter max here is the page length (cacheSize at every call), not the max field.
        Query getQuery = manager.createQuery(query).setFirstResult(start).setMaxResults(max);
        applyFilters(filters, getQuery);
        if (Thread.interrupted())
        {
            try
            {
                dbFactory.closeManager(manager);
            }
            catch (StorageServiceException e)
            {
            }
            return null;
        }
        List resultList = getQuery.getResultList();
        try
        {
            dbFactory.closeManager(manager);
        }
        catch (StorageServiceException e)
        {
        }
        return resultList;
    }

    /**
     * The alias goes after the first "(": "length(title)" with Descending becomes "ORDER BY
     * length(e.title) DESC", and plain "id" becomes "ORDER BY e.id ASC".
     */
    protected String createOrderBy(String sortField, SortOrder order)
    {
        if (sortField.contains("("))
        {
            int index = sortField.indexOf("(") + 1;
            sortField = sortField.substring(0, index) + "e." + sortField.substring(index);
            return "ORDER BY " + sortField + " " + order;
        }
        return "ORDER BY e." + sortField + " " + order;
    }

    /**
     * The first filter's joining operator is forced to null, and later ones default to OR. The
     * counter is the list position plus one, giving parameters ?1, ?2 and so on.
     */
    public synchronized void addFilter(Operator concatination, String field, Operator operator, String term)
    {
        if (filters == null)
        {
            filters = new ArrayList<Filter>();
        }

        if (filters.size() > 0 && concatination == null)
        {
            concatination = Operator.OR;
        }
        else if (filters.size() == 0)
        {
            concatination = null;
        }
        filters.add(new Filter(filters.size() + 1, concatination, field, operator, term));

        reset();
    }

    /**
     * Replaces all filters with one LIKE condition per String field, joined by OR. In database
     * mode, "ann" becomes "%ann%", giving "WHERE lower(e.name) LIKE ?1 OR lower(e.title) LIKE ?2".
     */
    public synchronized void filterAll(String term)
    {
        // if term filtering was already active, clear filter
        if (filters != null && filters.size() > 0)
        {
            filters.clear();
        }

        if (filters == null)
        {
            filters = new ArrayList<Filter>();
        }

        // Wildcards are added only for the database query. The in-memory matcher for LIKE already
        // uses CONTAINS mode.
        if (isJPAWorkspace && parentList == null)
        {
            if (!term.startsWith("%"))
            {
                term = "%" + term;
            }
            if (!term.endsWith("%"))
            {
                term = term + "%";
            }
        }

        if (availableFilters != null)
        {
            for (String field : availableFilters)
            {
                if (allStringFields.contains(field))
                {
                    filters.add(new Filter(filters.size() + 1, filters.size() == 0 ? null : Operator.OR, field, Operator.LIKE, term));
                }
            }
        }
        else
        {
            for (String field : allStringFields)
            {
                filters.add(new Filter(filters.size() + 1, filters.size() == 0 ? null : Operator.OR, field, Operator.LIKE, term));
            }
        }

        reset();
    }

    /**
     * Reloads only when there were filters to remove.
     */
    public synchronized void clearFilter()
    {
        if (filters != null && filters.size() > 0)
        {
            filters.clear();
            reset();
        }
    }

    /**
     * Concatenates each Filter's text after a single WHERE. Each filter supplies its own AND/OR
     * prefix, and no parentheses are added.
     */
    protected synchronized String createFilter(List<Filter> filters)
    {
        if (filters != null && filters.size() > 0)
        {
            StringBuffer b = new StringBuffer();
            b.append("WHERE ");
            for (Filter filter : filters)
            {
                b.append(filter);
            }
            return b.toString();
        }
        return "";
    }

    /**
     * Binds each filter's value to its ?counter parameter. It must use the same list that
     * createFilter used.
     */
    protected synchronized void applyFilters(List<Filter> filters, Query query)
    {
        if (filters != null)
        {
            for (Filter filter : filters)
            {
                filter.apply(query);
            }
        }
    }

    /**
     * A snapshot taken under the list's lock, so a background query is not affected by filter
     * edits made meanwhile. An empty list gives null, which createFilter turns into an empty
     * string.
     */
    private synchronized List<Filter> copyFilterList()
    {
        if (filters != null && filters.size() > 0)
        {
            return new ArrayList<Filter>(filters);
        }
        return null;
    }

    /**
     * Uses getMethods, so inherited public getters count too. Only no-argument getters whose names
     * start with "get" and that return a String are kept, and each name is added once.
     */
    protected void findStringFields(Class c, List<String> fields)
    {
        if (c == null)
        {
            return;
        }
        for (Method method : c.getMethods())
        {
            if (String.class.isAssignableFrom(method.getReturnType()) &&
                method.getParameterTypes().length == 0 && method.getName().startsWith("get"))
            {
                // "getFirstName" yields "irstName", and the next line prepends 'f' to give
                // "firstName".
                String name = method.getName().substring(4);
                name = Character.toLowerCase(method.getName().charAt(3)) + name;
                if (!fields.contains(name))
                {
                    fields.add(name);
                }
            }
        }
    }

    /**
     * For a String getter this builds a TextMatcher, with Equal and NotEqual matching exactly and
     * NotEqual inverted. For a Number or primitive getter it compares as BigDecimal. Any other
     * type, or a missing getter, gives null after a message.
     */
    private Matcher<E> createMatcher(final Filter filter)
    {
        String getter = "get" + Character.toUpperCase(filter.field.charAt(0)) + filter.field.substring(1);
        try
        {
            Method getterMethod = entityClass.getMethod(getter);
            if (String.class.isAssignableFrom(getterMethod.getReturnType()))
            {

                // The term is already lower-case because Filter stores it that way.
                SearchTerm[] terms = {new SearchTerm(filter.term)};
                TextFilterator<E> textFilterator = new TextFilterator<E>() {
                    public void getFilterStrings(List<String> baseList, E element) {
                        try {
                            Object value = getterMethod.invoke(element);
                            if (value != null) {
                                baseList.add(value.toString());
                            }
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // CONTAINS applies to LIKE and also to the comparison operators on text fields.
                int mode = TextMatcherEditor.CONTAINS;
                switch (filter.operator)
                {
                    case Equal:
                        mode = TextMatcherEditor.EXACT;
                        break;
                    case NotEqual:
                        mode = TextMatcherEditor.EXACT;
                        break;
                }
                Matcher<E> matcher = new TextMatcher(terms,
                                                     textFilterator,
                                                     mode,
                                                     TextMatcherEditor.IDENTICAL_STRATEGY);
                if (filter.operator == Operator.NotEqual)
                {
                    matcher = Matchers.invert(matcher);
                }
                return matcher;
            }
            // for numbers, we have to filter on the normal operators
            if (Number.class.isAssignableFrom(getterMethod.getReturnType()) || getterMethod.getReturnType().isPrimitive())
            {
                // The term is parsed once, when the matcher is built. A non-numeric term throws
                // NumberFormatException here.
                final BigDecimal termValue = new BigDecimal(filter.term);
                Matcher<E> matcher = new Matcher<E>() {
                    @Override
                    public boolean matches(E item) {
                        try {
                            Number value = (Number) getterMethod.invoke(item);
                            // The term is compared against the item's value. For "age GT 30", an
                            // item with 40 gives -1 and falls through to the last switch, where GT
                            // is true. An item with 30 gives 0, where GT is false.
                            int comparison = termValue.compareTo(new BigDecimal(value.toString()));
                            if (comparison == 0)
                            {
                                // equal to value
                                switch (filter.operator)
                                {
                                    case Equal:
                                    case LIKE:
                                    case GTE:
                                    case LTE:
                                        return true;
                                    default: return false;
                                }
                            }
                            else
                                if (comparison > 0)
                                {
                                    // greater than value
                                    switch (filter.operator)
                                    {
                                        case NotEqual:
                                        case LTE:
                                        case LT:
                                            return true;
                                        default: return false;
                                    }
                                }

                                // The term is smaller, so the item's value is above it.
                                switch (filter.operator)
                                {
                                    case NotEqual:
                                    case GTE:
                                    case GT:
                                        return true;
                                    default: return false;
                                }
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                };
                return matcher;
            }
            System.err.println("No matcher created for field " + filter.field);
        }
        catch (NoSuchMethodException e)
        {
            System.err.println("error while creating matcher !");
        }
        return null;
    }

    /**
     * While locked, workspace events only set a flag. unlockUpdate then reloads once if any event
     * for this entity class arrived meanwhile.
     */
    public void lockUpdate()
    {
        if (workspaceListener != null)
        {
            workspaceListener.lock();
        }
    }

    public void unlockUpdate()
    {
        if (workspaceListener != null)
        {
            workspaceListener.unlock();
        }
    }

    public boolean isUpdateLocked()
    {
        return workspaceListener.locked;
    }

    public void setAvailableFilters(String[] availableFilters)
    {
        this.availableFilters = availableFilters;
    }

    /**
     * If fewer than a tenth of cacheSize rows are cached (for example 80 when cacheSize is 1000),
     * the list reloads fully. Otherwise o is dropped from the window, max shrinks, and size()
     * recounts. size is set to -1 first, so the reload sees no old size to delete.
     */
    public boolean delete(Object o)
    {
        int oldSize = size();
        size = -1;
        if (elements == null)
        {
            return false;
        }
        if (elements.size() < cacheSize / 10)
        {
            reset();
        }
        else
        {
            size = -1;
            // Removal relies on the entity's equals. max shrinks only when a row was actually
            // cached.
            if (elements.remove(o))
            {
                max--;
            }
            // The recount in size() is a COUNT query when blocking. When not blocking, it returns
            // 0 and starts a background count.
            fireChangeEvent(oldSize, size());
        }
        return true;
    }

    /**
     * The saved instance replaces the equal one at the same place in elements. The update event
     * reports that position within elements.
     */
    public boolean update(E o)
    {
        if (elements == null)
        {
            return false;
        }
        // update elements
        int indexCache = elements.indexOf(o);
        if (indexCache != -1)
        {
            elements.remove(o);
            elements.add(indexCache, o);
            fireUpdateEvent(indexCache, null, o);
            return true;
        }
        return false;
    }

    public EventList<E> getParentList()
    {
        return parentList;
    }

    /**
     * Detaches from the old view, switches mode, then builds a sorted view with the current sort
     * and a filtered view that starts by keeping every row. reset then applies the filters and
     * announces the result.
     */
    public void setParentList(EventList<E> parentList)
    {
        // Detaching from the old parent's view stops its events from being forwarded here.
        if (this.parentList != null)
        {
            filterParentList.removeListEventListener(parentListListener);
        }

        this.parentList = parentList;
        if (this.parentList != null)
        {
            isJPAWorkspace = false;
        }
        else
        {
            // Clearing the parent returns to database mode when the workspace qualifies.
            isJPAWorkspace = workspace != null && workspace instanceof JPAWorkspace;
        }

        if (this.parentList != null)
        {
            // create sorted parent list
            Comparator<E> comparator = GlazedLists.beanPropertyComparator(entityClass, sortField);
            if (sortDirection == SortOrder.Descending)
            {
                comparator = GlazedLists.reverseComparator(comparator);
            }
            sortedParentList = new SortedList<E>(parentList, comparator);
            filterParentList = new FilterList<E>(sortedParentList, Matchers.<E>trueMatcher());
            filterParentList.addListEventListener(parentListListener);
        }
        else
        {
            sortedParentList = null;
            filterParentList = null;
        }
        reset();
    }

    protected Workspace getWorkspace()
    {
        return workspace;
    }

    protected Class getEntityClass()
    {
        return entityClass;
    }

    protected String getEntityClassName()
    {
        return entityClassName;
    }

    protected List<Filter> getFilters()
    {
        return filters;
    }

    protected String getSortField()
    {
        return sortField;
    }

    protected SortOrder getSortDirection()
    {
        return sortDirection;
    }

    /**
     * toString gives the JPQL keyword placed after ORDER BY.
     */
    public enum SortOrder
    {
        Ascending("ASC"),
        Descending("DESC");

        private String order;

        SortOrder(String order)
        {
            this.order = order;
        }

        public String toString()
        {
            return order;
        }
    }

    /**
     * toString gives the JPQL text. AND and OR join filters, and the others compare a field with
     * its parameter.
     */
    public enum Operator
    {
        Equal("="),
        NotEqual("<>"),
        GT(">"),
        LT("<"),
        GTE(">="),
        LTE("<="),
        AND("AND"),
        OR("OR"),
        LIKE("LIKE");

        private String operator;

        Operator(String operator)
        {
            this.operator = operator;
        }

        public String toString()
        {
            return operator;
        }

    }

    /**
     * One condition. counter is its ?n parameter number, concatintion joins it to the previous
     * condition (null for the first), and term is stored in lower case.
     */
    class Filter
    {
        private String field;
        private String term;
        private Operator operator;
        private Operator concatintion;
        private int counter;

        Filter(int counter, Operator concatiantion, String field, Operator operator, String term)
        {
            this.counter = counter;
            this.concatintion = concatiantion;
            this.field = field;
            // Lower-casing matches the lower(e.field) comparison that toString writes for String
            // fields.
            this.term = term.toLowerCase();
            this.operator = operator;
        }

        Filter(Filter filter)
        {
            this(filter.counter, filter.concatintion, filter.field, filter.operator, filter.term);
        }

        /**
         * String fields bind the term as text. Other fields bind a value of the getter's type, so
         * the parameter type matches the column.
         */
        public void apply(Query q)
        {
            if (allStringFields.contains(field))
            {
                q.setParameter(counter, term);
            }
            else
            {
                q.setParameter(counter, parameterValue());
            }
        }

        /**
         * Finds the type through a get-getter, then an is-getter. For example "active" with
         * isActive() returning boolean turns "true" into Boolean.TRUE, and an int field turns " 12
         * " into 12. An unknown field, an unlisted type or unparsable text falls back to the term
         * string.
         */
        private Object parameterValue()
        {
            Class type;
            String name = Character.toUpperCase(field.charAt(0)) + field.substring(1);
            try
            {
                type = entityClass.getMethod("get" + name).getReturnType();
            }
            catch (NoSuchMethodException e)
            {
                try
                {
                    type = entityClass.getMethod("is" + name).getReturnType();
                }
                catch (NoSuchMethodException e2)
                {
                    return term;
                }
            }
            String value = term.trim();
            try
            {
                if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(value);
                if (type == Integer.class || type == int.class) return Integer.valueOf(value);
                if (type == Long.class || type == long.class) return Long.valueOf(value);
                if (type == Short.class || type == short.class) return Short.valueOf(value);
                if (type == Byte.class || type == byte.class) return Byte.valueOf(value);
                if (type == Double.class || type == double.class) return Double.valueOf(value);
                if (type == Float.class || type == float.class) return Float.valueOf(value);
                if (type == BigDecimal.class) return new BigDecimal(value);
                if (type == BigInteger.class) return new BigInteger(value);
            }
            catch (NumberFormatException e)
            {
                return term;
            }
            return term;
        }

        /**
         * A second String filter joined by OR gives "OR lower(e.name) LIKE ?2 ". A numeric third
         * filter gives "AND e.age > ?3 ".
         */
        public String toString()
        {
            StringBuffer b = new StringBuffer();

            if (concatintion != null)
            {
                b.append(concatintion).append(" ");
            }
            if (allStringFields.contains(field))
            {
                b.append("lower(e.").append(field).append(") ");
                b.append(operator).append(" ?").append(counter).append(" ");
            }
            else
            {
                b.append("e.").append(field).append(" ");
                b.append(operator).append(" ?").append(counter).append(" ");

            }
            return b.toString();
        }
    }

    class WorkspaceListener
            implements StorageServiceListener
    {

        /**
         * locked defers events, eventWhileLocked records that one arrived, and global marks a lock
         * taken for a storage transaction.
         */
        private boolean locked = false;
        private boolean eventWhileLocked = false;
        private boolean global = false;

        /**
         * Clears the pending flag only when the lock is newly taken, so a repeated lock keeps a
         * recorded event.
         */
        public void lock()
        {
            if (!locked)
            {
                locked = true;
                eventWhileLocked = false;
            }
        }

        public void unlock()
        {
            if (locked)
            {
                locked = false;
                if (eventWhileLocked)
                {
                    reset();
                }
                eventWhileLocked = false;
            }
        }

        public String canSave(StorageServiceEvent event)
        {
            return null;
        }

        /**
         * Only the first entity of this class in the event is acted on. An update is patched in
         * place only when there is no sort field and no filter, because otherwise the saved change
         * could move or hide rows. sortField starts as "id", so that path needs it set to null.
         */
        public void entitiesSaved(StorageServiceEvent event)
        {
            // Once an event has been noted while locked, further ones are skipped, because the
            // reload on unlock covers them.
            if (locked && eventWhileLocked)
            {
                return;
            }
            Collection entities = event.getEntities();
            if (entities == null)
            {
                return;
            }
            for (Iterator iterator = entities.iterator(); iterator.hasNext();)
            {
                Object entity = iterator.next();
                if (entityClass.isAssignableFrom(entity.getClass()))
                {
                    if (locked)
                    {
                        eventWhileLocked = true;
                        return;
                    }
                    if (event.getEventType().equals(StorageServiceEvent.Type.Update))
                    {
                        if (sortField == null && (filters == null || filters.size() <= 0))
                        {
                            update((E) entity);
                        }
                        else
                        {
                            reset();
                        }
                    }
                    else
                    {
                        reset();
                    }
                    return;
                }
            }
        }

        public String canRemove(StorageServiceEvent event)
        {
            return null;
        }

        /**
         * Removes only the first entity of this class in the event. delete then recounts or
         * reloads.
         */
        public void entitiesRemoved(StorageServiceEvent event)
        {
            if (locked && eventWhileLocked)
            {
                return;
            }

            Collection entities = event.getEntities();
            if (entities == null)
            {
                return;
            }
            for (Iterator iterator = entities.iterator(); iterator.hasNext();)
            {
                Object entity = iterator.next();
                if (entityClass.isAssignableFrom(entity.getClass()))
                {
                    if (locked)
                    {
                        eventWhileLocked = true;
                        return;
                    }

                    delete(entity);
                    return;
                }
            }
        }

        /**
         * Locks while the storage service reports an active transaction and unlocks when it ends.
         * If lockUpdate already held the lock, lock() changes nothing, but the end of the
         * transaction still unlocks.
         */
        public void globalTransactionEvent(StorageService service)
        {
            if (!global)
            {
                if (service.isTransactionActive())
                {
                    global = true;
                    lock();
                }
            }
            else
            {
                if (!service.isTransactionActive())
                {
                    global = false;
                    unlock();
                }
            }
        }
    }


    /**
     * block() is called before each background fetch, and unblock() is called on the Swing thread
     * once its result is stored.
     */
    public interface Blocker
    {
        public void block();

        public void unblock();
    }


    /**
     * Starts true, so loading is synchronous until setBlocker is given a non-null blocker.
     */
    protected boolean block = true;
    protected Blocker blocker;
    protected ExecutorService executor;
    /**
     * Futures of the current or last page fetch and row count. They are checked so that only one
     * of each runs.
     */
    private Future dataFetcher;
    private Future sizeFetcher;

    /**
     * call() runs on an executor thread, while succeeded() runs later on the Swing thread, where
     * the fetched page replaces the cache.
     */
    class FetchTask
            extends BackgroundTask<List<E>>
    {
        private int start;

        public FetchTask(int start)
        {
            super();
            this.start = start;
        }

        public List<E> call()
                throws Exception
        {
            // Reads sortField, sortDirection and cacheSize when the task runs, not when it was
            // submitted.
            List<E> data = fetchData(start, cacheSize, entityClassName, sortField, sortDirection, copyFilterList());
            successTrigger(data);
            return data;
        }

        protected void succeeded(List<E> result)
        {
            applyCache(start, result);
            if (blocker != null)
            {
                blocker.unblock();
            }
        }

        /**
         * True when the index falls in this task's page, start through start + cacheSize - 1.
         */
        public boolean containsElement(int index)
        {
            return index >= start && index < start + cacheSize;
        }
    }

    /**
     * After counting off the Swing thread, succeeded stores the size and announces that many
     * insertions from an old size of 0.
     */
    class FetchSizeTask
            extends BackgroundTask<Integer>
    {
        public FetchSizeTask()
        {
            super();
        }

        public Integer call()
                throws Exception
        {
            int count = fetchSize(copyFilterList());
            successTrigger(count);
            return count;
        }

        protected void succeeded(Integer result)
        {
            super.succeeded(result);
            size = result;
            if (blocker != null)
            {
                blocker.unblock();
            }
            fireChangeEvent(0, result);
        }
    }

    /**
     * This type parameter E is the task's result type, not the list's element type. The triggers
     * queue succeeded() or process() on the Swing event thread through invokeLater.
     */
    abstract class BackgroundTask<E>
            implements Callable<E>
    {

        void successTrigger(final E results)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    succeeded(results);
                }
            });
        }

        void processTrigger(final E results)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    process(results);
                }
            });
        }

        void succeeded(E result)
        {
        }

        void process(E result)
        {
        }
    }
}
