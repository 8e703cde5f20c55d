package epos.workspace;

import java.io.File;
import java.util.List;

public interface WorkspaceManager {

    /**
     * Opens the storage in workspaceDir. shutdown closes it again.
     */
    void start(File workspaceDir) throws StorageServiceException;

    void shutdown() throws StorageServiceException;

    Workspace getWorkspace();

    FileSystem getFileSystem();

    SearchService<BaseEntity> getSearchService();

    File getWorkspaceDir();

    /**
     * True when the storage needs exclusive use of the workspace directory.
     */
    boolean lockWorkspace();

    List<EntityDescription> getEntityDescriptions();
}
