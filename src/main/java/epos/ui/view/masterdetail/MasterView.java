/*
 * Abstract master table view that lists workspace entities of one base type and acts on the
 * selected rows. getComponent builds the Swing table once, over a JPAIdEventList that reads either
 * from the workspace or from a parent EventList. Lock and unlock calls bracket bulk changes (the
 * list's blocker, filtering, background tasks, and the panel being shown or hidden). Row selection
 * feeds the bound singleSelection property and a status label, while popups, double clicks and key
 * bindings reach the @Action methods through the application's ActionMap. A workspace listener
 * copies saved and removed entities of the base type into the parent list under that list's write
 * lock.
 */
package epos.ui.view.masterdetail;

import appcore.application.Application;
import appcore.application.ApplicationDescription;
import appcore.application.ApplicationHandler;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import epos.Epos;
import epos.Preferences;
import epos.algo.AlgorithmDescription;
import epos.algo.AlgorithmHandler;
import epos.ui.EposUI;
import epos.ui.ViewManager;
import epos.ui.applications.jobs.AlgorithmApplication;
import epos.ui.util.ComponentUtils;
import epos.ui.util.CutCopyPasteUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.EntityTableFormat;
import epos.ui.util.EposTask;
import epos.ui.util.components.EntityProvider;
import epos.ui.util.components.EntityTransferHandler;
import epos.ui.util.components.EntityTransferable;
import epos.ui.util.tables.TableFilterView;
import epos.ui.util.tables.TableUtils;
import epos.ui.view.ApplicationContainer;
import epos.ui.wizard.wizards.ExporterWizard;
import epos.util.DelegateList;
import epos.util.JPAEventList;
import epos.util.JPAIdEventList;
import epos.util.Pair;
import epos.workspace.BaseEntity;
import epos.workspace.StorageService;
import epos.workspace.StorageServiceEvent;
import epos.workspace.StorageServiceException;
import epos.workspace.StorageServiceListener;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Action;
import org.jdesktop.application.Task;
import org.jdesktop.beans.AbstractBean;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXSearchField;

/**
 * Subclasses supply the columns through createTableFormat. The view passes itself as the entity
 * provider to the table's transfer handler.
 */
public abstract class MasterView<T extends BaseEntity> extends AbstractBean implements EntityProvider<T> {

    protected Logger log = Logger.getLogger(getClass());

    /**
     * Backs the table model, sorting, filtering and the status count. Table row indices are used
     * directly as indices into this list.
     */
    private JPAIdEventList<T> entities;

    protected JTable table;
    /**
     * The entity in the only selected row, or null when no row or several rows are selected.
     * Published as the bound property "singleSelection".
     */
    private T singleSelection;
    private EventTableModel<T> tableModel;
    private JPanel mainPanel;

    protected Workspace workspace;
    private JTextField searchField;
    /**
     * Used to build id lists, to pick out relevant workspace events with isAssignableFrom, and as
     * the exporter's type filter.
     */
    private final Class<? extends T> baseClass;
    private TableFilterView filterView;
    private AlgorithmHandler algorithmHandler;
    /**
     * Cache read by runAlgorithm. When checkForAlgorithms is true it is rebuilt from the selection
     * on every call; when false, a list given to setAvailableAlgorithms is kept.
     */
    private List<AlgorithmDescription> availableAlgorithms;
    private boolean checkForAlgorithms = true;
    private JXBusyLabel statusLabel;
    /**
     * Gates the context menu in both the table's and the scroll pane's mouse listeners.
     */
    private boolean openPopup = true;
    private JScrollPane scrollPane;
    /**
     * When non-null, the entity list draws from it and WorkspaceListener keeps it in step with
     * saves and removals. When null, the listener does nothing.
     */
    private EventList<T> parentList;

    /**
     * A null parent list makes the entity list load straight from the workspace.
     */
    public MasterView(Workspace workspace, Class<? extends T> baseClass) {
        this(workspace, baseClass, null);
    }

    /**
     * The blocker callbacks use statusLabel and table, which exist only after getComponent has
     * built the UI, so the list is expected to block only after that.
     */
    public MasterView(Workspace workspace, Class<? extends T> baseClass, EventList<T> parentList) {
        this.workspace = workspace;
        this.baseClass = baseClass;
        this.parentList = parentList;
        if(parentList == null){
            entities = new JPAIdEventList<T>(baseClass, workspace);
        }else{
            entities = new JPAIdEventList<T>(baseClass, parentList);
        }
        // The cache size comes from the preference, falling back to 1000 when it is not set.
        Integer cacheSize = Preferences.get("epos.master.cacheSize", 1000);
        entities.setCacheSize(cacheSize);
        // While the list loads, block holds table updates and spins the busy label. unblock
        // releases them, stops the spinner, repaints and refreshes the element count.
        entities.setBlocker(new JPAEventList.Blocker() {
            public void block() {
                lockUpdates();
                statusLabel.setBusy(true);
            }

            public void unblock() {
                unlockUpdates();
                statusLabel.setBusy(false);
                table.repaint();
                updateStatusLabel();
            }
        });

        // Looked up through the plugin instance factory and consulted by runAlgorithm to find
        // algorithms that fit the selection.
        algorithmHandler = InstanceFactory.getInstance().get(AlgorithmHandler.class);
        // With a null workspace no listener is registered, so saves and removals are never
        // mirrored into a parent list.
        if (workspace != null) {
            workspace.addStorageServiceListener(new WorkspaceListener());
        }
    }

    /**
     * A null table marks the UI as not yet built. initComponents must run before initLogic,
     * because initLogic attaches listeners to table, scrollPane and mainPanel.
     */
    public JComponent getComponent() {
        if (table == null) {
            initComponents();
            initLogic();
        }
        return mainPanel;
    }

    /**
     * Called around bulk changes so the table does not refresh midway. Every caller in this class
     * has a matching unlock in a finally block, a task callback, the blocker's unblock or the
     * ancestor listener.
     */
    public void lockUpdates() {
        // Lock access to the table while filling data
        entities.lockUpdate();
    }

    public void unlockUpdates() {
        // Unlock access to the table, so the table will update
        entities.unlockUpdate();
    }

    /**
     * Wires selection, mouse, visibility and list-change handling. It depends on the components
     * created by initComponents.
     */
    protected void initLogic() {
        // Setup Selection listeners
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events and events that arrive while updates are locked are skipped, so
                // rows changing under a lock do not produce transient selections.
                if (!e.getValueIsAdjusting() && !entities.isUpdateLocked()) {
                    updateStatusLabel();
                    if (table.getSelectedRowCount() == 1 && table.getSelectedRow() >= 0) {
                        // Only valid because the table model is built directly over entities, so
                        // row n is element n.
                        T entity = entities.get(table.getSelectedRow());
                        // This is a reference comparison. A different instance that is equal to
                        // the current one still triggers a property change.
                        if (entity != getSingleSelection()) {
                            setSingleSelection(entity);
                        }
                    } else {
                        if (getSingleSelection() != null) {
                            setSingleSelection(null);
                        }
                    }
                }
            }
        });

        // listen for mouse actions in the scroll pane (area outside the table rows)
        scrollPane.addMouseListener(new MouseAdapter() {
            // Both press and release are checked because Swing reports the popup trigger on press
            // on some platforms and on release on others.
            @Override
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click opens the entity. Other buttons and single
                // clicks are ignored here.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    handleDoubleClick();
                }
            }

            // Right-clicking an unselected row first makes that row the sole selection. Clicking
            // inside an existing selection keeps it, so a popup acts on all selected rows. For
            // example, with rows 2–4 selected, a click on row 3 keeps all three, while a click on
            // row 7 selects only 7. Points below the last row give -1 and leave the selection
            // alone.
            private void evaluatePopup(MouseEvent e) {
                // Events on the scroll pane arrive in its coordinates and must be converted before
                // rowAtPoint can map them to a table row.
                Point tablePoint = SwingUtilities.convertPoint(scrollPane, e.getPoint(), table);
                int row = table.rowAtPoint(tablePoint);
                if (row >= 0 && !table.getSelectionModel().isSelectedIndex(row)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
                if (e.isPopupTrigger() && isOpenPopup()) {
                    openPopup(e);
                }
            }
        });

        // listen for mouse actions in the table
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    handleDoubleClick();
                }
            }

            private void evaluatePopup(MouseEvent e) {
                // Events from the table itself are already in table coordinates, so no conversion
                // is needed.
                Point tablePoint = e.getPoint();
                int row = table.rowAtPoint(tablePoint);
                if (row >= 0 && !table.getSelectionModel().isSelectedIndex(row)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
                if (e.isPopupTrigger() && isOpenPopup()) {

                    openPopup(e);
                }
            }
        });
        table.setDropTarget(new DropTarget());

        // Listen for ancestor events to unlock the table automatically if an ancestor is set
        // (e.g. if it was selected the first time)
        mainPanel.addAncestorListener(new AncestorListener() {
            // Showing the panel releases updates, and removing it from its parent holds them
            // again, so a hidden view is not redrawn on every change.
            public void ancestorAdded(AncestorEvent event) {
                unlockUpdates();
            }

            public void ancestorRemoved(AncestorEvent event) {
                lockUpdates();
            }

            // Movement does not affect whether updates should flow.
            public void ancestorMoved(AncestorEvent event) {
            }
        });

        // Update status label
        entities.addListEventListener(new ListEventListener<T>() {
            // Any change to the list, including filtering and resets, refreshes the counts.
            public void listChanged(ListEvent<T> event) {
                updateStatusLabel();
            }
        });
        updateStatusLabel();
    }


    /**
     * Produces text such as "1200 Elements / 3 Selected" for 1200 listed entities and three
     * selected rows. The statusLabel check covers list events that arrive before initComponents.
     * Once the label exists the table does too, since initComponents creates the table first.
     */
    private void updateStatusLabel() {
        if (statusLabel != null && entities != null) {
            statusLabel.setText(entities.size() + " Elements / " + table.getSelectedRowCount() + " Selected");
        }
    }

    /**
     * Reloads the selected entity from the workspace so it opens in its current state, and keeps
     * the old instance if the refresh fails. It then triggers the first item of the view manager's
     * open menus, which acts as the default open action.
     */
    protected void handleDoubleClick() {
        T selected = getSingleSelection();
        if (selected == null) {
            return;
        }
        try {
            // refresh takes and returns a list; the single entity sent in comes back at index 0.
            selected = workspace.refresh(Arrays.asList(selected)).get(0);
        } catch (StorageServiceException e) {
            e.printStackTrace();
        }
        Pair<JMenuItem, JMenu> menus = EposUI.getInstance().getViewManager().getOpenMenus(selected);
        // Nothing opens when the view manager offers no default item or that item has no action.
        if (menus.first != null && menus.first.getAction() != null) {
            menus.first.getAction().actionPerformed(null);
        }
    }

    /**
     * A null or blank term such as "   " clears the filter, while "abc" filters on "abc" as typed.
     * The unlock sits in finally so the table is released even if filtering throws.
     */
    protected void filter(String term) {
        if (entities == null) {
            return;
        }
        lockUpdates();
        try {
            if (term == null || term.trim().length() == 0) {
                entities.clearFilter();
            } else {
                entities.filterAll(term);
            }
        } finally {
            unlockUpdates();
        }
    }

    public boolean isCheckForAlgorithms() {
        return checkForAlgorithms;
    }

    public void setCheckForAlgorithms(boolean checkForAlgorithms) {
        this.checkForAlgorithms = checkForAlgorithms;
    }

    /**
     * Built on first request. In REGULAR mode the search runs when the field fires its action
     * rather than on every keystroke, and the cancel button clears the filter.
     */
    public JTextComponent getSearchField() {
        if (searchField == null) {
            final JXSearchField search = ComponentUtils.createSearchField();
            search.setSearchMode(JXSearchField.SearchMode.REGULAR);
            search.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    filter(search.getText());
                }
            });
            search.setCancelAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    filter(null);
                }
            });
            searchField = search;
        }
        return searchField;
    }

    /**
     * The format is read first because its filter fields and sortable properties configure the
     * entity list. The model, table, scroll pane and status label are then assembled into
     * mainPanel, with the list in the centre, the status line below and the filter view above when
     * one is set.
     */
    protected void initComponents() {
        // GUI initialization
        EntityTableFormat entityFormat = createTableFormat();
        TableFormat format = entityFormat.getFormat();
        entities.setAvailableFilters(entityFormat.getFilterFields());
        tableModel = new EventTableModel<T>(entities, format) {
            private static final long serialVersionUID = -5473562128062262724L;
            private boolean nullpointerWarningTriggered = false;
            protected TransformedList<T, T> createSwingThreadProxyList(EventList<T> source) {
                return null;
            }

            // A TableFormat that throws NullPointerException yields an empty cell instead of
            // breaking painting. The warning is logged only once per model instance.
            @Override
            public Object getValueAt(int row, int column) {
                try {
                    return super.getValueAt(row, column);
                } catch (NullPointerException e) {
                    if(!nullpointerWarningTriggered){
                        log.warn("Null Pointer Exception in MasterView table model element: "+row+"/"+column+" ! Please ensure that your TableFormat can handle null values!");
                        nullpointerWarningTriggered = true;
                    }
                    return null;
                }
            }
        };

        table = ComponentUtils.createTable(tableModel);
        scrollPane = ComponentUtils.createScrollPane(table);

        // Sorting works on the entity list itself, using the properties the format marks as
        // sortable.
        TableUtils.makeSortable(table, entities, entityFormat.getSortableProperties());
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setDragEnabled(true);
        // Dragging, cut, copy and paste move entities through this view acting as the provider,
        // using the entity data flavor registered below.
        table.setTransferHandler(new EntityTransferHandler(this, false));

        CutCopyPasteUtils.registerCutCopyPasteBindings(table, false);
        CutCopyPasteUtils.setCopyEnabled(table, true);
        CutCopyPasteUtils.setCutEnabled(table, true);
        CutCopyPasteUtils.setPasteEnabled(table, true);
        CutCopyPasteUtils.registerDataFlavors(table, EntityTransferable.entityTransferFlavor);

        TableUtils.installColumnHider(table);

        // The ActionMap is built from the @Action methods declared in MasterView with this
        // instance as their target. Only delete gets a key binding on the table.
        ActionMap actions = Epos.getAppContext().getActionMap(MasterView.class, this);
        ComponentUtils.registerAction(table, actions.get("delete"));

        // A small busy spinner doubles as the status text line.
        statusLabel = new JXBusyLabel(new Dimension(10,10));
        statusLabel.setPreferredSize(new Dimension(200, 16));
        statusLabel.setFont(ComponentUtils.DEFAULT_TEXT_FONT.deriveFont(10f));
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        statusLabel.setText("");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        mainPanel = ComponentUtils.createPanel();
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(statusLabel, BorderLayout.SOUTH);
        if (filterView != null) {
            mainPanel.add(filterView, BorderLayout.NORTH);
        }
    }

    protected JTable getTable() {
        return table;
    }

    /**
     * Supplies the columns, filter fields and sortable properties. Its format must cope with null
     * values, as getValueAt shows.
     */
    protected abstract EntityTableFormat<? super T> createTableFormat();


    protected int getSelectionCount(){
        return table.getSelectedRowCount();
    }


    /**
     * The popup appears at the event's position on whichever component was clicked, the table or
     * the scroll pane.
     */
    protected void openPopup(MouseEvent e) {
        JPopupMenu pop = createPopup();
        pop.show((Component) e.getSource(), e.getX(), e.getY());
    }

    /**
     * Built anew for each popup so enablement follows the current selection. With nothing selected
     * only refresh and the open menus stay enabled. The open menus are looked up for the entity
     * when exactly one row is selected, and for null otherwise.
     */
    protected JPopupMenu createPopup() {
        JPopupMenu pop = new JPopupMenu();
        ActionMap actions = Epos.getAppContext().getActionMap(MasterView.class, this);
        JMenuItem export = ComponentUtils.createPopupItem(actions.get("export"));
        JMenuItem run = ComponentUtils.createPopupItem(actions.get("runAlgorithm"));
        JMenuItem delete = ComponentUtils.createPopupItem(actions.get("delete"));
        JMenuItem appendName = ComponentUtils.createPopupItem(actions.get("appendToName"));
        JMenuItem refresh = ComponentUtils.createPopupItem(actions.get("refresh"));

        if (getSelectionCount() == 0) {
            run.setEnabled(false);
            delete.setEnabled(false);
            appendName.setEnabled(false);
            export.setEnabled(false);
        }

        Pair<JMenuItem, JMenu> open = null;
        if (getSelectionCount() == 1) {
            open = EposUI.getInstance().getViewManager().getOpenMenus(getSelected().get(0));
        } else {
            open = EposUI.getInstance().getViewManager().getOpenMenus(null);
        }


        pop.add(run);
        pop.add(refresh);
        pop.addSeparator();
        pop.add(open.first);
        pop.add(open.second);
        pop.addSeparator();
        pop.add(export);
        pop.add(delete);
        pop.add(appendName);
        return pop;
    }

    /**
     * Resets the entity list and redraws the table. Before the UI is built there is no table, but
     * entities is always set by the constructor, so getComponent must have run first.
     */
    @Action
    public void refresh() {
        if (entities != null) {
            entities.reset();
            table.revalidate();
            table.repaint();
        }
    }

    /**
     * Returns a Task for the action framework to run, or null when nothing is selected or the
     * dialog is cancelled. The selection is captured before the table is cleared, because
     * getSelected reads the table's selected rows.
     */
    @Action
    public Task appendToName() {
        if (getSelectionCount() == 0) {
            return null;
        }
        final List<T> selected = getSelected();
        table.clearSelection();
        final JTextField name = ComponentUtils.createTextFieldPrompt("Append");
        int ret = DialogUtils.showQuestion(getComponent(), "Append to name", "Append text to name", name);
        if (ret == DialogUtils.OK_OPTION) {
            // The lock is taken before the task starts, and finished or interrupted release it
            // once the save is done.
            lockUpdates();
            return new EposTask(getComponent(), "Assign Gene name") {
                @Override
                protected Object doInBackground() throws Exception {
                    String names = name.getText();
                    setMessage("Append to name " + names);
                    for (T entity : selected) {
                        // Appends with one space, so name "A" with text "x" becomes "A x", and
                        // empty text gives "A ".
                        entity.setName(entity.getName() + " " + names);
                    }
                    workspace.save(selected);
                    return null;
                }

                @Override
                protected void finished() {
                    super.finished();
                    unlockUpdates();
                }

                @Override
                protected void interrupted(InterruptedException e) {
                    super.interrupted(e);
                    unlockUpdates();
                }
            };
        }
        return null;
    }

    @Action
    public void export() {
        // A base class of BaseEntity passes null as the type, leaving the exporter unrestricted.
        // Any narrower class limits it to that type.
        ExporterWizard.show(table, (baseClass == BaseEntity.class ? null : baseClass), getSelected());
    }

    @Action
    public void exportws() {
        // Always exports with BaseEntity as the type, whatever this view's base class is.
        ExporterWizard.show(table, BaseEntity.class, getSelected());
    }

    @Action
    public void runAlgorithm() {
        // With checkForAlgorithms the algorithms are looked up anew for each selection; otherwise
        // a list once set is kept. A single-item list runs at once, and a longer one is shown
        // sorted by name.
        if (availableAlgorithms == null || isCheckForAlgorithms()) {
            // Select available algorithms
            List<T> selected = getSelected();
            // The cache is cleared before any lookup, so with an empty selection, or with checking
            // on, a list from an earlier selection is never reused.
            setAvailableAlgorithms(null);
            if (isCheckForAlgorithms() && selected.size() > 0) {
                // check individial elements and whole list
                List<AlgorithmDescription> single = algorithmHandler.getAvailableAlgorithms(selected.get(0));
                // The result is the union of algorithms for the first element and for the whole
                // selection, without duplicates. For example, single [A, B] and multi [B, C] give
                // [A, B, C].
                List<AlgorithmDescription> multi = algorithmHandler.getAvailableAlgorithms(selected);
                for (AlgorithmDescription algorithmDescription : multi) {
                    if (!single.contains(algorithmDescription)) {
                        single.add(algorithmDescription);
                    }
                }
                setAvailableAlgorithms(single);
            }
        }
        if (availableAlgorithms == null || availableAlgorithms.size() == 0) {
            // no algorithm available for this input, nothing to run
        } else if (availableAlgorithms.size() == 1) {
            runAlgorithm(availableAlgorithms.get(0));
        } else {
            // user has to select an algorithm
            ArrayList<AlgorithmDescription> sortedAlgorithms = new ArrayList<AlgorithmDescription>(availableAlgorithms);
            // String.compareTo orders by character code, so "Zeta" sorts before "alpha".
            Collections.sort(sortedAlgorithms, new Comparator<AlgorithmDescription>() {
                public int compare(AlgorithmDescription algorithmDescription, AlgorithmDescription algorithmDescription1) {
                    return algorithmDescription.getName().compareTo(algorithmDescription1.getName());
                }
            });
            final JList algos = ComponentUtils.createList(sortedAlgorithms);
            int ret = DialogUtils.showQuestion(getComponent(), "Select Method", "Please select the algorithm you want to execute",
                    ComponentUtils.createScrollPane(algos));
            // Nothing runs on cancel or when no list item was picked.
            if (ret == DialogUtils.OK_OPTION) {
                Object selectedAlgorithm = algos.getSelectedValue();
                if (selectedAlgorithm != null) {
                    runAlgorithm((AlgorithmDescription) selectedAlgorithm);
                }
            }
        }
    }


    /**
     * Opens the first application registered for AlgorithmDescription in a new window. If that
     * application is an AlgorithmApplication, it hands over the current selection as input,
     * reading the selection again at that moment.
     */
    private void runAlgorithm(AlgorithmDescription algorithmDescription) {
        ApplicationDescription algoView = InstanceFactory.getInstance().get(ApplicationHandler.class).getApplicationDescriptions(AlgorithmDescription.class).get(0);
        ViewManager vm = InstanceFactory.getInstance().get(ViewManager.class);
        final ApplicationContainer applicationContainer = vm.showView(algoView, algorithmDescription, true);
        vm.newWindow();
        final Application application = applicationContainer.getApplication();
        if (application instanceof AlgorithmApplication) {
            AlgorithmApplication algorithmApplication = (AlgorithmApplication) application;
            algorithmApplication.setFirstMatchingInput(getSelected());
        }
    }

    /**
     * Returns a background Task, or null for an empty selection. Updates are locked while the
     * workspace removes the entities. The failed, finished and interrupted callbacks all unlock,
     * and a failure also logs the error and tells the user.
     */
    @Action
    public Task delete() {
        final List<T> selected = getSelected();
        table.clearSelection();
        if (selected != null && selected.size() > 0) {
            return new EposTask(getComponent()) {
                @Override
                protected Object doInBackground() throws Exception {
                    lockUpdates();
                    setMessage("Deleting Objects...");
                    workspace.remove(selected);
                    return null;
                }

                @Override
                protected void failed(Throwable cause) {
                    unlockUpdates();
                    Logger.getLogger(getClass()).error("Error while removing entities !", cause);
                    DialogUtils.showErrorMessage(table, "Error while deleting elements!", "An error occurd while removing entities. " +
                            "Please check if one of the Items you want to remove is still in use and try again.");
                }

                @Override
                protected void finished() {
                    super.finished();
                    unlockUpdates();
                }

                @Override
                protected void interrupted(InterruptedException e) {
                    super.interrupted(e);
                    unlockUpdates();
                }
            };
        }
        return null;
    }

    @Action
    public void addFilter() {
        // Does nothing when no filter view is set.
        if (filterView != null) {
            filterView.addFilter();
        }
    }

    /**
     * For an id-backed list, this builds a separate id list from the selected rows' ids, so the
     * result is read through entity ids rather than table rows. If that fails for any reason, or
     * the list is not id-backed, it falls back to a DelegateList over the selected row indices.
     */
    public List<T> getSelected() {
        EventList<T> list = getEntities();
        if (list instanceof JPAIdEventList) {
            // in case of an IdList we generate a new list where ids can be retriefed from the elements instead
            // from the ROW
            try {
                JPAIdEventList<T> idList = new JPAIdEventList<T>(baseClass, workspace);
                idList.setBlock(true);
                idList.setFixedList(true);
                JPAIdEventList<T> old = (JPAIdEventList<T>) list;
                for (int row : table.getSelectedRows()) {
                    idList.addId(old.getId(row));
                }
                return idList;
            } catch (Exception ignored){

            }

        }

        return new DelegateList<T>(list, table.getSelectedRows());
    }

    /**
     * Refuses all entity imports. Subclasses can override this to accept drops or pastes.
     */
    public boolean importData(List<? extends T> entities, int action) {
        return false;
    }

    /**
     * Refuses all file imports in the same way.
     */
    public boolean importFiles(List<? extends WorkspaceFile> entities, int action) {
        return false;
    }

    /**
     * PropertyChangeSupport skips the event when the old and new values are equal and both
     * non-null.
     */
    public void setSingleSelection(T singleSelection) {
        BaseEntity oldSelection = this.singleSelection;
        this.singleSelection = singleSelection;
        firePropertyChange("singleSelection", oldSelection, singleSelection);
    }

    public T getSingleSelection() {
        return singleSelection;
    }

    protected EventList<T> getEntities() {
        return entities;
    }

    /**
     * True only when a filter view has been set.
     */
    public boolean isFilterable() {
        return filterView != null;
    }

    /**
     * Package-private. runAlgorithm calls it to clear and refill the algorithm cache.
     */
    void setAvailableAlgorithms(List<AlgorithmDescription> availableAlgorithms) {
        this.availableAlgorithms = availableAlgorithms;
    }

    /**
     * Does nothing before getComponent has built the table.
     */
    public void clearSelection() {
        if (table != null) {
            table.clearSelection();
        }
    }

    public void setOpenPopup(boolean openPopup) {
        this.openPopup = openPopup;
    }

    public boolean isOpenPopup() {
        return openPopup;
    }

    /**
     * Uses table without a null check, so it needs the UI built. With parentList null,
     * WorkspaceListener stops mirroring events.
     */
    public void clearParentList() {
        parentList = null;
        table.clearSelection();
        entities.setParentList(null);
    }

    /**
     * The selection is cleared first because its row indices refer to rows of the previous list.
     * This also needs the UI built.
     */
    public void setParentList(EventList<T> parentList) {
        table.clearSelection();
        this.parentList = parentList;
        entities.setParentList(parentList);
    }

    /**
     * Reads the enclosing view's current parentList and baseClass at each event, so parent-list
     * changes take effect immediately.
     */
    class WorkspaceListener implements StorageServiceListener {
        /**
         * Saved entities of baseClass are copied into the parent list under its write lock.
         */
        public void entitiesSaved(StorageServiceEvent event) {
            // safety
            if (parentList == null) {
                // Without a parent list there is nothing to mirror.
                return;
            }

            Collection collection = event.getEntities();
            try {
                // The write lock keeps readers of the parent list from seeing it while it is being
                // modified. The unlock in finally releases it even if an update throws.
                parentList.getReadWriteLock().writeLock().lock();
                if (collection != null) {
                    for (Object entity : collection) {
                        // Entities of other types, including superclasses of baseClass, are
                        // ignored.
                        if (baseClass.isAssignableFrom(entity.getClass())) {
                            // An Update replaces the equal element found by indexOf, and is
                            // dropped if no equal element is in the list. Any other event type
                            // appends, so a newly saved entity appears at the end of the parent
                            // list.
                            if (event.getEventType().equals(StorageServiceEvent.Type.Update)) {
                                int index = parentList.indexOf(entity);
                                if (index >= 0) {
                                    parentList.set(index, (T) entity);
                                }
                            } else {
                                parentList.add((T) entity);
                            }
                        }
                    }
                }
            } finally {
                parentList.getReadWriteLock().writeLock().unlock();
            }
        }

        /**
         * Removes the first equal occurrence of each removed entity of the base type, under the
         * parent list's write lock. A null collection skips locking entirely.
         */
        public void entitiesRemoved(StorageServiceEvent event) {
            // safety
            if (parentList == null) {
                return;
            }

            Collection collection = event.getEntities();
            if (collection != null) {
                try {
                    parentList.getReadWriteLock().writeLock().lock();
                    for (Object entity : collection) {
                        if (baseClass.isAssignableFrom(entity.getClass())) {
                            parentList.remove(entity);
                        }
                    }
                } finally {
                    parentList.getReadWriteLock().writeLock().unlock();
                }
            }
        }

        /**
         * Transaction notifications are ignored, and canRemove and canSave below return null for
         * every event, so only saves and removals change this view.
         */
        public void globalTransactionEvent(StorageService service) {

        }

        public String canRemove(StorageServiceEvent event) {
            return null;
        }

        public String canSave(StorageServiceEvent event) {
            return null;
        }
    }


}
