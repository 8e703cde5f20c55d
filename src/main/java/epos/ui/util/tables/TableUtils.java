/*
 * Configures Swing JTables: header-click sorting, per-column format strings, column widths, and a
 * header popup that hides and restores columns. Under ITunesTableUI, the TableFormat overload of
 * makeSortable routes header clicks to a delegate that sets a ColumnComparator (wrapped in
 * InverseComparator for descending) on the SortedList; with any other UI it installs Glazed Lists'
 * TableComparatorChooser. The JPAEventList overload instead passes a field name and direction to
 * the list's own sort. installColumnHider builds one ColumnHiderItem per column present at install
 * time, and each item keeps its TableColumn so the column can be removed and re-added.
 */
package epos.ui.util.tables;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.explodingpixels.macwidgets.plaf.ITunesTableUI;

import epos.ui.util.InverseComparator;
import epos.util.JPAEventList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableUtils {


    public static <T> void makeSortable(final JTable table, TableFormat<T> format, final SortedList<T> elements) {


        // The UI type is checked once at install, so switching the table's UI later does not
        // switch the sorting mechanism.
        if (table.getUI() instanceof ITunesTableUI) {

            com.explodingpixels.widgets.TableUtils.makeSortable(table, new com.explodingpixels.widgets.TableUtils.SortDelegate() {

                @Override
                public void sort(int column, com.explodingpixels.widgets.TableUtils.SortDirection sortDirection) {

                    // The table's own selection model is detached while the comparator changes and
                    // restored afterwards, so selection updates caused by the reordering land on a
                    // throwaway model.
                    ListSelectionModel selectionModel = table.getSelectionModel();
                    table.setSelectionModel(new DefaultListSelectionModel());
                    if (sortDirection == com.explodingpixels.widgets.TableUtils.SortDirection.DESCENDING) {

                        elements.setComparator(new InverseComparator(new ColumnComparator<T>(format, column)));
                    } else {
                        elements.setComparator(new ColumnComparator<T>(format, column));
                    }
                    table.setSelectionModel(selectionModel);

                }

            });

        } else {
            // SINGLE_COLUMN limits sorting to one column at a time.
            TableComparatorChooser.install(table, elements, TableComparatorChooser.SINGLE_COLUMN, format);
        }

    }

    /**
     * fields is indexed by the column index the delegate reports; a null entry leaves that column
     * unsortable, and an index past the array's end throws ArrayIndexOutOfBoundsException.
     */
    public static <T> void makeSortable(final JTable table, final JPAEventList list, final String[] fields) {

        com.explodingpixels.widgets.TableUtils.makeSortable(table, new com.explodingpixels.widgets.TableUtils.SortDelegate() {
            @Override
            public void sort(int column, com.explodingpixels.widgets.TableUtils.SortDirection sortDirection) {
                String field = fields[column];
                if (field != null) {

                    // The unlock sits in finally, so a failing sort still releases the lock.
                    list.lockUpdate();
                    try {
                        list.sort(field, (sortDirection == com.explodingpixels.widgets.TableUtils.SortDirection.DESCENDING ? JPAEventList.SortOrder.Descending : JPAEventList.SortOrder.Ascending));

                    } finally {
                        list.unlockUpdate();
                    }
                }
            }
        });
    }

    /**
     * Make the given Table Column formated via a given FormatString.
     * The new TableCellRenderer uses the old one as default.
     */
    public static void formatTableColumn(JTable table, final int colum, final String formatString) {
        // The renderer is captured once from row 0 at install time; renderers set on the column
        // afterwards are not wrapped.
        final TableCellRenderer oldRenderer = table.getCellRenderer(0, colum);

        table.getColumnModel().getColumn(colum).setCellRenderer(new TableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The value is formatted before delegation, so the old renderer only ever sees a
                // String; for example, "%.2f" turns 3.14159 into "3.14", while a value that does
                // not fit the format throws at paint time.
                return oldRenderer.getTableCellRendererComponent(table, String.format(formatString, value), isSelected, hasFocus, row, column);
            }

        });
    }

    public static void setColumnWidth(JTable table, int column, int width) {
        TableColumn col = table.getColumnModel().getColumn(column);
        col.setPreferredWidth(width);
        col.setWidth(width);
    }

    /**
     * Setting min and max to the same width keeps the column from being resized.
     */
    public static void setColumnWidthFixed(JTable table, int column, int width) {
        TableColumn col = table.getColumnModel().getColumn(column);
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setMinWidth(width);
        col.setMaxWidth(width);
    }

    /**
     * Installs a ColumnHider on the given table.
     */
    public static void installColumnHider(final JTable table) {
        final TableColumnModel columnModel = table.getColumnModel();

        final JPopupMenu menu = new JPopupMenu("Columns");

        // Only columns present now get a menu item, and each item records its position at this
        // moment as the index to restore to.
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            menu.add(new ColumnHiderItem(columnModel, i));
        }

        // Both press and release are checked because platforms differ in which of the two reports
        // the popup trigger.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            private void evaluatePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    menu.show(table.getTableHeader(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * hidden holds header texts; every item whose text equals one of them is unchecked and its
     * column removed, including duplicates of the same header name.
     */
    public static void installColumnHider(final JTable table, List<String> hidden) {
        final TableColumnModel columnModel = table.getColumnModel();

        final JPopupMenu menu = new JPopupMenu("Columns");

        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            menu.add(new ColumnHiderItem(columnModel, i));
        }

        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                evaluatePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluatePopup(e);
            }

            private void evaluatePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    menu.show(table.getTableHeader(), e.getX(), e.getY());
                }
            }
        });

        // A null or empty list leaves all columns visible.
        if (hidden != null && hidden.size() > 0) {
            for (Component component : menu.getComponents()) {
                if (component instanceof ColumnHiderItem) {
                    ColumnHiderItem menuItem = (ColumnHiderItem) component;
                    if (hidden.contains(menuItem.getText())) {
                        menuItem.hideColumn();
                    }
                }
            }
        }


    }

    /**
     * Helper class to support the Column Hider menu.
     * Shown by TableUtils.installColumnHider
     *
     * @see TableUtils#installColumnHider
     */
    private static class ColumnHiderItem extends JCheckBoxMenuItem implements ActionListener {

        /**
         * The TableColumn reference is kept because a removed column is no longer reachable
         * through the model; index is its original position.
         */
        private TableColumn column;
        private TableColumnModel columnModel;
        private int index;

        private ColumnHiderItem(TableColumnModel columnModel, int index) {
            // The menu text is the header value's toString at construction, so a null header value
            // fails here, and later header changes do not rename the item.
            super(columnModel.getColumn(index).getHeaderValue().toString());

            this.columnModel = columnModel;
            this.index = index;
            this.column = columnModel.getColumn(index);

            addActionListener(this);

            // Starts checked, since the column is in the model when the menu is built.
            setSelected(true);

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // By the time the action fires, the check box has already toggled, so isSelected gives
            // the new state.
            if (isSelected()) {
                // Add Column
                columnModel.addColumn(column);
                // Reset Position
                if (columnModel.getColumnCount() > this.index) {
                    // addColumn appends at the end, so the column is moved back to its original
                    // index. For example, with A B C D E, hiding B gives A C D E; re-showing
                    // appends to give A C D E B, then moves position 4 to 1, giving A B C D E. If
                    // too few columns remain for that index, it stays last.
                    columnModel.moveColumn(columnModel.getColumnCount() - 1, this.index);
                }
            } else {
                // Remove Column
                columnModel.removeColumn(column);
            }

        }

        /**
         * Removes the column and unchecks the item directly, without going through
         * actionPerformed.
         */
        public void hideColumn() {

            columnModel.removeColumn(column);
            setSelected(false);
        }
    }

    /**
     * Simple comparator used to sort the items in a table
     * when the column headers are clicked.
     *
     */
    private static class ColumnComparator<E> implements Comparator<E> {
        /**
         * The object used to lookup values from table cells.
         */
        private TableFormat<? super E> tableFormat;
        /**
         * The column of the entity to use for comparison.
         */
        private int column;
        /**
         * The chosen comparator
         */
        private Comparator comparator = null;

        /**
         * Creates the Comparator for the specified column in the
         * specified table format.
         */
        public ColumnComparator(TableFormat<? super E> tableFormat, int column) {
            // Defaults to comparing the values as Comparables.
            this(tableFormat, column, GlazedLists.comparableComparator());
        }

        /**
         * Creates the Comparator for the specified column in the
         * specified table format.
         */
        public ColumnComparator(TableFormat<? super E> tableFormat, int column, Comparator comparator) {
            this.column = column;
            this.tableFormat = tableFormat;
            this.comparator = comparator;

            // A non-null per-column comparator from an AdvancedTableFormat replaces the comparator
            // passed in; a null one keeps it.
            if (tableFormat instanceof AdvancedTableFormat) {
                // use that table format's value comparator
                final AdvancedTableFormat<? super E> advancedTableFormat = (AdvancedTableFormat<? super E>) tableFormat;
                Comparator columnComparator = advancedTableFormat.getColumnComparator(column);
                if (columnComparator != null) {
                    this.comparator = columnComparator;
                }
            }
        }


        /**
         * Compares the column values of alpha and beta. Null values
         * are sorted after all other values.
         */
        public int compare(E alpha, E beta) {
            // on what should the comparison be based?
            final Object alphaField = tableFormat.getColumnValue(alpha, column);
            // Both values are looked up through the TableFormat, so the sort follows what the
            // column displays rather than the element itself.
            final Object betaField = tableFormat.getColumnValue(beta, column);

            try {
                // A null on either side sorts after non-null values; two nulls are equal.
                if (alphaField == null) {
                    return betaField == null ? 0 : 1;
                }

                if (betaField == null) {
                    return -1;
                }

                // Reached only when both values are non-null.
                return comparator.compare(alphaField, betaField);

            } catch (ClassCastException e) {

                IllegalStateException illegalStateException;

                // The message depends on whether the comparator is the object returned by
                // comparableComparator, which separates values that are not Comparable from a
                // failing custom comparator.
                if (comparator == GlazedLists.comparableComparator()) {
                    illegalStateException = new IllegalStateException("TableComparatorChooser can not sort objects \"" + alphaField + "\", \"" + betaField + "\" that do not implement Comparable.");
                } else {
                    illegalStateException = new IllegalStateException("TableComparatorChooser can not sort objects \"" + alphaField + "\", \"" + betaField + "\" using the provided Comparator.");
                }

                // The original ClassCastException is kept as the cause.
                illegalStateException.initCause(e);
                throw illegalStateException;
            }
        }
    }
}
