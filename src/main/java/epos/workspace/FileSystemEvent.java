package epos.workspace;

import java.util.Arrays;

/**
 * Parallel arrays: the i-th child sits at index i in the list of the i-th parent (null = root).
 */
public class FileSystemEvent {

    /**
     * All three arrays have the same length, one entry per changed file.
     */
    private final Folder[] parents;
    private final int[] childIndices;
    private final WorkspaceFile[] children;

    public FileSystemEvent(Folder[] parents, int[] childIndices, WorkspaceFile[] children) {
        // The arrays are kept as given, not copied, so later changes by the caller show in the
        // event.
        this.parents = parents;
        this.childIndices = childIndices;
        this.children = children;
    }

    public Folder[] getParents() {
        return parents;
    }

    public int[] getChildIndices() {
        return childIndices;
    }

    public WorkspaceFile[] getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "FileSystemEvent parents " + Arrays.toString(parents) + " indices " + Arrays.toString(childIndices)
                + " children " + Arrays.toString(children);
    }
}
