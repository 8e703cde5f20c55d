/*
 * Starts a workspace manager with FILE storage over a fresh temporary directory, stores entities,
 * then hands the returned ids to checkAndRemove on the restarted manager.
 */
package epos.workspace;

import epos.EposStarter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XMLWorkspaceManagerTest {

    @Test
    public void keepsTheWorkspaceInFilesAcrossRestarts() throws Exception {
        File dir = Files.createTempDirectory("xml-ws").toFile();
        WorkspaceManager m = WorkspaceChecks.start(dir, EposStarter.Storage.FILE);
        long[] ids = WorkspaceChecks.store(m);
        WorkspaceChecks.checkAndRemove(WorkspaceChecks.restart(m), ids);
    }
}
