package epos.ui.workspace;

import epos.ui.util.components.EntityTransferHandler;
import epos.ui.util.components.EntityTransferable;
import epos.workspace.AbstractWorkspace;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.FileSystem;
import epos.workspace.Folder;
import epos.workspace.Link;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.WorkspaceManager;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Drop target listener to import external files into the list/table
 *
 */
public abstract class WorkspaceDropTargetListener implements DropTargetListener {

    /**
     * Reference to workspace pane (use for accesing to workspace)
     */
    private WorkspaceFileProvider fileProvider;
    /**
     * Supplies the workspace and file system used when dropped entities are turned into
     * references.
     */
    private WorkspaceManager workspaceManager;

    public WorkspaceDropTargetListener(WorkspaceFileProvider fileProvider, WorkspaceManager workspaceManager) {
        this.fileProvider = fileProvider;
        this.workspaceManager = workspaceManager;
    }

    /**
     * Called to decide the folder that should be highlighted while user is
     * over window (before drop)
     */
    public abstract Folder getOver(Point location);

    /**
     * Called to decide the folder where data should be imported (while drop)
     */
    public abstract Folder getOverDrop(Point location);

    /**
     * The user has changed the drop action.
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * The user has dropped the item.
     */
    public void drop(DropTargetDropEvent dtde) {
        // The drop target comes from the subclass and may be null, which the importers then
        // receive as the parent.
        Folder parent = getOverDrop(dtde.getLocation());

        List<WorkspaceFile> values = null;
        try {
            // Data is read from the shared drag transferable rather than from the drop event, so
            // it reflects whatever was last dragged out of a workspace view.
            values = (List<WorkspaceFile>) EntityTransferHandler.dndTransferable.getTransferData(EntityTransferable.fileTransferFlavor);
            // With no workspace files, the drop is treated as a list of entities that each need a
            // reference created.
            if (values == null || values.size() == 0) {
                List<BaseEntity> entities = (List<BaseEntity>) EntityTransferHandler.dndTransferable.getTransferData(EntityTransferable.entityTransferFlavor);
                // Any action other than copy is handled as a move.
                int action = DnDConstants.ACTION_COPY;
                if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                    action = DnDConstants.ACTION_COPY;
                } else {
                    action = DnDConstants.ACTION_MOVE;

                }
                // This path returns without calling getOver with (-1, -1), so the highlight set
                // during the drag stays.
                dtde.dropComplete(importEntities(entities, parent, action, workspaceManager));
                return;
            }
            if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                dtde.dropComplete(fileProvider.importData(values, parent, DnDConstants.ACTION_COPY));
            } else {
                dtde.dropComplete(fileProvider.importData(values, parent, DnDConstants.ACTION_MOVE));
            }
            // A point outside the component resets the drag-over highlight.
            getOver(new Point(-1, -1));
            return;
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Error while dropping data !", e);
        }
        // Reached only when reading or importing throws; the drop then reports failure.
        dtde.dropComplete(false);
        getOver(new Point(-1, -1));
    }

    /**
     * Import entities to the worksapce as EntityReferences linked to the
     * given entities
     *
     * @param entities entities to import
     * @param parent destination parent folder
     * @param action copy or move action of the drop
     * @param workspaceManager
     * @return true if operation succeded
     */
    protected boolean importEntities(List<BaseEntity> entities, Folder parent, int action, WorkspaceManager workspaceManager) {
        // Wraps each entity in a new EntityReference linked back to it and saves the references
        // under parent. Returns false for a null or empty list.
        if (entities != null && entities.size() != 0) {
            List<EntityReference> refs = new ArrayList<EntityReference>();
            List<Link> links = new ArrayList<Link>();
            Workspace w = workspaceManager.getWorkspace();
            for (BaseEntity original : entities) {


                BaseEntity e = null;
                try {
                    // The entity is reloaded from storage before linking; if that fails, the copy
                    // from the drag is used instead.
                    e = w.refresh(Arrays.asList(original)).get(0);
                } catch (StorageServiceException e1) {
                    Logger.getLogger(getClass()).error("Error while updating entity before link creation ! ", e1);
                    e = original;
                }
                EntityReference ref = new EntityReference(e);
                refs.add(ref);
                // The true flag is passed on to every link created here.
                links.add(new Link(e, ref, true));
            }
            FileSystem fs = workspaceManager.getFileSystem();
            try {
                // The references are created in the drop folder itself.
                refs = fs.createFiles(refs, parent);
                w.createLinks(links);
                return true;

            } catch (Exception e) {
                Logger.getLogger(getClass()).error("Error while creating EntityReferences !", e);
                return false;
            }
        }
        return false;
    }

    /**
     * A drag has occured over a component. This drag over has not changed the
     * target component, however this event can tell us that the cursor location
     * has changed.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        // Getting the folder under the cursor also updates the highlight as a side effect.
        WorkspaceFile over = getOver(dtde.getLocation());
        // A null folder means the drop lands in the current listing, so the drag is accepted.
        if (over == null) {
            dtde.acceptDrag(dtde.getDropAction());
            return;
        }
        if (!(over instanceof Folder)) {
            dtde.rejectDrag();
            return;
        }
        try {
            List<WorkspaceFile> moved = (List<WorkspaceFile>) dtde.getTransferable().getTransferData(EntityTransferable.fileTransferFlavor);
            if (moved != null && moved.size() > 0) {
                if (dtde.getDropAction() != DnDConstants.ACTION_COPY) {
                    Folder folder = (Folder) over;
                    for (WorkspaceFile file : moved) {
                        // A move is refused if any single file cannot be moved into the target
                        // folder.
                        if (!AbstractWorkspace.canMoveFile(file, folder)) {
                            getOver(new Point(-1, -1));
                            dtde.rejectDrag();
                            return;
                        }
                    }
                } else if (moved.contains(over)) {
                    getOver(new Point(-1, -1));
                    dtde.rejectDrag();
                    return;
                }
                dtde.acceptDrag(dtde.getDropAction());
            } else {
                List<BaseEntity> entities = (List<BaseEntity>) dtde.getTransferable().getTransferData(EntityTransferable.entityTransferFlavor);
                if (entities != null && entities.size() > 0) {
                    dtde.acceptDrag(dtde.getDropAction());
                }
            }
            // Returning here skips the final reject, even when the entity list was empty and
            // nothing was accepted.
            return;
        } catch (Exception e) {
        }
        // Reached only when reading the transfer data throws.
        dtde.rejectDrag();
    }

    /**
     * The drag operation has departed the component.
     */
    public void dragExit(DropTargetEvent dte) {
        // Clears the highlight once the cursor leaves the component.
        getOver(new Point(-1, -1));
    }

    /**
     * The user has moved the cursor into a droppable area on the component.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        // Same checks as dragOver.
        WorkspaceFile over = getOver(dtde.getLocation());
        if (over == null) {
            dtde.acceptDrag(dtde.getDropAction());
            return;
        }
        if (!(over instanceof Folder)) {
            dtde.rejectDrag();
            return;
        }
        try {
            List<WorkspaceFile> moved = (List<WorkspaceFile>) dtde.getTransferable().getTransferData(EntityTransferable.fileTransferFlavor);
            if (moved != null && moved.size() > 0) {
                if (dtde.getDropAction() != DnDConstants.ACTION_COPY) {
                    Folder folder = (Folder) over;
                    for (WorkspaceFile file : moved) {
                        if (!AbstractWorkspace.canMoveFile(file, folder)) {
                            getOver(new Point(-1, -1));
                            dtde.rejectDrag();
                            return;
                        }
                    }
                } else if (moved.contains(over)) {
                    getOver(new Point(-1, -1));
                    dtde.rejectDrag();
                    return;
                }
                dtde.acceptDrag(dtde.getDropAction());
            } else {
                List<BaseEntity> entities = (List<BaseEntity>) dtde.getTransferable().getTransferData(EntityTransferable.entityTransferFlavor);
                if (entities != null && entities.size() > 0) {
                    dtde.acceptDrag(dtde.getDropAction());
                }
            }
            return;
        } catch (Exception e) {
        }
        // Reached only when reading the transfer data throws.
        dtde.rejectDrag();
    }
}
