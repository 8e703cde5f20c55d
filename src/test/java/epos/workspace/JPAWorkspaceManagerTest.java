package epos.workspace;

import epos.EposStarter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JPAWorkspaceManagerTest {

    @Test
    public void keepsTheWorkspaceInDerbyAcrossRestarts() throws Exception {
        File dir = Files.createTempDirectory("db-ws").toFile();
        WorkspaceManager m = WorkspaceJobs.start(dir, EposStarter.Storage.DB);
        long[] ids = WorkspaceJobs.store(m);
        WorkspaceJobs.checkAndRemove(WorkspaceJobs.restart(m), ids);
    }
}
