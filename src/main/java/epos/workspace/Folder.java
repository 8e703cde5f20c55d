package epos.workspace;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * A workspace folder. Its children are listed in id order, the order file system events refer to.
 */
@Entity
public class Folder extends WorkspaceFile {

    private static final long serialVersionUID = 1L;

    /**
     * This is the inverse side. A child is filed by setting its parent; adding to this list alone
     * stores nothing.
     */
    @OneToMany(mappedBy = "parent")
    @OrderBy("id")
    private List<WorkspaceFile> children = new ArrayList<WorkspaceFile>();

    protected Folder() {
    }

    public Folder(String name) {
        setName(name);
    }

    public List<WorkspaceFile> list() {
        // Callers always get a list, never null.
        if (children == null) {
            children = new ArrayList<WorkspaceFile>();
        }
        return children;
    }

    /**
     * All files below this folder, each folder followed by its own content.
     */
    public List<WorkspaceFile> listFilesRecursive() {
        // Pre-order, e.g. A, A/x, A/x/y, B.
        List<WorkspaceFile> files = new ArrayList<WorkspaceFile>();
        for (WorkspaceFile file : list()) {
            files.add(file);
            if (file instanceof Folder) {
                files.addAll(((Folder) file).listFilesRecursive());
            }
        }
        return files;
    }

    @Override
    WorkspaceFile copy() {
        // Shallow: children are not copied, and the copy has id 0 until stored.
        Folder f = new Folder(getName());
        f.setNote(getNote());
        return f;
    }
}
