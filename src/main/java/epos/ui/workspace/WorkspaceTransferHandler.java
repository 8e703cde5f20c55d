package epos.ui.workspace;

import epos.ui.util.CutCopyPasteUtils;
import epos.ui.util.components.EntityTransferHandler;
import epos.ui.util.components.EntityTransferable;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.FileSystem;
import epos.workspace.Link;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class WorkspaceTransferHandler extends TransferHandler {

    /**
     * Reference to source componen
     */
    private WorkspaceFileProvider fileProvider;
    /**
     * Instance of the workspace used to retrieve file informations
     */
    private Workspace workspace;
    /**
     * Instance of file system used to create copies of files
     */
    private FileSystem fileSystem;
    /**
     * Static, so the last clipboard action is shared by every handler instance and is later used
     * by paste.
     */
    private static int action = NONE;

    public WorkspaceTransferHandler(WorkspaceFileProvider fileProvider, Workspace workspace, FileSystem fileSystem) {
        this.fileProvider = fileProvider;
        this.workspace = workspace;
        this.fileSystem = fileSystem;
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        return true;
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        // Only actions that are both supported and requested count; COPY_OR_MOVE lets copy and
        // move through.
        int clipboardAction = getSourceActions(comp) & action;

        if (clipboardAction != NONE) {
            Transferable t = createTransferable(comp);

            if (t != null) {
                try {
                    // The action is kept for the paste, which reads the files from the clipboard.
                    clip.setContents(t, null);
                    CutCopyPasteUtils.getPasteAction().setEnabled(true);
                    exportDone(comp, t, clipboardAction);
                    WorkspaceTransferHandler.action = action;
                    return;
                } catch (IllegalStateException ise) {
                    exportDone(comp, t, NONE);

                    throw ise;
                }
            }
        }

        exportDone(comp, null, NONE);
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
        // Publishes the dragged selection for the drop listener, which reads it instead of the
        // drop event's data.
        EntityTransferHandler.dndTransferable = createTransferable(comp);
    }

    /**
     * Returns source actions of the specified component.
     */
    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Returns transferable of the specified component.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        return new EntityTransferable(fileProvider.getSelected());
    }

    @Override
    public Icon getVisualRepresentation(Transferable t) {
        return super.getVisualRepresentation(t);
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        try {
            List<WorkspaceFile> files = (List<WorkspaceFile>) t.getTransferData(EntityTransferable.fileTransferFlavor);
            if (files != null && files.size() > 0) {
                // Pastes into the table's current folder, using the action from the last copy or
                // cut.
                return fileProvider.importData(files, action);
            } else {
                List<BaseEntity> f = (List<BaseEntity>) t.getTransferData(EntityTransferable.entityTransferFlavor);
                // Entities are made into references in the shown folder; a null result means it
                // failed.
                List<WorkspaceFile> fs = importEntities(f, action, workspace);
                return fs != null;
            }
        } catch (Exception e) {
            Logger.getLogger(getClass()).warn("Unable to import data !", e);
        }
        return false;
    }

    /**
     * Creates references at the root, links them, and moves them into the shown folder. Returns
     * null on failure or empty input.
     */
    protected List<WorkspaceFile> importEntities(List<BaseEntity> entities, int action, Workspace workspace) {
        if (entities != null && entities.size() != 0) {
            List<WorkspaceFile> refs = new ArrayList<WorkspaceFile>();
            List<Link> links = new ArrayList<Link>();
            for (BaseEntity e : entities) {
                EntityReference ref = new EntityReference(e);
                refs.add(ref);
                links.add(new Link(e, ref, true));
            }
            try {
                refs = fileSystem.createFiles(refs, null);
                workspace.createLinks(links);
                // The new references move from the root into the shown folder.
                if (!fileProvider.importData(refs, MOVE)) {
                    return null;
                }
                return refs;

            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error while creating EntityReferences !", e);
                return null;
            }
        }
        return null;
    }
    private static final long serialVersionUID = 88580452002346244L;
}
