/*
 * Displays a map's entries as a two-column Key/Value table. setMap copies the map's entry set into
 * an event list that backs the table model. Entries added to or removed from the map later are not
 * picked up until setMap is called again.
 */
package epos.ui.util.components;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;

public class MapTable extends JPanel {

    private Map<?,?> map;
    private EventList<Map.Entry<?, ?>> entries = new BasicEventList<Map.Entry<?, ?>>();
    private EventTableModel model = new EventTableModel(entries, new Format());

    public MapTable(){
        JTable table = ComponentUtils.createTable(model);
        setLayout(new BorderLayout());
        add(ComponentUtils.createScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * The underlying map that is displayed
     */
    public Map<?, ?> getMap() {
        return map;
    }

    /**
     * Sets the underlying map that is displayed
     */
    public void setMap(Map<?, ?> map) {
        this.map = map;
        entries.clear();
        // A null map leaves the table empty, while getMap returns null.
        if(map != null) entries.addAll(map.entrySet());
    }

    class Format implements TableFormat<Map.Entry<?,?>>{
        public int getColumnCount() {return 2;}

        public String getColumnName(int i) {
            // Any index other than 0 is treated as the Value column, in both the name and the cell
            // value.
            return i==0 ? "Key" : "Value";
        }

        public Object getColumnValue(Map.Entry<?, ?> entry, int i) {
            return i == 0 ? entry.getKey() : entry.getValue();
        }

    }

}
