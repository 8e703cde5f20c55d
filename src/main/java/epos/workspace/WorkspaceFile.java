package epos.workspace;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * An entry of the workspace tree. A null parent places it at the root.
 */
@Entity
public abstract class WorkspaceFile extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * No foreign key constraint is generated, so the database does not check that the parent row
     * exists.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Folder parent;

    public Folder getParent() {
        return parent;
    }

    /**
     * Package-private: only code in epos.workspace can move a file to another folder.
     */
    void setParent(Folder parent) {
        this.parent = parent;
    }

    /**
     * A new, unstored file with the same content; a folder's children are copied by the file
     * system.
     */
    abstract WorkspaceFile copy();
}
