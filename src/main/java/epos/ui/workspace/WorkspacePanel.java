/*
 * Shows the workspace file system in a Swing panel, either as a table of one folder's contents or
 * as a tree, and offers workspace operations as application actions: add folder, add subfolder,
 * rename, remove, import and export of single entities, and dump or restore of the whole database.
 * The table and the tree share one mouse listener, which selects the item under the pointer, opens
 * a context popup and handles double clicks. A file-system listener turns file-system events into
 * table refreshes and tree model events. The selection of the active view sets which actions are
 * enabled. Components must exist before the listener is registered and before the selection check
 * runs, so the constructor calls initComponents first.
 */
package epos.ui.workspace;

import appcore.application.Application;
import appcore.application.ApplicationDescription;
import appcore.io.Writer;

import com.explodingpixels.macwidgets.BottomBar;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.macwidgets.MacIcons;
import com.explodingpixels.widgets.PopdownButton;
import com.explodingpixels.widgets.PopupMenuCustomizer;
import com.google.inject.util.Types;

import epos.Epos;
import epos.ui.Applications;
import epos.ui.EposUI;
import epos.ui.applications.OverviewHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.util.CutCopyPasteUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.util.FileDialogs;
import epos.ui.util.components.EntityTransferable;
import epos.ui.wizard.wizards.ExporterWizard;
import epos.ui.wizard.wizards.ImporterWizard;
import epos.util.DatabaseDumper;
import epos.util.Pair;
import epos.workspace.AbstractWorkspace;
import epos.workspace.BaseEntity;
import epos.workspace.EntityReference;
import epos.workspace.FileSystem;
import epos.workspace.FileSystemEvent;
import epos.workspace.FileSystemException;
import epos.workspace.FileSystemListener;
import epos.workspace.Folder;
import epos.workspace.JPAWorkspace;
import epos.workspace.JPAWorkspaceManager;
import epos.workspace.StorageServiceException;
import epos.workspace.VersionException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;
import epos.workspace.WorkspaceManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Action;
import org.jdesktop.application.Task;

/**
 * Implements both selection listener interfaces, so selection changes in the table and in the tree
 * both end in checkSelectionChanged.
 */
public class WorkspacePanel extends JPanel implements ListSelectionListener, TreeSelectionListener {

    private WorkspaceManager workspaceManager;
    /**
     * Taken from the manager once at construction. Every create, remove and refresh in this panel
     * goes through it.
     */
    private FileSystem fileSystem;
    private JScrollPane mainScroll;
    private WorkspaceTable list;
    private WorkspaceTree tree;
    /**
     * Says which component is in the scroll pane's viewport. It stays null until initComponents
     * calls setView, and getSelected, the popup and every action branch on it.
     */
    private View view;
    private JToggleButton listViewButton;
    private JToggleButton treeViewButton;
    /**
     * The mouse event that last opened the context popup. importData reads its point to find the
     * folder under the cursor, then clears it.
     */
    private MouseEvent popupEvent;

    public enum View {

        LIST, TREE;
    }
    /**
     * One listener instance is added to both the table and the tree, so each handler must check
     * view to know which component sent the event.
     */
    private MouseListener viewMouseListener = new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {
            evaluatePopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            evaluatePopup(e);
        }

        // Runs on both press and release because platforms differ on which of the two is the popup
        // trigger. If the item under the pointer is not already selected, it becomes the only
        // selection. A right-click on an unselected item therefore acts on that item, while a
        // right-click inside a multi-selection keeps the whole selection.
        private void evaluatePopup(MouseEvent e) {
            if (view == View.LIST) {
                int row = list.rowAtPoint(e.getPoint());
                if (!list.getSelectionModel().isSelectedIndex(row)) {
                    list.getSelectionModel().setSelectionInterval(row, row);
                }
            } else {
                TreePath clicked = tree.getPathForLocation(e.getX(), e.getY());
                if (!tree.getSelectionModel().isPathSelected(clicked)) {
                    tree.setSelectionPath(clicked);
                }
            }
            // The selection update above happens on every press and release. Only a popup-trigger
            // event also opens the menu.
            if (e.isPopupTrigger()) {
                openPopup(getSelected(), e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Double clicks are ignored while a cell or node is being edited, so they don't
            // interfere with the in-place editor.
            if (view == View.LIST) {
                if (list.isEditing()) {
                    return;
                }
            } else {
                if (tree.isEditing()) {
                    return;
                }
            }
            // When nothing is selected, it passes the table's parent-folder marker if the selected
            // row holds it, and null otherwise. handleDoubleClick returns at once on null.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                handleDoubleClick(getSelected().size() > 0 ? getSelected().get(0) : ((view == View.LIST && list.getModel().getValueAt(list.getSelectedRow(), 0) == WorkspaceTable.LIST_PARENT_FOLDER) ? WorkspaceTable.LIST_PARENT_FOLDER : null));
            }
        }
    };

    /**
     * Sets up the panel for the given manager. The file system and the workspace are read from the
     * manager here and kept for the life of the panel.
     */
    public WorkspacePanel(WorkspaceManager workspaceManager) {
        this.workspaceManager = workspaceManager;
        this.fileSystem = workspaceManager.getFileSystem();
        // The workspace is captured once and passed to both transfer handlers below.
        Workspace w = workspaceManager.getWorkspace();
        // Must run before the listener is registered and before checkSelectionChanged, because
        // both use list and tree.
        initComponents();
        fileSystem.addFilesystemListener(new FileSystemListener() {

            // The table rebuilds its elements. The tree gets one insert event and then expands the
            // parent's path so the new child is visible.
            public void fileAdded(FileSystemEvent e) {
                WorkspacePanel.this.list.getListModel().updateElements();
                TreeModelEvent tme = createAddEvent(e);
                WorkspacePanel.this.tree.getTreeModel().fileAdded(tme);
                WorkspacePanel.this.tree.expandPath(tme.getTreePath());

            }

            // A change is reported to the tree with the same per-parent grouping that removals
            // use.
            public void fileChanged(FileSystemEvent e) {
                WorkspacePanel.this.list.getListModel().updateElements();
                for (TreeModelEvent tme : createChangeEvents(e)) {
                    WorkspacePanel.this.tree.getTreeModel().fileChanged(tme);
                }
            }

            public void fileRemoved(FileSystemEvent e) {
                WorkspacePanel.this.list.getListModel().updateElements();
                for (TreeModelEvent tme : createRemoveEvents(e)) {
                    WorkspacePanel.this.tree.getTreeModel().fileremoved(tme);
                }
            }

            // A temporary removal updates both views exactly as a permanent removal does.
            public void fileTemporaryRemoved(FileSystemEvent e) {
                WorkspacePanel.this.list.getListModel().updateElements();
                for (TreeModelEvent tme : createRemoveEvents(e)) {
                    WorkspacePanel.this.tree.getTreeModel().fileremoved(tme);
                }
            }

            TreeModelEvent createAddEvent(FileSystemEvent e) {
                // Uses only the first parent's path, so all indices and children in the event are
                // reported under that one parent.
                return new TreeModelEvent(this, fileSystem.getPathTo(e.getParents()[0]), e.getChildIndices(), e.getChildren());
            }

            List<TreeModelEvent> createChangeEvents(FileSystemEvent e) {
                return createRemoveEvents(e);
            }

            // A TreeModelEvent describes children of a single parent, so the entries are grouped
            // by parent. parents[i] is paired with childIndices[i] and children[i]. For example,
            // parents [A,B,A], indices [3,0,1] and children [x,y,z] give an event for A with
            // indices [1,3] and children [z,x], and an event for B with [0] and [y]. If one parent
            // has the same index twice, the later child wins. The order of the events follows
            // HashMap key order.
            List<TreeModelEvent> createRemoveEvents(FileSystemEvent e) {
                ArrayList<TreeModelEvent> events = new ArrayList<TreeModelEvent>();
                Map<Folder, Map<Integer, WorkspaceFile>> byParent = new HashMap<Folder, Map<Integer, WorkspaceFile>>();
                for (int i = 0; i < e.getParents().length; i++) {
                    Folder parent = e.getParents()[i];
                    Map<Integer, WorkspaceFile> m = byParent.get(parent);
                    if (m == null) {
                        m = new HashMap<Integer, WorkspaceFile>();
                        byParent.put(parent, m);
                    }
                    // Guards against index or child arrays shorter than the parents array. The
                    // parent's map was already created above, so that parent can still produce an
                    // event with zero children.
                    if (e.getChildIndices().length > i && e.getChildren().length > i) {
                        m.put(e.getChildIndices()[i], e.getChildren()[i]);
                    } else {
                        Logger.getLogger(getClass()).error("Index out of bounds while creating delete event. Child indices " + Arrays.toString(e.getChildIndices()) + " and children " + Arrays.toString(e.getChildren()) + " Event: " + e);
                    }
                }
                for (Folder parent : byParent.keySet()) {
                    Folder[] path = fileSystem.getPathTo(parent);
                    Map<Integer, WorkspaceFile> m = byParent.get(parent);
                    int[] idx = new int[m.size()];
                    WorkspaceFile[] children = new WorkspaceFile[m.size()];
                    int i = 0;

                    for (Integer index : m.keySet()) {
                        idx[i++] = index;
                    }
                    // Indices are sorted ascending, as TreeModelEvent expects, and children are
                    // then reordered to match them.
                    Arrays.sort(idx);
                    for (int j = 0; j < idx.length; j++) {
                        children[j] = m.get(idx[j]);
                    }

                    events.add(new TreeModelEvent(this, path, idx, children));
                }
                return events;
            }
        });



        // Sets the enabled state of rename, remove and add-subfolder from the current selection
        // before any selection event arrives.
        checkSelectionChanged();
        setFocusable(true);
        // The table and the tree each get their own transfer handler bound to the same workspace
        // and file system. The cut, copy and paste bindings and the data flavor are registered the
        // same way for both.
        list.setTransferHandler(new WorkspaceTransferHandler(list, w, fileSystem));
        CutCopyPasteUtils.registerCutCopyPasteBindings(list, false);
        CutCopyPasteUtils.setCopyEnabled(list, true);
        CutCopyPasteUtils.setCutEnabled(list, true);
        CutCopyPasteUtils.setPasteEnabled(list, true);
        CutCopyPasteUtils.registerDataFlavors(list, EntityTransferable.fileTransferFlavor);
        tree.setTransferHandler(new WorkspaceTransferHandler(tree, w, fileSystem));
        CutCopyPasteUtils.registerCutCopyPasteBindings(tree, false);
        CutCopyPasteUtils.setCopyEnabled(tree, true);
        CutCopyPasteUtils.setCutEnabled(tree, true);
        CutCopyPasteUtils.setPasteEnabled(tree, true);
        CutCopyPasteUtils.registerDataFlavors(tree, EntityTransferable.fileTransferFlavor);
    }

    /**
     * Builds the table and the tree, hooks selection and mouse listeners to both, binds shortcuts,
     * and lays out the scroll pane and the bottom bar.
     */
    private void initComponents() {
        list = new WorkspaceTable(workspaceManager);
        list.getSelectionModel().addListSelectionListener(this);
        list.addMouseListener(viewMouseListener);

        tree = new WorkspaceTree(workspaceManager);
        tree.getSelectionModel().addTreeSelectionListener(this);
        tree.addMouseListener(viewMouseListener);

        // The keys used here match the @Action methods of this class.
        ActionMap m = Applications.getActions(this);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets these shortcuts fire while the table or the tree
        // inside this panel has focus.
        ComponentUtils.registerAction(this, m.get("rename"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ComponentUtils.registerAction(this, m.get("addFolder"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ComponentUtils.registerAction(this, m.get("removeSelected"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        mainScroll = ComponentUtils.createScrollPane();
        mainScroll.getViewport().setBackground(ComponentUtils.BACKGOUND_LIGHTBLUE);
        setLayout(new BorderLayout());
        // The bottom bar must be built before setView, because setView selects the toggle buttons
        // created there.
        add(createBottomBar().getComponent(), BorderLayout.SOUTH);
        add(mainScroll, BorderLayout.CENTER);
        setView(View.LIST);
    }
    private BottomBar bottomBar;

    /**
     * Creates the bar on first call. After construction it returns the one built by
     * initComponents.
     */
    public BottomBar getBottomBar() {
        if (bottomBar == null) {
            createBottomBar();
        }
        return bottomBar;
    }

    /**
     * A single popup menu is reused and rebuilt on every open. The event is stored for importData,
     * and the menu is shown relative to whichever component is active.
     */
    protected void openPopup(java.util.List<WorkspaceFile> selected, MouseEvent e) {
        if (pop == null) {
            pop = new JPopupMenu();
        }
        popupEvent = e;
        createPopup(selected, pop);
        pop.show(view == View.LIST ? list : tree, e.getX(), e.getY());
    }

    /**
     * The open menus come from the view manager for a single selected entity reference, and with
     * null otherwise. The "Show content" submenu is enabled only for a single selected folder and
     * has one item per overview application. The gear button calls this with null, so it always
     * gets a disabled submenu.
     */
    protected void createPopup(java.util.List<WorkspaceFile> selected, JPopupMenu pop) {
        ActionMap actions = Applications.getActions(this);
        pop.removeAll();
        Pair<JMenuItem, JMenu> open = null;
        if (selected != null && selected.size() == 1 && selected.get(0) instanceof EntityReference) {
            open = EposUI.getInstance().getViewManager().getOpenMenus(((EntityReference) selected.get(0)).getReference());
        } else {
            open = EposUI.getInstance().getViewManager().getOpenMenus(null);
        }

        JMenu openFolder = new JMenu("Show content");
        openFolder.setEnabled(false);
        if (selected != null && selected.size() == 1 && selected.get(0) instanceof Folder) {
            openFolder.setEnabled(true);
            final Folder f = (Folder) selected.get(0);
            final OverviewHandler oh = InstanceFactory.getInstance().get(OverviewHandler.class);
            for (final ApplicationDescription app : oh.getApplications()) {
                JMenuItem item = ComponentUtils.createMenuItem(app.getName());
                item.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent actionEvent) {
                        Application application = oh.showOverview(app);
                        if (application != null) {
                            try {
                                // The folder is refreshed from the workspace so the application
                                // gets its current state. On StorageServiceException the folder
                                // captured when the menu was built is passed instead.
                                Folder fresh = workspaceManager.getWorkspace().refresh(Arrays.asList(f)).get(0);
                                application.setData(fresh);
                            } catch (StorageServiceException e) {
                                application.setData(f);
                            }
                        }
                    }
                });
                openFolder.add(item);
            }
        }
        pop.add(open.first);
        pop.add(open.second);
        pop.add(openFolder);
        pop.addSeparator();
        pop.add(ComponentUtils.createPopupItem(actions.get("importData")));
        pop.add(ComponentUtils.createPopupItem(actions.get("exportData")));
        pop.addSeparator();
        pop.add(ComponentUtils.createPopupItem(actions.get("addFolder")));
        pop.add(ComponentUtils.createPopupItem(actions.get("addSubFolder")));
        pop.add(ComponentUtils.createPopupItem(actions.get("rename")));
        pop.add(ComponentUtils.createPopupItem(actions.get("removeSelected")));
    }
    private JPopupMenu pop;

    /**
     * Chooses the target folder in this order: the global root, then the table's current folder,
     * then a folder on the row under the popup point. In the tree view it takes the nearest folder
     * on the selection path, walking from the selected node toward the root, and the node itself
     * counts if it is a folder.
     */
    @org.jdesktop.application.Action
    public void importData() {
        Folder f = fileSystem.getPathTo(null)[0]; //global root folder

        if (view == View.LIST) {
            if (list.getListModel().folder != null) {
                f = list.getListModel().folder;
            }

            if (popupEvent != null) {
                // rowAtPoint gives -1 outside any row, which fails the check below and keeps the
                // folder chosen earlier.
                int row = list.rowAtPoint(popupEvent.getPoint());
                // Row 0 counts only while the list shows the root; in any other folder it is the
                // ".." row.
                if (row > 0 || (row >= 0 && list.getListModel().folder == null)) {
                    WorkspaceFile file = (WorkspaceFile) list.getListModel().getValueAt(row, 0);
                    if (file instanceof Folder) {
                        f = (Folder) file;
                    }
                }
            }

        } else {
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                for (int i = path.getPathCount() - 1; i >= 0; i--) {
                    if (path.getPathComponent(i) instanceof Folder) {
                        f = (Folder) path.getPathComponent(i);
                        break;
                    }
                }
            }
        }
        // The position of a popup is used once, by the import it opened.
        popupEvent = null;
        try {
            // If the refresh fails, only a warning is logged and the folder as found above is
            // passed to the wizard.
            f = fileSystem.refreshFiles(Arrays.asList(f)).get(0);
        } catch (FileSystemException e) {
            Logger.getLogger(getClass()).warn("Unable to refresh directory!");
        }
        ImporterWizard.show(this, null, f);
    }

    /**
     * Exports the selected entities through the exporter wizard. The type is the exact class of
     * the first selected entity, and it returns silently when nothing is selected or the first
     * item is not an entity reference.
     */
    @org.jdesktop.application.Action
    public void exportData() {
        java.util.List<WorkspaceFile> selected = null;
        if (view == View.LIST) {
            selected = list.getSelected();
        } else {
            selected = tree.getSelected();
            // In the tree view the selection is first passed through
            // AbstractWorkspace.reduceToHighestElements.
            selected = AbstractWorkspace.reduceToHighestElements(selected);

        }
        if (selected == null || selected.size() <= 0) {
            return;
        }
        WorkspaceFile file = selected.get(0);
        if (!(file instanceof EntityReference)) {
            return;
        }

        final Class baseClass = ((EntityReference) file).getReference().getClass();

        Writer writer = Epos.getEpos().getCore().getWriterHandler().getWriter(File.class, Types.listOf(baseClass));
        if (writer == null) {
            writer = Epos.getEpos().getCore().getWriterHandler().getWriter(File.class, baseClass);
        }


        java.util.List<BaseEntity> data = new ArrayList<BaseEntity>();
        // Entries that are not entity references are skipped. The check uses exact class equality,
        // so a subclass of the first entity's class counts as a different type and aborts the
        // whole export.
        for (WorkspaceFile workspaceFile : selected) {
            if (workspaceFile instanceof EntityReference) {
                BaseEntity entity = ((EntityReference) workspaceFile).getReference();
                data.add(entity);
                if (!entity.getClass().equals(baseClass)) {
                    DialogUtils.showErrorMessage(this, "Not the same type", "Looks like you have selected multiple types to be exported. Currently we can only export one at a time. Please change your selection and try again.");
                    return;
                }
            }
        }
        ExporterWizard.show(this, baseClass, data);
    }

    /**
     * Works only for a JPAWorkspaceManager. A returned Task is run by the application framework,
     * while a null return, after the error dialog or a cancelled save dialog, runs nothing.
     */
    @org.jdesktop.application.Action
    public Task exportAllData() {
        if (!(workspaceManager instanceof JPAWorkspaceManager)) {
            DialogUtils.showErrorMessage(this, "No Database Workspace", "Sorry, but you are currently using the embedded mode, there is no database.");
            return null;
        }
        // The filter shows directories and files ending in ".xml".
        final File file = FileDialogs.showSaveDialog(null, new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".xml");
            }

            @Override
            public String getDescription() {
                return ".xml - Epos database dump";
            }
        });
        if (file != null) {
            return new EposTask(this, "Exporting Workspace", "Dumping the whole workspace") {

                @Override
                protected Object doInBackground() throws Exception {
                    File target = file;
                    // Adds the extension when it is missing, so "backup" becomes "backup.xml" in
                    // the same directory.
                    if (!target.getName().endsWith(".xml")) {
                        target = new File(target.getParentFile(), target.getName() + ".xml");
                    }
                    setMessage("Exporting Workspace");
                    JPAWorkspace ws = (JPAWorkspace) workspaceManager.getWorkspace();
                    // A new entity manager is created from the workspace's database factory for
                    // the dump.
                    EntityManager manager = ws.getDBFactory().createManager();
                    DatabaseDumper.dumpDerbyDatabase(((JPAWorkspaceManager) workspaceManager).getDatabaseConfiguration(), manager, target);
                    setMessage("Done");
                    return null; 
                }

                @Override
                protected void failed(Throwable throwable) {
                    super.failed(throwable); 
                    DialogUtils.showErrorMessage(getParentComponent(), "Export Error", "Error while exporting the workspace " + throwable.getMessage());
                }
            };
        }
        return null;
    }

    /**
     * Replaces the database contents with a chosen dump, after a yes/no confirmation, and only for
     * a JPAWorkspaceManager. Answering anything but OK returns null and nothing runs.
     */
    @org.jdesktop.application.Action
    public Task importAllData() {
        if (!(workspaceManager instanceof JPAWorkspaceManager)) {
            DialogUtils.showErrorMessage(this, "No Database Workspace", "Sorry, but you are currently using the embedded mode, there is no database.");
            return null;
        }
        if (DialogUtils.showQuestionYesNo(this, "Worksapce import", "You are about to import a worksapce dump. This will drop and delete all data in your current workspace before the new data is loaded. Are you sure ?", null) != DialogUtils.OK_OPTION) {
            return null;
        }

        final File[] files = FileDialogs.showOpenFileDialog(null, false, new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".xml");
            }

            @Override
            public String getDescription() {
                return ".xml - Epos database dump";
            }
        }, false);
        // Exactly one file must be chosen. A cancelled dialog or any other count returns null.
        if (files != null && files.length == 1) {
            return new EposTask(this, "Importing Workspace", "Importing Workspace dump") {

                @Override
                protected Object doInBackground() throws Exception {
                    setMessage("Importing Workspace");
                    JPAWorkspace ws = (JPAWorkspace) workspaceManager.getWorkspace();
                    EntityManager manager = ws.getDBFactory().createManager();
                    DatabaseDumper.importDerbyDatabase(((JPAWorkspaceManager) workspaceManager).getDatabaseConfiguration(), manager, files[0]);
                    // The workspace is cleared only after the import call returns without
                    // throwing.
                    ws.clear();
                    setMessage("Done");
                    return null;  
                }

                @Override
                protected void succeeded(Object result) {
                    super.succeeded(result);
                    list.getListModel().setFolder(null);
                    tree.getTreeModel().fileChanged(new TreeModelEvent(this, new TreePath(AbstractWorkspace.ROOT)));
                }

                @Override
                protected void failed(Throwable throwable) {
                    super.failed(throwable); 
                    DialogUtils.showErrorMessage(getParentComponent(), "Export Error", "Error while exporting the workspace " + throwable.getMessage());
                }
            };
        }
        return null;
    }

    /**
     * Stores the bar in bottomBar and fills it with the add and remove buttons, the list and tree
     * toggles, and a gear popdown. The two view toggles share one ButtonGroup, so selecting one
     * deselects the other.
     */
    private BottomBar createBottomBar() {
        bottomBar = new BottomBar(BottomBarSize.LARGE);
        ActionMap m = Applications.getActions(this);
        JButton addButton = ComponentUtils.createToolbarButton(m.get("addFolder"), ComponentUtils.ButtonPosition.LEFT);
        JButton removeButton = ComponentUtils.createToolbarButton(m.get("removeSelected"), ComponentUtils.ButtonPosition.RIGHT);
        ButtonGroup group = new ButtonGroup();
        group.add(removeButton);
        group.add(addButton);


        listViewButton = ComponentUtils.makeToolbarButton(new JToggleButton(m.get("showList")), ComponentUtils.ButtonPosition.LEFT);
        listViewButton.setIcon(new ImageIcon(getClass().getResource("/epos/ui/workspace/resources/listIcon.png")));
        treeViewButton = ComponentUtils.makeToolbarButton(new JToggleButton(m.get("showTree")), ComponentUtils.ButtonPosition.RIGHT);
        treeViewButton.setIcon(new ImageIcon(getClass().getResource("/epos/ui/workspace/resources/treeIcon.png")));
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(listViewButton);
        viewGroup.add(treeViewButton);

        // The gear menu is built by createPopup with a null selection, so it never offers
        // entity-specific open items.
        PopdownButton popdownButton = ComponentUtils.makeToolbarPopdownButton(MacIcons.GEAR, new PopupMenuCustomizer() {

            public void customizePopup(JPopupMenu pop) {
                createPopup(null, pop);
            }
        });
        bottomBar.addComponentToLeft(addButton, 0);
        bottomBar.addComponentToLeft(removeButton);
        bottomBar.addComponentToCenter(listViewButton, 0);
        bottomBar.addComponentToCenter(treeViewButton, 0);
        bottomBar.addComponentToRight(popdownButton.getComponent());
        return bottomBar;
    }

    public View getView() {
        return view;
    }

    /**
     * A null view is ignored. The "view" property change fires before the viewport is switched,
     * and the matching toggle is selected so the bar stays in step when the view is set in code.
     */
    public void setView(View view) {
        if (view == null) {
            return;
        }
        View previousView = this.view;
        this.view = view;
        firePropertyChange("view", previousView, view);
        if (view == View.LIST) {
            mainScroll.setViewportView(list);
            listViewButton.setSelected(true);
        } else if (view == View.TREE) {
            mainScroll.setViewportView(tree);
            treeViewButton.setSelected(true);
        }
    }

    @org.jdesktop.application.Action
    public void showList() {
        setView(View.LIST);
    }

    @org.jdesktop.application.Action
    public void showTree() {
        setView(View.TREE);
    }

    /**
     * Creates a folder named "<unnamed>" and starts in-place editing so the user can name it. In
     * the table it goes into the table's current folder. In the tree the search starts at the
     * parent of the selected node (pathCount-2) and walks upward, so selecting a folder creates a
     * sibling, not a child. With no selection, or no folder ancestor, the parent is null.
     */
    @org.jdesktop.application.Action
    public void addFolder() {
        Folder f = new Folder("<unnamed>");
        try {
            if (view == View.LIST) {
                f = fileSystem.createFiles(Arrays.asList(f), list.getListModel().folder).get(0);
            } else {
                TreePath path = tree.getSelectionPath();
                if (path != null) {
                    boolean added = false;
                    for (int i = path.getPathCount() - 2; i >= 0; i--) {
                        if (path.getPathComponent(i) instanceof Folder) {
                            f = fileSystem.createFiles(Arrays.asList(f), (Folder) path.getPathComponent(i)).get(0);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        f = fileSystem.createFiles(Arrays.asList(f), null).get(0);
                    }
                } else {
                    f = fileSystem.createFiles(Arrays.asList(f), null).get(0);
                }
            }

            //start editing
            if (view == View.LIST) {
                list.getListModel().updateElements();
                list.editCellAt(list.getListModel().getRowIndex(f), 0, null);
            } else if (view == View.TREE) {
                // In the tree the file is refreshed before its tree path is looked up for editing.
                f = fileSystem.refreshFiles(Arrays.asList(f)).get(0);
                tree.startEditingAtPath(tree.getTreeModel().getPath(f));
            }

        } catch (FileSystemException e) {
            e.printStackTrace();
        } catch (VersionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a folder named "<unnamed>" inside the first selected item when that item is a
     * folder. Otherwise it falls back to the same parent rules as addFolder. The selection must
     * not be empty, because get(0) is called without a check; checkSelectionChanged enables this
     * action only when exactly one folder is selected.
     */
    @org.jdesktop.application.Action
    public void addSubFolder() {
        Folder f = new Folder("<unnamed>");
        java.util.List<WorkspaceFile> selected = getSelected();
        final Folder parent = selected.get(0) instanceof Folder ? (Folder) selected.get(0) : null;
        try {
            if (view == View.LIST) {
                // The table first moves into the parent folder, so the new row is among the shown
                // rows and can be edited in place.
                if (parent != null) {
                    list.getListModel().setFolder(parent);
                }
                f = fileSystem.createFiles(Arrays.asList(f), parent != null ? parent : list.getListModel().folder).get(0);
            } else {

                if (parent != null) {
                    f = fileSystem.createFiles(Arrays.asList(f), parent).get(0);
                } else {
                    TreePath path = tree.getSelectionPath();
                    if (path != null) {
                        boolean added = false;
                        for (int i = path.getPathCount() - 2; i >= 0; i--) {
                            if (path.getPathComponent(i) instanceof Folder) {
                                f = fileSystem.createFiles(Arrays.asList(f), (Folder) path.getPathComponent(i)).get(0);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            f = fileSystem.createFiles(Arrays.asList(f), null).get(0);
                        }
                    } else {
                        f = fileSystem.createFiles(Arrays.asList(f), null).get(0);
                    }
                }
            }

            //start editing
            if (view == View.LIST) {
                list.getListModel().updateElements();
                list.editCellAt(list.getListModel().getRowIndex(f), 0, null);
            } else if (view == View.TREE) {
                f = fileSystem.refreshFiles(Arrays.asList(f)).get(0);
                tree.startEditingAtPath(tree.getTreeModel().getPath(f));
            }

        } catch (FileSystemException e) {
            e.printStackTrace();
        } catch (VersionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when exactly one item is selected. In the table the triggering ActionEvent is
     * passed to editCellAt as the edit event.
     */
    @org.jdesktop.application.Action
    public void rename(ActionEvent e) {
        if (getSelected().size() != 1) {
            return;
        }
        WorkspaceFile f = getSelected().get(0);
        if (view == View.LIST) {
            list.editCellAt(list.getListModel().getRowIndex(f), 0, e);
        } else if (view == View.TREE) {
            tree.startEditingAtPath(tree.getTreeModel().getPath(f));
        }
    }

    @org.jdesktop.application.Action
    public void removeSelected() {
        java.util.List<WorkspaceFile> selected = getSelected();
        if (selected == null || selected.size() <= 0) {
            return;
        }
        // The table's parent-folder marker is dropped from the selection, so it is never deleted
        // and is not counted in the confirmation message.
        selected.remove(WorkspaceTable.LIST_PARENT_FOLDER);
        if (DialogUtils.showQuestionYesNo(this, "Delete", "Do you want to delete the " + selected.size() + " selected entries and their content?", null) != DialogUtils.OK_OPTION) {
            return;
        }
        try {
            fileSystem.removeFiles(selected);
        } catch (FileSystemException e) {
            e.printStackTrace();
        } catch (VersionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the selection of whichever view is active.
     */
    public java.util.List<WorkspaceFile> getSelected() {
        if (view == View.LIST) {
            return list.getSelected();
        } else {
            return tree.getSelected();
        }

    }

    /**
     * The argument is only checked for null; the target itself is taken from the current
     * selection. When exactly one entity reference with a non-null entity is selected, it runs the
     * action of the view manager's first open item. Folders and the parent marker get no other
     * handling here.
     */
    public void handleDoubleClick(WorkspaceFile clicked) {
        if (clicked == null) {
            return;
        }
        if (getSelected().size() == 1) {
            WorkspaceFile f = getSelected().get(0);
            if (f instanceof EntityReference) {
                BaseEntity selected = ((EntityReference) f).getReference();
                if (selected == null) {
                    return;
                }
                Pair<JMenuItem, JMenu> menus = EposUI.getInstance().getViewManager().getOpenMenus(selected);
                if (menus.first != null && menus.first.getAction() != null) {
                    menus.first.getAction().actionPerformed(null);
                }
            }

        }
    }

    public void valueChanged(ListSelectionEvent e) {
        checkSelectionChanged();
    }

    public void valueChanged(TreeSelectionEvent e) {
        checkSelectionChanged();
    }

    /**
     * The second block overrides the rename setting from the first. The result: rename is enabled
     * only for exactly one item, remove for one or more, and add-subfolder only for exactly one
     * folder. For example, with 3 items selected, remove is on while rename and add-subfolder are
     * off.
     */
    protected void checkSelectionChanged() {
        ActionMap m = Applications.getActions(this);

        java.util.List s = getSelected();
        if (s.size() == 0) {
            m.get("rename").setEnabled(false);
            m.get("removeSelected").setEnabled(false);
        } else {
            m.get("rename").setEnabled(true);
            m.get("removeSelected").setEnabled(true);
        }
        if (s.size() == 1) {
            m.get("rename").setEnabled(true);
            m.get("addSubFolder").setEnabled(s.get(0) instanceof Folder);
        } else {
            m.get("rename").setEnabled(false);
            m.get("addSubFolder").setEnabled(false);
        }
    }
}
