/*
 * Checks two ComponentUtils helpers: a button group component built for multiple selection, and
 * makeTable, whose renderer shows a null Date cell as empty text.
 */
package epos.ui.util;

import static org.junit.Assert.*;

import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.Test;

public class ComponentUtilsTest {

    @Test
    public void multipleSelectionLetsEveryButtonOfTheGroupStaySelected() {
        ButtonGroup group = new ButtonGroup();
        JToggleButton[] buttons = {new JToggleButton("a"), new JToggleButton("b"), new JToggleButton("c"), new JToggleButton("d")};
        for (JToggleButton b : buttons) group.add(b);
        // The component holds one child per button, four here; the test then selects all four and
        // expects each one to stay selected, which a plain ButtonGroup does not allow.
        assertEquals(4, ComponentUtils.getButtonGroupComponent(group, true).getComponentCount());
        for (JToggleButton b : buttons) b.setSelected(true);
        for (JToggleButton b : buttons) assertTrue(b.getText(), b.isSelected());
    }

    @Test
    public void emptyDateCellShowsNothing() {
        JXTable table = ComponentUtils.makeTable(new JXTable(new DefaultTableModel(new Object[][]{{null}}, new Object[]{"Created"}) {
            public Class<?> getColumnClass(int column) {
                return Date.class;
            }
        }));
        assertEquals("", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0)).getText());
    }
}
