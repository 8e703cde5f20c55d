package epos.workspace;

import java.io.File;

/**
 * A workspace held in memory only; nothing is kept after shutdown.
 */
public class EmbeddedWorkspaceManager extends AbstractWorkspaceManager {

    @Override
    protected AbstractWorkspace createWorkspace(File workspaceDir) {
        // The directory made by start is not used.
        return new MemoryWorkspace();
    }

    @Override
    public boolean lockWorkspace() {
        // Overrides the true of the base class.
        return false;
    }
}
