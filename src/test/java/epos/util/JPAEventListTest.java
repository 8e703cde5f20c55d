/*
 * Tests the paging event lists over a database workspace seeded once with three entities. The
 * lists can read from the workspace or wrap another Glazed Lists event list. They are sorted by a
 * property name, filtered by text and cloned. Over a parent list they must announce inserts and
 * deletes to listeners. Fixed selections are built from ids and must keep only those entities when
 * others are saved.
 */
package epos.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;

import epos.Epos;
import epos.EposStarter;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paging lists over the database workspace.
 */
public class JPAEventListTest {

    /**
     * Shared by every test in the class and seeded once in `start`. The tests only read the three
     * stored entities or save one unchanged, so their order does not matter.
     */
    private static Workspace w;

    /**
     * Persists one entity per call, so their creation order follows the argument order.
     * `createDateRaw` sorting in the tests depends on that. Returns what `persist` gave back, in
     * the same order.
     */
    static List<BaseEntity> store(Workspace w, String... names) throws Exception {
        List<BaseEntity> entities = new ArrayList<BaseEntity>();
        for (String name : names) {
            BaseEntity e = new BaseEntity();
            e.setName(name);
            entities.addAll(w.persist(asList(e)));
        }
        return entities;
    }

    @BeforeClass
    public static void start() throws Exception {
        String dir = Files.createTempDirectory("jel-ws").toFile().getAbsolutePath();
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir}).storage(EposStarter.Storage.DB).start();
        w = Epos.getEpos().getWorkspaceManager().getWorkspace();
        // Stored as beta, alpha, gamma so that sorting by name and sorting by creation date give
        // different orders.
        store(w, "beta", "alpha", "gamma");
    }

    @Test
    public void pagesSortsAndFiltersTheStoredEntities() throws Exception {
        JPAEventList<BaseEntity> list = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        list.sort("name", JPAEventList.SortOrder.Descending);
        assertEquals(asList("gamma", "beta", "alpha"), asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));
        // Reading past the last row returns null rather than throwing.
        assertNull(list.get(3));

        list = new JPAEventList<BaseEntity>(BaseEntity.class, w);
        list.sort("createDateRaw", JPAEventList.SortOrder.Ascending);
        assertEquals(asList("beta", "alpha", "gamma"), asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));
        assertNull(list.get(3));
        // `ALP` matches `alpha`, so the filter ignores case.
        list.filterAll("ALP");
        assertEquals(1, list.size());
        assertEquals("alpha", list.get(0).getName());
    }

    @Test
    public void aListOverAParentListAnnouncesItsSortedAndFilteredViewAndClones() throws Exception {
        // A clone of a workspace-backed list still sees all three stored entities.
        assertEquals(3, ((JPAEventList) new JPAEventList<BaseEntity>(BaseEntity.class, w).clone()).size());
        EventList<BaseEntity> parent = new BasicEventList<BaseEntity>();
        parent.addAll(asList(named("beta"), named("alpha"), named("gamma")));
        JPAEventList<BaseEntity> list = new JPAEventList<BaseEntity>(BaseEntity.class, parent);
        assertEquals(3, ((JPAEventList) list.clone()).size());
        list.sort("name", JPAEventList.SortOrder.Ascending);
        final List<Integer> inserted = new ArrayList<Integer>();
        // Starts at the current size and adds one per INSERT and subtracts one per DELETE. It then
        // shows the size listeners would reconstruct from the events alone.
        final int[] seen = {list.size()};
        list.addListEventListener(e -> {
            while (e.next()) {
                if (e.getType() == ListEvent.INSERT) inserted.add(e.getIndex());
                seen[0] += e.getType() == ListEvent.INSERT ? 1 : e.getType() == ListEvent.DELETE ? -1 : 0;
            }
        });
        // With the list sorted by name, `aardvark` sorts before `alpha`, so the insert is
        // announced at index 0 rather than at the end of the parent.
        parent.add(named("aardvark"));
        assertEquals(asList(0), inserted);
        list.filterAll("gam");
        inserted.clear();
        parent.add(named("delta"));
        // `delta` does not match the `gam` filter, so adding it to the parent must produce no
        // insert on the filtered list.
        assertEquals(asList(), inserted);
        // The counter goes from 3 to 4 with `aardvark`. Filtering to `gam` then deletes beta,
        // alpha and aardvark, which leaves 1. That matches the size the list reports.
        assertEquals(asList(1, 1, "gamma"), asList(seen[0], list.size(), list.get(0).getName()));
    }

    private static BaseEntity named(String name) {
        BaseEntity e = new BaseEntity();
        e.setName(name);
        return e;
    }

    @Test
    public void aFixedSelectionKeepsItsEntitiesWhenOthersAreSaved() throws Exception {
        JPAIdEventList<BaseEntity> selection = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        selection.setFixedList(true);
        List<BaseEntity> all = w.getAll(BaseEntity.class);
        // `getAll` returns the entities in stored order, so index 1 is `alpha`.
        selection.addId(all.get(1).getId());
        // Saving `beta` must not add it to, or otherwise change, the fixed one-entity selection.
        w.save(asList(all.get(0)));
        assertEquals(asList("alpha"), asList(selection.get(0).getName()));
        assertEquals(1, selection.size());
    }
}
