/*
 * Link is itself a stored entity, so links share the table and id space of all entities and carry
 * a name and note of their own.
 */
package epos.workspace;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A directed, optionally named link from source to target. Removing the source of a hard link
 * removes its target too.
 */
@Entity
public class Link extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Neither end gets a foreign key constraint, so the schema does not stop an end from being
     * deleted while the link exists.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private BaseEntity source;

    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private BaseEntity target;

    private boolean hardLink;

    protected Link() {
    }

    public Link(BaseEntity source, BaseEntity target, boolean hardLink) {
        this.source = source;
        this.target = target;
        this.hardLink = hardLink;
    }

    public BaseEntity getSource() {
        return source;
    }

    public BaseEntity getTarget() {
        return target;
    }

    public boolean isHardLink() {
        return hardLink;
    }
}
