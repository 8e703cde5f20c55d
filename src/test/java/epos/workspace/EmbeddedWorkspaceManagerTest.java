/*
 * Runs the shared workspace checks once against the in-memory storage.
 */
package epos.workspace;

import epos.EposStarter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EmbeddedWorkspaceManagerTest {

    @Test
    public void storesListsSearchesMovesCopiesRenamesAndRemoves() throws Exception {
        File dir = Files.createTempDirectory("mem-ws").toFile();
        WorkspaceManager m = WorkspaceChecks.start(dir, EposStarter.Storage.MEM);
        // Checks directly after storing, without a restart, since memory storage would not survive
        // one.
        WorkspaceChecks.checkAndRemove(m, WorkspaceChecks.store(m));
    }
}
