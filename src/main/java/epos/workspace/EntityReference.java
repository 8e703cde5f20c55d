/*
 * Workspace file whose content is a pointer to a stored entity; at creation it takes that entity's
 * name.
 */
package epos.workspace;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A workspace entry that points at a stored data entity.
 */
@Entity
public class EntityReference extends WorkspaceFile {

    private static final long serialVersionUID = 1L;

    /**
     * No foreign key constraint is generated, so the database itself does not block deleting the
     * referenced entity.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private BaseEntity reference;

    protected EntityReference() {
    }

    public EntityReference(BaseEntity reference) {
        this.reference = reference;
        setName(reference.getName());
    }

    public BaseEntity getReference() {
        return reference;
    }

    /**
     * The copy points at the same entity but starts unstored (id 0), and it takes this entry's
     * current name and note rather than the entity's.
     */
    @Override
    WorkspaceFile copy() {
        EntityReference r = new EntityReference(reference);
        r.setName(getName());
        r.setNote(getNote());
        return r;
    }
}
