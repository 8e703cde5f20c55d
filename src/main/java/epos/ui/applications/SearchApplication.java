/*
 * Searches the workspace from a search field and lists the scored hits in a table that can be
 * sorted by column, dragged from, and opened by double-click or through a popup menu. getBody
 * builds the field, the sorted event list and the table, then calls initLogic. Each search action
 * replaces the list contents with the service's results. Selection changes publish the single
 * selected result as the "singleSelection" property. getSelected maps the selected rows to their
 * hit entities and refreshes them through the workspace. getMenu reuses the same search field as
 * the top toolbar, so it depends on getBody having run.
 */
package epos.ui.applications;

import appcore.application.AbstractApplication;
import appcore.application.ApplicationComponent;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.impl.sort.TableColumnComparator;
import ca.odell.glazedlists.swing.EventTableModel;

import com.explodingpixels.widgets.TableUtils;
import com.google.inject.Inject;

import epos.Epos;
import epos.ui.Applications;
import epos.ui.EposUI;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.util.components.EntityProvider;
import epos.ui.util.components.EntityTransferHandler;
import epos.util.Pair;
import epos.workspace.BaseEntity;
import epos.workspace.SearchService;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceFile;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXSearchField;

/**
 * This object is passed to the table's EntityTransferHandler, which gets entities from it.
 */
public class SearchApplication extends AbstractApplication implements EntityProvider<BaseEntity> {

    private Workspace workspace;
    private SearchService<BaseEntity> searchService;

    private JXSearchField search;
    private SortedList<SearchService.SearchResult<BaseEntity>> entities;
    private JTable table;
    /**
     * This holds the selected result when exactly one row is selected, and null otherwise.
     */
    private SearchService.SearchResult singleSelection;

    @Inject
    public SearchApplication(Workspace workspace, SearchService<BaseEntity> searchService) {
        this.workspace = workspace;
        this.searchService = searchService;
    }

    /**
     * Unlike a cached body, every call builds a new field, list and table and overwrites the
     * fields.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public JComponent getBody() {

        search = ComponentUtils.createSearchField();
        // The listener reads entities, which is only assigned further down; that works because an
        // action can fire only after getBody has finished.
        search.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String query = search.getText();

                try {

                    // Results replace the old ones rather than adding to them. If search throws,
                    // the error dialog appears and the previous results stay, because clear only
                    // runs after the search succeeds.
                    List<SearchService.SearchResult<BaseEntity>> list = searchService.search(query);
                    entities.clear();
                    entities.addAll(list);

                } catch (Exception e1) {
                    DialogUtils.showErrorMessage(search, "Error while searching",
                            "An error occured while searching the workspace:\n " + e1.getMessage());
                }
            }
        });

        // The initial comparator orders hits by ascending score. The difference is truncated to an
        // int, so for example scores 0.9 and 0.2 give (int) 0.7 = 0 and count as equal.
        entities = new SortedList<SearchService.SearchResult<BaseEntity>>(
                new BasicEventList<SearchService.SearchResult<BaseEntity>>(),
                new Comparator<SearchService.SearchResult<BaseEntity>>() {

                    @Override
                    public int compare(SearchService.SearchResult<BaseEntity> o1,
                                       SearchService.SearchResult<BaseEntity> o2) {
                        return (int) (o1.getScore() - o2.getScore());
                    }
                });

        SearchTableFormat format;
        // format is kept in a local so the sort delegate below can compare by its column values.
        table = ComponentUtils.createTable(new EventTableModel(entities, format =
                new SearchTableFormat()));
        table.setDragEnabled(true);
        table.setTransferHandler(new EntityTransferHandler(this));
        table.setDropTarget(new DropTarget());

        // Column 5 is "Score" in SearchTableFormat; it is drawn as a bar.
        table.getColumnModel().getColumn(5).setCellRenderer(new ScoreCellRenderer());



        // sort by the clicked column, descending reverses the column order
        TableUtils.makeSortable(table, new TableUtils.SortDelegate() {

            @Override
            public void sort(int i, TableUtils.SortDirection sortDirection) {
                // Setting a new comparator re-sorts the SortedList, and the table model follows
                // the list. Descending simply reverses the ascending column comparator.
                if (sortDirection == TableUtils.SortDirection.DESCENDING) {

                    entities.setComparator(Collections.reverseOrder(new TableColumnComparator(
                            format, i)));

                } else {
                    entities.setComparator(new TableColumnComparator(format, i));
                }
            }
        });


        // initLogic needs both table and entities to exist already.
        initLogic();

        return ComponentUtils.createScrollPane(table);
    }

    protected void initLogic() {
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag selection are ignored. A single row inside the
                // list's bounds becomes the single selection; zero rows or several rows clear it.
                if (!e.getValueIsAdjusting()) {
                    if (table.getSelectedRows().length == 1 && table.getSelectedRow() >= 0) {
                        if (table.getSelectedRow() < entities.size()) {
                            SearchService.SearchResult selected = entities.get(table.getSelectedRow());
                            setSingleSelection(selected);
                        }
                    } else {
                        setSingleSelection(null);
                    }
                }
            }
        });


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
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (e.getClickCount() == 2) {
                        handleDoubleClick();
                    }
                }
            }

            /**
             * Selects the row under the mouse and opens the popup menu on a popup trigger
             *
             * @param e the MouseEvent
             */
            private void evaluatePopup(MouseEvent e) {
                // Pressing on a row that is not selected first makes it the only selection, so the
                // popup acts on the row under the mouse. Pressing inside an existing
                // multi-selection keeps that selection.
                int row = table.rowAtPoint(e.getPoint());
                if (!table.getSelectionModel().isSelectedIndex(row)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                }
                // The trigger is tested on both press and release, because platforms differ on
                // which event is the popup trigger.
                if (e.isPopupTrigger()) {
                    openPopup(getSelected(), e);
                }
            }
        });

        // This sets a new DropTarget on the table again, replacing the one set in getBody.
        table.setDropTarget(new DropTarget());

    }

    protected void handleDoubleClick() {
        SearchService.SearchResult<BaseEntity> searchResult = getSingleSelection();
        if (searchResult == null) {
            return;
        }
        BaseEntity selected = searchResult.getHit();

        try {
            // The entity is re-read by id so the open action gets the stored version. If that
            // fails, the hit from the search result is used instead.
            selected = workspace.find(selected.getId());
        } catch (StorageServiceException e) {
            e.printStackTrace();
        }

        // open this entity... if possible
        Pair<JMenuItem, JMenu> menus = EposUI.getInstance().getViewManager().getOpenMenus(selected);

        // The first menu item is the open entry. Its action is invoked directly, with no event,
        // only when it has an action.
        if (menus.first != null && menus.first.getAction() != null) {
            menus.first.getAction().actionPerformed(null);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void openPopup(List<BaseEntity> selected, MouseEvent e) {
        JPopupMenu pop = new JPopupMenu();

        Epos.getAppContext().getActionMap(SearchApplication.class, this);

        Pair<JMenuItem, JMenu> open = null;

        // Open menus for a specific entity are requested only when exactly one entity is selected;
        // otherwise getOpenMenus gets null.
        if (selected != null && selected.size() == 1) {
            BaseEntity s = selected.get(0);
            open = EposUI.getInstance().getViewManager().getOpenMenus(s);
        } else {
            // no single selection
            open = EposUI.getInstance().getViewManager().getOpenMenus(null);
        }

        // Both parts of the pair are added to the popup: the single item and then the submenu.
        pop.add(open.first);
        pop.add(open.second);
        pop.show(table, e.getX(), e.getY());
    }

    @Override
    public List<BaseEntity> getSelected() {
        // The selected rows are mapped to their hits in row order and then refreshed through the
        // workspace. If the refresh fails, the unrefreshed hits are returned.
        int[] idx = table.getSelectedRows();
        List<BaseEntity> list = new ArrayList<BaseEntity>();
        for (int i = 0; i < idx.length; i++) {
            list.add(entities.get(idx[i]).getHit());
        }
        try {
            list = workspace.refresh(list);
        } catch (StorageServiceException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * does not import
     */
    @Override
    public boolean importData(List<? extends BaseEntity> entities, int action) {
        return false;
    }

    /**
     * File imports are also refused, with false for every input.
     */
    @Override
    public boolean importFiles(List<? extends WorkspaceFile> entities, int action) {
        return false;
    }

    @Override
    public ApplicationComponent getMenu(ApplicationComponent.Position position) {

        // Only the TOP position gets a toolbar, and that toolbar holds the search field; every
        // other position gets null.
        if (position == ApplicationComponent.Position.TOP) {

            return Applications.buildToolbar().add(search).getToolbar();
        }

        return null;
    }

    /**
     * Each result is split into six columns: five come from the hit entity and the score comes
     * from the result itself. Any other index yields null.
     */
    class SearchTableFormat implements TableFormat<SearchService.SearchResult<BaseEntity>> {

        final String[] NAMES = {"ID", "Name", "Note", "Modified", "Created", "Score"};

        @Override
        public int getColumnCount() {
            return NAMES.length;
        }

        @Override
        public String getColumnName(int i) {
            return NAMES[i];
        }

        @Override
        public Object getColumnValue(SearchService.SearchResult<BaseEntity> result, int i) {

            BaseEntity baseEntity = result.getHit();

            switch (i) {
                case 0:
                    return baseEntity.getId();
                case 1:
                    return baseEntity.getName();
                case 2:
                    return baseEntity.getNote();
                case 3:
                    return baseEntity.getLastModification();
                case 4:
                    return baseEntity.getCreateDate();
                case 5:
                    return result.getScore();

                default:
                    return null;
            }
        }
    }

    /**
     * The old value is read as an argument before the assignment updates the field, so listeners
     * receive both the old and the new selection.
     */
    public void setSingleSelection(SearchService.SearchResult singleSelection) {
        this.pcs.firePropertyChange("singleSelection", this.singleSelection,
                this.singleSelection = singleSelection);
    }

    public SearchService.SearchResult<BaseEntity> getSingleSelection() {
        return singleSelection;
    }

    // score cell renderer
    class ScoreCellRenderer extends JComponent implements TableCellRenderer {

        /**
         * This is the value of the cell being painted, set on each render call.
         */
        float score = 0.0f;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {

            // The cast relies on the Score column holding Float values from getScore.
            score = (Float) value; // assume float

            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The bar length scales with the score, which is expected in 0..1. For example, a
            // width of 104 and a score of 0.5 give w = 50, so vertical lines are drawn at x = 2,
            // 4, …, 48.
            int w = (int) ((getWidth() - 4) * score);

            for (int c = 2; c < w; c += 2) {
                g.drawLine(c, 2, c, getHeight() - 2);
            }
        }
    }
}
