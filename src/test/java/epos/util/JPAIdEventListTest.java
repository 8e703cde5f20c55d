package epos.util;

import static org.junit.Assert.assertEquals;

import epos.Epos;
import epos.EposStarter;
import epos.workspace.BaseEntity;
import epos.workspace.Workspace;

import java.nio.file.Files;

import org.junit.Test;

public class JPAIdEventListTest {

    @Test
    public void aFixedSelectionOnTheEmbeddedWorkspaceGivesItsOwnEntities() throws Exception {
        String dir = Files.createTempDirectory("jiel-ws").toFile().getAbsolutePath();
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir}).storage(EposStarter.Storage.MEM).start();
        Workspace w = Epos.getEpos().getWorkspaceManager().getWorkspace();
        JPAEventListTest.store(w, "x", "y", "z");
        JPAIdEventList<BaseEntity> all = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        JPAIdEventList<BaseEntity> selection = new JPAIdEventList<BaseEntity>(BaseEntity.class, w);
        selection.setBlock(true);
        selection.setFixedList(true);
        selection.addId(all.getId(2));
        assertEquals(1, selection.size());
        assertEquals("z", selection.get(0).getName());
    }
}
