/*
 * Holds the directory and the one workspace object a subclass builds for it, and hands that same
 * object out as workspace, file system and search service. start must run first: it makes sure the
 * directory exists, records it and only then asks the subclass for the workspace, so the getters
 * return null before that. Entity descriptions come from the plugin registry, not from the
 * workspace.
 */
package epos.workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

/**
 * What the three kinds of storage share: the workspace serves as file system and search service.
 */
public abstract class AbstractWorkspaceManager implements WorkspaceManager {

    private File workspaceDir;
    private AbstractWorkspace workspace;

    /**
     * The workspace kept in (or for) the directory.
     */
    protected abstract AbstractWorkspace createWorkspace(File workspaceDir) throws StorageServiceException;

    /**
     * A path that exists as a plain file fails both tests, because mkdirs then returns false, and
     * so ends in the exception.
     */
    public void start(File workspaceDir) throws StorageServiceException {
        if (!workspaceDir.isDirectory() && !workspaceDir.mkdirs()) {
            throw new StorageServiceException("Unable to create the workspace directory " + workspaceDir);
        }
        // Recorded before createWorkspace runs, so it stays set even if that call fails;
        // subclasses read it back later, for example when shutting down.
        this.workspaceDir = workspaceDir;
        workspace = createWorkspace(workspaceDir);
    }

    public void shutdown() throws StorageServiceException {
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public FileSystem getFileSystem() {
        return workspace;
    }

    public SearchService<BaseEntity> getSearchService() {
        return workspace;
    }

    public File getWorkspaceDir() {
        return workspaceDir;
    }

    /**
     * Default for stored workspaces; the in-memory manager answers false.
     */
    public boolean lockWorkspace() {
        return true;
    }

    /**
     * The icon of each application that views a data type stands for entities of that type.
     */
    public List<EntityDescription> getEntityDescriptions() {
        List<EntityDescription> descriptions = new ArrayList<EntityDescription>();
        // Only extensions of the core plugin's Application point that name a dataType contribute.
        // A failure partway logs a warning and returns the descriptions gathered up to then,
        // possibly none.
        try {
            PluginController controller = InstanceFactory.getInstance().get(PluginController.class);
            for (Extension x : controller.getPlugin("CorePlugin").getExtensionPoint("Application").getAvailableExtensions()) {
                if (x.get("dataType") != null) {
                    descriptions.add(new EntityDescription(x.get("dataType"), (Icon) x.get("icon", Icon.class)));
                }
            }
        } catch (Exception e) {
            Logger.getLogger(getClass()).warn("Unable to read the entity descriptions: " + e.getMessage(), e);
        }
        return descriptions;
    }
}
