/*
 * Tests the database workspace manager. It checks that data stored in Derby survives a shutdown
 * and restart. It also checks that a database configuration serialized into the workspace
 * directory is the one a new manager uses when started there.
 */
package epos.workspace;

import static org.junit.Assert.assertTrue;

import epos.EposStarter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.java.plugin.extension.InstanceFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class JPAWorkspaceManagerTest {

    /**
     * Stands for a database chosen in the workspace wizard: Derby in another directory.
     */
    static class ChosenDatabase extends DerbyDatabase {
        /**
         * Moves the connection into the `chosen` subdirectory so the test can see which
         * configuration was used from where the files appear.
         */
        @Override
        public Map<String, String> getConnectionProperties(File workspaceDir) {
            return super.getConnectionProperties(new File(workspaceDir, "chosen"));
        }
    }

    /**
     * Manager started once for the class on a fresh Derby workspace directory.
     */
    private static WorkspaceManager started;

    @BeforeClass
    public static void start() throws Exception {
        started = WorkspaceChecks.start(Files.createTempDirectory("db-ws").toFile(), EposStarter.Storage.DB);
    }

    @Test
    public void keepsTheWorkspaceInDerbyAcrossRestarts() throws Exception {
        long[] ids = WorkspaceChecks.store(started);
        // Stores through the first manager, then checks and removes through a new one on the same
        // directory. Passing shows the data came from disk.
        WorkspaceChecks.checkAndRemove(WorkspaceChecks.restart(started), ids);
    }

    @Test
    public void usesTheDatabaseTheWizardStored() throws Exception {
        File other = Files.createTempDirectory("chosen-db-ws").toFile();
        // Writes the configuration as a serialized object to `database.obj` in the workspace
        // directory.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(other, "database.obj")));
        out.writeObject(new ChosenDatabase());
        out.close();
        JPAWorkspaceManager chosen = InstanceFactory.getInstance().get(JPAWorkspaceManager.class);
        chosen.start(other);
        // After start, the manager holds the deserialized subclass, not a default configuration.
        assertTrue(chosen.getDatabaseConfiguration() instanceof ChosenDatabase);
        // Derby's `workspace` directory appears under `chosen`, so the overridden connection
        // properties were used.
        assertTrue(new File(other, "chosen/workspace").isDirectory());
        chosen.shutdown();
    }
}
