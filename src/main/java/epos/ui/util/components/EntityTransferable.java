/*
 * Transferable holding two lists for transfers within the program, each behind its own data flavor
 * whose representation class is List. A null list given to the constructor becomes an empty one,
 * so getTransferData never returns null for either supported flavor, and both flavors are always
 * advertised.
 */
package epos.ui.util.components;

import epos.workspace.BaseEntity;
import epos.workspace.WorkspaceFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collections;
import java.util.List;

/**
 * Carries either workspace files or entities inside the program; the flavor of the other kind
 * gives an empty list.
 */
public class EntityTransferable implements Transferable {

    /**
     * Handlers test for and request data with these two flavors.
     */
    public static DataFlavor fileTransferFlavor = createFlavor("x-epos-workspace-files", "Workspace files");
    public static DataFlavor entityTransferFlavor = createFlavor("x-epos-entities", "Entities");

    private final List<WorkspaceFile> files;
    private final List<? extends BaseEntity> entities;

    public EntityTransferable(List<WorkspaceFile> files) {
        this(files, null);
    }

    public EntityTransferable(List<WorkspaceFile> files, List<? extends BaseEntity> entities) {
        // Empty rather than null lets readers test only the size.
        this.files = files != null ? files : Collections.<WorkspaceFile>emptyList();
        this.entities = entities != null ? entities : Collections.<BaseEntity>emptyList();
    }

    private static DataFlavor createFlavor(String subType, String name) {
        try {
            return new DataFlavor("application/" + subType + ";class=java.util.List", name, EntityTransferable.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Thrown during class initialisation, so a failure here leaves the class unusable.
            throw new IllegalStateException(e);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{fileTransferFlavor, entityTransferFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return fileTransferFlavor.equals(flavor) || entityTransferFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (fileTransferFlavor.equals(flavor)) {
            return files;
        }
        if (entityTransferFlavor.equals(flavor)) {
            return entities;
        }
        // Any other flavor, including the platform's file list, is refused.
        throw new UnsupportedFlavorException(flavor);
    }
}
