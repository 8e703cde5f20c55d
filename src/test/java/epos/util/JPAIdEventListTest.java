/*
 * Runs the same kind of list checks against the in-memory workspace, seeded once with x, y and z.
 * It checks that a fixed id selection returns only the chosen entity. It also checks that
 * filtering announces its deletes and that a clone keeps the filter.
 */
package epos.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import ca.odell.glazedlists.event.ListEvent;

import epos.Epos;
import epos.EposStarter;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class JPAIdEventListTest {

    private static Workspace w;

    @BeforeClass
    public static void start() throws Exception {
        String dir = Files.createTempDirectory("jiel-ws").toFile().getAbsolutePath();
        // Memory storage here, where `JPAEventListTest` uses the database, so both workspace kinds
        // back the lists.
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir}).storage(EposStarter.Storage.MEM).start();
        w = Epos.getEpos().getWorkspaceManager().getWorkspace();
        JPAEventListTest.store(w, "x", "y", "z");
    }

    @Test
    public void aFixedSelectionOnTheEmbeddedWorkspaceGivesItsOwnEntities() throws Exception {
        JPAIdEventList<BaseEntity> all = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        JPAIdEventList<BaseEntity> selection = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        selection.setBlock(true);
        selection.setFixedList(true);
        // Takes the id at row 2 of the unfiltered list, which holds `z` because of the stored
        // order. The selection then looks it up by that id alone.
        selection.addId(all.getId(2));
        assertEquals(1, selection.size());
        assertEquals("z", selection.get(0).getName());
    }

    @Test
    public void aListOnTheMemoryWorkspaceAnnouncesItsFilterAndClones() throws Exception {
        JPAEventList<BaseEntity> list = new JPAEventList<BaseEntity>(BaseEntity.class, w);
        final int[] seen = {list.size()};
        list.addListEventListener(e -> { while (e.next()) seen[0] += e.getType() == ListEvent.INSERT ? 1 : e.getType() == ListEvent.DELETE ? -1 : 0; });
        list.filterAll("y");
        // The counter starts at 3, and filtering by `y` deletes x and z, so it ends at 1. That
        // matches the reported size.
        assertEquals(asList(1, 1, "y"), asList(seen[0], list.size(), list.get(0).getName()));
        // The clone carries the filter, so its first row is still `y`.
        assertEquals("y", ((JPAEventList<BaseEntity>) list.clone()).get(0).getName());
    }
}
