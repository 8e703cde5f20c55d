package epos.workspace;

import java.io.File;

/**
 * A workspace kept as XML files in the directory "xml" of the workspace directory.
 */
public class XMLWorkspaceManager extends AbstractWorkspaceManager {

    @Override
    protected AbstractWorkspace createWorkspace(File workspaceDir) throws StorageServiceException {
        // The files lie in "xml" under the workspace directory. XMLWorkspace creates it when
        // missing.
        return new XMLWorkspace(new File(workspaceDir, "xml"));
    }
}
