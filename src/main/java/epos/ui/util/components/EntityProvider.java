package epos.ui.util.components;

import epos.workspace.WorkspaceFile;

import java.util.List;

/**
 * A view that hands out its selected entities and takes dropped or pasted entities and workspace
 * files (see {@link EntityTransferHandler}).
 */
public interface EntityProvider<T> {

    public List<T> getSelected();

    /**
     * Both imports return whether anything was taken; action is the transfer action, COPY for a
     * paste.
     */
    public boolean importData(List<? extends T> entities, int action);

    public boolean importFiles(List<? extends WorkspaceFile> files, int action);
}
