package epos.ui.util.tables;

import static org.junit.Assert.*;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class TableUtilsTest {

    private static final AdvancedTableFormat<String> FORMAT = new AdvancedTableFormat<String>() {
        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int column) {
            return "Name";
        }

        public Object getColumnValue(String s, int column) {
            return s;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Comparator getColumnComparator(int column) {
            return GlazedLists.comparableComparator();
        }
    };

    private static EventList<String> names() {
        EventList<String> names = new BasicEventList<String>();
        names.addAll(Arrays.asList("pear", "apple", "plum"));
        return names;
    }

    @Test
    public void headerClickSortsAPlainTable() {
        SortedList<String> sorted = new SortedList<String>(names(), null);
        JTable table = new JTable(new EventTableModel<String>(sorted, FORMAT));
        TableUtils.makeSortable(table, FORMAT, sorted);
        JTableHeader header = table.getTableHeader();
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(Arrays.asList("apple", "pear", "plum"), sorted);
    }

    @Test
    public void columnConditionsFilterRows() {
        TableFilter<String> filter = new TableFilter<String>(FORMAT);
        FilterList<String> rows = new FilterList<String>(names(), filter);
        assertEquals(3, rows.size());
        ColumnMatcher<String> starts = filter.createColumnMatcher();
        starts.setOperator(TableFilter.Operator.STARTS);
        starts.setFilterText("p");
        assertEquals(Arrays.asList("pear", "plum"), rows);
        ColumnMatcher<String> contains = filter.createColumnMatcher();
        contains.setFilterText("ea");
        assertEquals(Arrays.asList("pear"), rows);
        filter.removeColumnMatcher(contains);
        assertEquals(Arrays.asList("pear", "plum"), rows);
    }
}
