package epos.workspace;

/**
 * File system changes, delivered on the Swing event thread.
 */
public interface FileSystemListener {

    void fileAdded(FileSystemEvent e);

    void fileChanged(FileSystemEvent e);

    /**
     * Unlike fileTemporaryRemoved, these files do not come back.
     */
    void fileRemoved(FileSystemEvent e);

    /**
     * The files leave their parents to be added elsewhere (the first half of a move).
     */
    void fileTemporaryRemoved(FileSystemEvent e);
}
