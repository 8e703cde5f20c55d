/*
 * Lets a view expose its selected workspace files and accept files copied or moved into a folder.
 */
package epos.ui.workspace;

import epos.workspace.Folder;
import epos.workspace.WorkspaceFile;

import java.util.List;

public interface WorkspaceFileProvider {
    
    List<WorkspaceFile> getSelected();
    
    boolean importData(List<? extends WorkspaceFile> files, int copyFlag);
    
    boolean importData(List<? extends WorkspaceFile> files, Folder parent, int copyFlag);
    
}
