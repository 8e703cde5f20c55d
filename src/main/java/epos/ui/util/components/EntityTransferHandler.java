/*
 * Connects Swing's transfer mechanism to an EntityProvider. Exports copy the provider's selection
 * into an EntityTransferable that carries entities only, and a drag also stores a transferable in
 * a static field so other code can read what is being dragged. Imports are refused when import is
 * disabled; otherwise the workspace files are tried first and, if that list is empty, the
 * entities, each handed to the matching provider method.
 */
package epos.ui.util.components;

import epos.workspace.BaseEntity;
import epos.workspace.WorkspaceFile;

import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * Drag, copy and paste of the entities of an {@link EntityProvider}. Dropped workspace files go
 * to {@link EntityProvider#importFiles}, dropped entities to {@link EntityProvider#importData}.
 */
public class EntityTransferHandler extends TransferHandler {

    /**
     * What the last drag out of an entity or workspace view carries.
     */
    public static Transferable dndTransferable;

    private final EntityProvider provider;
    private final boolean importEnabled;

    public EntityTransferHandler(EntityProvider provider) {
        this(provider, true);
    }

    /**
     * @param importEnabled false for views that only hand out entities
     */
    public EntityTransferHandler(EntityProvider provider, boolean importEnabled) {
        this.provider = provider;
        this.importEnabled = importEnabled;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only copying is offered, so a drag does not take entities from the source.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List selected = provider.getSelected();
        // With nothing selected no transferable is made, so no drag or copy starts.
        if (selected == null || selected.size() == 0) {
            return null;
        }
        return new EntityTransferable(null, new ArrayList<BaseEntity>(selected));
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
        // A second transferable built from the provider's selection as it stands once the drag has
        // started.
        dndTransferable = createTransferable(comp);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return importEnabled && (support.isDataFlavorSupported(EntityTransferable.fileTransferFlavor)
                || support.isDataFlavorSupported(EntityTransferable.entityTransferFlavor));
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        // A paste is no drop and is treated as a copy.
        int action = support.isDrop() ? support.getDropAction() : COPY;
        try {
            Transferable t = support.getTransferable();
            List<WorkspaceFile> files = (List<WorkspaceFile>) t.getTransferData(EntityTransferable.fileTransferFlavor);
            // An EntityTransferable of entities gives an empty file list here, so control falls
            // through to the entity flavor.
            if (files != null && files.size() > 0) {
                return provider.importFiles(files, action);
            }
            List<BaseEntity> entities = (List<BaseEntity>) t.getTransferData(EntityTransferable.entityTransferFlavor);
            if (entities != null && entities.size() > 0) {
                return provider.importData(entities, action);
            }
        } catch (Exception e) {
            // A failure in either read is logged and the import reports false.
            Logger.getLogger(getClass()).warn("Unable to import data !", e);
        }
        return false;
    }
}
