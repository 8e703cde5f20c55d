/*
 * Base JPA entity with the fields every stored object has: generated id, optimistic-lock version,
 * name, note, and creation and modification times as epoch milliseconds. The version and
 * modification time have package-private setters, so only code in this package changes them.
 */
package epos.workspace;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Version;

/**
 * Root of every stored object. All entity types share one table and one id space, so an id names
 * one entity across all types; 0 marks an entity that was never stored. Equality goes by id.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the provider from a sequence table when the entity is first persisted; it stays
     * 0 before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private long id;

    /**
     * Checked by JPA on each update; a stale copy fails with an optimistic lock error, which the
     * JPA workspace reports as a version conflict.
     */
    @Version
    private int version;

    private String name;

    @Column(length = 4000)
    private String note;

    private long createDateRaw;

    private long lastModificationRaw;

    /**
     * Both times start at the same instant, so a new entity reads as unmodified since creation.
     */
    public BaseEntity() {
        createDateRaw = System.currentTimeMillis();
        lastModificationRaw = createDateRaw;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getCreateDateRaw() {
        return createDateRaw;
    }

    public long getLastModificationRaw() {
        return lastModificationRaw;
    }

    void setLastModificationRaw(long lastModificationRaw) {
        this.lastModificationRaw = lastModificationRaw;
    }

    public Date getCreateDate() {
        return new Date(createDateRaw);
    }

    public Date getLastModification() {
        return new Date(lastModificationRaw);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unstored entities (id 0) equal only themselves, and entities of different classes never
        // match, even with equal ids.
        if (o == null || o.getClass() != getClass() || id == 0) {
            return false;
        }
        return id == ((BaseEntity) o).id;
    }

    @Override
    public int hashCode() {
        // The hash is the identity hash while the entity is unstored, so it changes once an id is
        // assigned; an entity put into a hash set before its first store is then looked up under a
        // different hash.
        return id == 0 ? System.identityHashCode(this) : Long.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        // Example: an unnamed Link with id 42 prints as "Link 42".
        return name != null ? name : getClass().getSimpleName() + " " + id;
    }
}
