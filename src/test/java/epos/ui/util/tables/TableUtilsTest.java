/*
 * Tests header sorting and the column filter over Glazed Lists on the words pear, apple and plum.
 * FORMAT shows the word in one sortable column. WORDS shows the word, its length and its first
 * letter, with no comparators. The filter tests put a FilterList over a TableFilter and check the
 * visible rows after each change to a column matcher; the rows update with no refresh call.
 */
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

    /**
     * A single String column compared in natural order, which the header-click sort uses.
     */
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

    /** Name, length and first letter of a word. */
    private static final AdvancedTableFormat<String> WORDS = new AdvancedTableFormat<String>() {
        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            return "Column " + column;
        }

        public Object getColumnValue(String s, int column) {
            // Column 1 gives the Integer length and column 2 the Character first letter; for
            // example, apple gives 5 and a.
            return column == 0 ? s : column == 1 ? (Object) s.length() : (Object) s.charAt(0);
        }

        public Class getColumnClass(int column) {
            return column == 0 ? String.class : column == 1 ? Integer.class : Character.class;
        }

        public Comparator getColumnComparator(int column) {
            // Null comparators; this format only serves the filter test.
            return null;
        }
    };

    /**
     * A new list on each call, so no test sees another's changes; filtered rows keep this order,
     * pear before apple.
     */
    private static EventList<String> names() {
        EventList<String> names = new BasicEventList<String>();
        names.addAll(Arrays.asList("pear", "apple", "plum"));
        return names;
    }

    @Test
    public void headerClickSortsAPlainTable() {
        // A null comparator keeps source order until the header is clicked.
        SortedList<String> sorted = new SortedList<String>(names(), null);
        JTable table = new JTable(new EventTableModel<String>(sorted, FORMAT));
        TableUtils.makeSortable(table, FORMAT, sorted);
        JTableHeader header = table.getTableHeader();
        // A single click at 5,5 falls on column 0 and sorts it ascending.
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
        // Starting with p keeps pear and plum.
        starts.setFilterText("p");
        assertEquals(Arrays.asList("pear", "plum"), rows);
        // A second matcher left at its default operator narrows the rows further: of pear and plum
        // only pear matches ea.
        ColumnMatcher<String> contains = filter.createColumnMatcher();
        contains.setFilterText("ea");
        assertEquals(Arrays.asList("pear"), rows);
        // Removing the matcher brings back the rows the first matcher alone allows.
        filter.removeColumnMatcher(contains);
        assertEquals(Arrays.asList("pear", "plum"), rows);
    }

    @Test
    public void conditionEditsShowTheRightRows() {
        TableFilter<String> filter = new TableFilter<String>(WORDS);
        FilterList<String> rows = new FilterList<String>(names(), filter);
        ColumnMatcher<String> c = filter.createColumnMatcher();
        c.setOperator(TableFilter.Operator.EQAUL);
        c.setFilterText("plum");
        assertEquals(Arrays.asList("plum"), rows);
        // shorter text on a negated condition hides rows, longer text shows them; so can other,
        // longer text
        c.setOperator(TableFilter.Operator.NOTSTARTS);
        c.setFilterText("p");
        // Not starting with p leaves apple; with pl, pear comes back because only plum starts with
        // pl.
        assertEquals(Arrays.asList("apple"), rows);
        c.setFilterText("pl");
        assertEquals(Arrays.asList("pear", "apple"), rows);
        c.setOperator(TableFilter.Operator.CONTAINS);
        c.setFilterText("ea");
        // Each text replaces the one before, so only plu applies and only plum contains it.
        c.setFilterText("plu");
        assertEquals(Arrays.asList("plum"), rows);
        // cleared text no longer filters
        c.setFilterText("4");
        c.setColumn(1);
        // On the length column with text 4, operator L keeps only apple, length 5, and hides pear
        // and plum, length 4.
        c.setOperator(TableFilter.Operator.L);
        assertEquals(Arrays.asList("apple"), rows);
        // Empty text stops the condition from filtering, so all three rows return.
        c.setFilterText("");
        assertEquals(3, rows.size());
        // a letter compares with the text it shows
        c.setColumn(2);
        c.setOperator(TableFilter.Operator.EQAUL);
        // Column 2 holds Characters, yet the text p matches them, keeping pear and plum.
        c.setFilterText("p");
        assertEquals(Arrays.asList("pear", "plum"), rows);
        // an Or condition that gets its first text adds rows
        ColumnMatcher<String> or = filter.createColumnMatcher();
        or.setConcatiantion(TableFilter.Concatiantion.Or);
        // With Or a row passes when it meets either condition, so apple joins through app and all
        // three rows show.
        or.setFilterText("app");
        assertEquals(3, rows.size());
    }
}
