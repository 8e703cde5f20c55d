package epos.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import epos.Epos;
import epos.EposStarter;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.nio.file.Files;

import org.junit.Test;

public class JPAEventListTest {

    @Test
    public void pagesSortsAndFiltersTheStoredEntities() throws Exception {
        String dir = Files.createTempDirectory("jel-ws").toFile().getAbsolutePath();
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir}).storage(EposStarter.Storage.DB).start();
        Workspace w = Epos.getEpos().getWorkspaceManager().getWorkspace();
        for (String name : asList("beta", "alpha", "gamma")) {
            BaseEntity e = new BaseEntity();
            e.setName(name);
            w.persist(asList(e));
        }
        JPAEventList<BaseEntity> list = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        list.sort("name", JPAEventList.SortOrder.Descending);
        assertEquals(asList("gamma", "beta", "alpha"), asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));
        assertNull(list.get(3));

        list = new JPAEventList<BaseEntity>(BaseEntity.class, w);
        list.sort("createDateRaw", JPAEventList.SortOrder.Ascending);
        list.filterAll("ALP");
        assertEquals(1, list.size());
        assertEquals("alpha", list.get(0).getName());
        assertNull(list.get(1));
    }
}
