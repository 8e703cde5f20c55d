/*
 * Checks that a Derby-backed workspace can be written to an XML file and read back. The test
 * starts the program on a temporary directory with database storage and persists an entity whose
 * name has a non-ASCII character. It dumps the database, deletes the entity, and imports the dump.
 * It then restarts the workspace manager on the same directory and expects the entity under its
 * old id.
 */
package epos.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epos.Epos;
import epos.EposStarter;
import epos.workspace.BaseEntity;
import epos.workspace.JPAWorkspace;
import epos.workspace.JPAWorkspaceManager;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.java.plugin.extension.InstanceFactory;
import org.junit.Test;

public class DatabaseDumperTest {

    @Test
    public void dumpsTheDatabaseToXmlAndLoadsItBack() throws Exception {
        File dir = Files.createTempDirectory("dump-ws").toFile();
        // The database storage is needed because the dumper takes the manager's database
        // configuration and a fresh entity manager from the JPA workspace's factory.
        new EposStarter("Epos", "EPoS", new String[]{"-s", "-w", dir.getAbsolutePath()}).storage(EposStarter.Storage.DB).start();
        JPAWorkspaceManager m = (JPAWorkspaceManager) Epos.getEpos().getWorkspaceManager();
        Workspace w = m.getWorkspace();
        BaseEntity e = new BaseEntity();
        e.setName("d\u00fcmped");
        w.persist(asList(e));

        File dump = new File(dir, "dump.xml");
        DatabaseDumper.dumpDerbyDatabase(m.getDatabaseConfiguration(), ((JPAWorkspace) w).getDBFactory().createManager(), dump);
        // Reading the dump as UTF-8 and finding the umlaut shows the name went into the XML
        // without being mangled.
        assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("d\u00fcmped"));
        w.remove(asList(e));
        // Removing the entity first means only the import can bring it back, so the final
        // assertion tests the import rather than the original insert.
        assertNull(w.find(e.getId()));
        DatabaseDumper.importDerbyDatabase(m.getDatabaseConfiguration(), ((JPAWorkspace) w).getDBFactory().createManager(), dump);

        // Shutting down and starting a new manager from the instance factory makes the last find
        // read from storage rather than from state held by the old manager.
        m.shutdown();
        WorkspaceManager restarted = InstanceFactory.getInstance().get(JPAWorkspaceManager.class);
        restarted.start(dir);
        assertEquals("d\u00fcmped", restarted.getWorkspace().find(e.getId()).getName());
    }
}
