package epos.workspace;

import java.util.List;

/**
 * The workspace tree of folders and entity references. A null parent stands for the root.
 */
public interface FileSystem {

    void addFilesystemListener(FileSystemListener listener);

    List<WorkspaceFile> getRootElements();

    /**
     * The folders from ROOT down to f; [ROOT] for null.
     */
    Folder[] getPathTo(Folder f);

    <T extends WorkspaceFile> List<T> createFiles(List<T> files, Folder parent) throws FileSystemException, VersionException;

    /**
     * The stored state of each file, null for one that no longer exists.
     */
    <T extends WorkspaceFile> List<T> refreshFiles(List<T> files) throws FileSystemException;

    void saveFiles(List<WorkspaceFile> files) throws FileSystemException, VersionException;

    void removeFiles(List<WorkspaceFile> files) throws FileSystemException, VersionException;

    /**
     * Copies go under target; null is the root.
     */
    List<WorkspaceFile> copyFiles(List<? extends WorkspaceFile> files, Folder target) throws FileSystemException, VersionException;

    /**
     * Listeners see a move as fileTemporaryRemoved, followed by an addition under target.
     */
    void moveFiles(List<? extends WorkspaceFile> files, Folder target) throws FileSystemException, VersionException;
}
