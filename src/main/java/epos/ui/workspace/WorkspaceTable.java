/*
 * Shows one folder of the workspace file system as a headerless single-column table where files
 * can be browsed, renamed, copied and moved. The nested TableModel caches the folder's children,
 * or the root elements when no folder is set, and puts a shared ".." marker in row 0 inside a
 * folder. Double-clicking a folder or the marker changes the model's folder and reloads it. During
 * a drag, the hovered folder is kept in overFolder; a highlighter paints that row dark, and on
 * drop it becomes the destination after being re-read from the workspace. importData copies files,
 * or checks every file before moving them.
 */
package epos.ui.workspace;

import epos.ui.util.ComponentUtils;
import epos.workspace.AbstractWorkspace;
import epos.workspace.FileSystem;
import epos.workspace.FileSystemException;
import epos.workspace.Folder;
import epos.workspace.StorageServiceException;
import epos.workspace.VersionException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.WorkspaceManager;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

/**
 * List displaying content of folder passed to the constructor
 *
 */
public class WorkspaceTable extends JXTable implements WorkspaceFileProvider {

    /**
     * Sentinel compared by identity and never stored in the file system. It is left out of
     * selections, cannot be renamed and is never a drop target.
     */
    static final Folder LIST_PARENT_FOLDER = new Folder("..");
    /**
     * Model of the list
     */
    private TableModel listModel;
    /**
     * Folder that should be highlighted when displaying drag-over indicator
     */
    private Folder overFolder;
    /**
     * Instance of the workspace used to retrieve file informations
     */
    private Workspace workspace;
    /**
     * Instance of file system used to create copies of files
     */
    private FileSystem fileSystem;

    public WorkspaceTable(final WorkspaceManager workspaceManager) {
        // The model starts with no folder, so its constructor loads the root elements at once.
        super(new TableModel(workspaceManager.getFileSystem()));
        workspace = workspaceManager.getWorkspace();
        fileSystem = workspaceManager.getFileSystem();
        ComponentUtils.makeTable(WorkspaceTable.this, ComponentUtils.BACKGOUND_LIGHTBLUE);
        listModel = (TableModel) getModel();

        setTableHeader(null);
        addHighlighter(new ColorHighlighter() {

            @Override
            protected void applyBackground(Component renderer, ComponentAdapter adapter) {
                // Identity test, so only the exact object getOver stored is darkened. Resetting
                // with getOver at (-1,-1) sets overFolder to the displayed folder, which is not
                // one of its own rows, so the highlight clears.
                if (adapter.getValue() == overFolder) {
                    renderer.setBackground(ComponentUtils.DARK);
                }
            }
        });
        addHighlighter(WorkspaceConstants.createIconifier(workspaceManager));


        // The same editor serves as table editor and as default for Object columns; the single
        // column's class is Object, so renames go through it to TableModel.setValueAt.
        DefaultCellEditor listEditor = WorkspaceConstants.createCellEditor();
        setCellEditor(listEditor);
        setDefaultEditor(Object.class, listEditor);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks during an edit are ignored, so a double-click cannot change folder while
                // a name is being typed.
                if (isEditing()) {
                    return;
                }
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    int idx = WorkspaceTable.this.rowAtPoint(e.getPoint());
                    if (idx >= 0) {
                        WorkspaceFile file = (WorkspaceFile) listModel.getValueAt(idx, 0);
                        // Row 0 holds the marker only when a folder is set, so getParent() is
                        // called on a non-null folder here.
                        if (file == LIST_PARENT_FOLDER) {
                            listModel.setFolder(listModel.folder.getParent());
                        } else if (file instanceof Folder) {
                            listModel.setFolder((Folder) file);
                        }
                    }
                }
            }
        });

        setDragEnabled(true);
        setDropTarget(new DropTarget(WorkspaceTable.this, new WorkspaceDropTargetListener(this, workspaceManager) {

            @Override
            public Folder getOver(Point location) {
                int i = rowAtPoint(location);
                // Scrolls a 40x40 square centred on the cursor into view, so dragging near an edge
                // scrolls the table.
                scrollRectToVisible(new Rectangle(location.x - 20, location.y - 20, 40, 40));
                if (i >= 0) {
                    WorkspaceFile f = (WorkspaceFile) getListModel().getValueAt(i, 0);
                    // Only a real folder row becomes the target. Hovering a file, the ".." row or
                    // empty space targets the displayed folder; at root that is null. For example,
                    // point (-1,-1) gives row -1, so overFolder becomes listModel.folder.
                    if (f instanceof Folder && f != LIST_PARENT_FOLDER) {
                        overFolder = (Folder) f;
                        repaint();
                        return overFolder;
                    }
                }
                overFolder = listModel.folder;
                repaint();
                return overFolder;
            }

            @Override
            public Folder getOverDrop(Point location) {
                getOver(location);
                if (overFolder != null) {
                    try {
                        // Re-reads the target by id so the drop uses its current stored state. If
                        // a StorageServiceException occurs, the cached instance is kept.
                        overFolder = (Folder) workspace.find(overFolder.getId());
                    } catch (StorageServiceException e) {
                        e.printStackTrace();
                    }
                }
                return overFolder;
            }
        }));
    }

    /**
     * Maps each selected row index through the model, then drops the ".." marker. The result is
     * empty when nothing is selected.
     */
    public List<WorkspaceFile> getSelected() {
        Object[] selected = null;
        int[] rows = getSelectedRows();
        selected = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selected[i] = getListModel().getValueAt(rows[i], 0);
        }
        List<WorkspaceFile> s = new ArrayList<WorkspaceFile>();
        for (int i = 0; i < selected.length; i++)
            if (selected[i] != LIST_PARENT_FOLDER)
                s.add((WorkspaceFile) selected[i]);
        return s;
    }

    /**
     * Imports into the displayed folder, which is null at root.
     */
    public boolean importData(List<? extends WorkspaceFile> files, int copyFlag) {
        Folder parent = getListModel().folder;
        return importData(files, parent, copyFlag);
    }

    /**
     * ACTION_COPY copies every file. ACTION_MOVE first checks every file with canMoveFile and
     * moves none if any check fails. Any other flag, or an exception (which is logged), returns
     * false.
     */
    public boolean importData(List<? extends WorkspaceFile> files, Folder parent, int copyFlag) {
        try {
            if (copyFlag == DnDConstants.ACTION_COPY) {
                fileSystem.copyFiles(files, parent);
                return true;
            }
            if (copyFlag == DnDConstants.ACTION_MOVE) {
                for (WorkspaceFile file : files) {
                    if (!AbstractWorkspace.canMoveFile(file, parent)) {
                        return false;
                    }
                }
                fileSystem.moveFiles(files, parent);
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Error while copy data ", e);
            return false;
        }
    }

    /**
     * Returns model of the list
     */
    public TableModel getListModel() {
        return listModel;
    }

    /**
     * Holds the displayed folder and a cached list of its contents. Row numbers are shifted by one
     * inside a folder to make room for the ".." marker.
     */
    public static class TableModel extends AbstractTableModel {

        private List elements;
        /**
         * current displayed folder (if elements from folder are displayed null
         * means root)
         */
        Folder folder;
        private FileSystem fileSystem;
        private static final long serialVersionUID = -7964738150946062967L;

        public TableModel(FileSystem fileSystem) {
            this.fileSystem = fileSystem;
            updateElements();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            // Inside a folder the ".." row comes first, then the cached elements getValueAt reads.
            return folder != null ? elements.size() + 1 : elements.size();
        }

        /**
         * Inside a folder the list index is shifted by one: the element at index 2 is row 3. An
         * absent object gives -1 at root but 0, the ".." row, inside a folder.
         */
        public int getRowIndex(Object o) {
            if (folder != null) {
                return elements.indexOf(o) + 1;
            } else {
                return elements.indexOf(o);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The ".." row stands for the parent folder and cannot be renamed.
            return getValueAt(rowIndex, columnIndex) != LIST_PARENT_FOLDER;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Refreshes the file before renaming so the save starts from its stored state. A
            // FileSystemException or VersionException is printed and no update event fires.
            WorkspaceFile file = (WorkspaceFile) getValueAt(rowIndex, 0);
            try {
                file = fileSystem.refreshFiles(Arrays.asList(file)).get(0);
                file.setName(value.toString());
                fileSystem.saveFiles(Arrays.asList(file));
                fireTableCellUpdated(rowIndex, columnIndex);
            } catch (FileSystemException e) {
                e.printStackTrace();
            } catch (VersionException e) {
                e.printStackTrace();
            }


        }

        @Override
        public Object getValueAt(int index, int columnIndex) {
            // A negative index, such as rowAtPoint's -1, yields null instead of throwing.
            if (index < 0) {
                return null;
            }
            if (elements != null) {
                if (folder == null) {
                    return elements.get(index);
                } else {
                    if (index == 0) {
                        return LIST_PARENT_FOLDER;
                    } else {
                        return elements.get(index - 1);
                    }
                }
            }
            return null;
        }

        /**
         * Reloads the cache and always fires a full data change. Without a file system the list is
         * empty and the error logs the registered manager. Inside a folder the folder is refreshed
         * first; a null result switches the model to root. On FileSystemException the previous
         * list is kept, and a null list becomes empty.
         */
        protected void updateElements() {
            if (fileSystem == null) {
                elements = Collections.EMPTY_LIST;
                Logger.getLogger(getClass()).error("No FileSystem specified ! The workspace manager is " + InstanceFactory.getInstance().get(WorkspaceManager.class));
                return;
            }
            if (folder == null) {
                elements = fileSystem.getRootElements();
            } else {
                try {
                    folder = fileSystem.refreshFiles(Arrays.asList(folder)).get(0);
                    if (folder == null) {
                        elements = fileSystem.getRootElements();
                    } else {
                        elements = folder.list();
                    }
                } catch (FileSystemException e) {
                    e.printStackTrace();
                }
            }
            if (elements == null) {
                elements = Collections.EMPTY_LIST;
            }
            fireTableDataChanged();
        }

        /**
         * Null means root. The contents are reloaded at once.
         */
        public void setFolder(Folder folder) {
            this.folder = folder;
            updateElements();
        }
    }
}
