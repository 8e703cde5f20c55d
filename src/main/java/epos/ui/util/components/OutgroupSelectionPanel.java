/*
 * Lists outgroup names in a table with an editable checkbox column and keeps the checked names in
 * selectedOutgroups, separate from the displayed elements. Editing a checkbox goes through
 * OutgroupTableFormat.setColumnValue, which adds or removes the name. setOutgroups replaces the
 * displayed names and drops selections that are no longer offered. Listeners passed to
 * addChangeListener are attached to the displayed element list.
 */
package epos.ui.util.components;

import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.WritableTableFormat;

import epos.ui.util.ComponentUtils;
import epos.ui.util.tables.TableUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

public class OutgroupSelectionPanel extends JPanel {

    private List<String> selectedOutgroups = new ArrayList<String>();
    private ElementTablePanel<String> outgroupSelection = new ElementTablePanel<String>(null, new OutgroupTableFormat());

    public OutgroupSelectionPanel() {
        outgroupSelection.getElements().clear();
        outgroupSelection.setBorder(ComponentUtils.createInsetBorder(1,1,1,1));
        // Keeps the checkbox column narrow at 30 pixels.
        TableUtils.setColumnWidthFixed(outgroupSelection.getList(), 0, 30);
        setLayout(new BorderLayout());
        add(outgroupSelection, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200,250));
    }

    public List<String> getSelectedOutgroups() {
        // Read-only view that reflects later selection changes.
        return Collections.unmodifiableList(selectedOutgroups);
    }

    public void addChangeListener(ListEventListener<? super String> listener){
        outgroupSelection.getElements().addListEventListener(listener);
    }

    public void setOutgroups(List<String> outgroups){
        outgroupSelection.getElements().clear();
        outgroupSelection.getElements().addAll(outgroups);
        // Example: with [a, b] selected and new outgroups [b, c], the selection becomes [b].
        // Because selection is by name, a name listed twice shares one checkbox state.
        selectedOutgroups.retainAll(outgroups);
    }

    class OutgroupTableFormat implements AdvancedTableFormat<String>, WritableTableFormat<String> {

        private String[] cols = new String[]{"Selected", "Name"};

        /**
         * Boolean in column 0 makes the table render and edit that column as a checkbox.
         */
        public Class getColumnClass(int i) {
            return i == 0 ? Boolean.class : String.class;
        }

        public Comparator getColumnComparator(int i) {
            return null;
        }

        public boolean isEditable(String s, int i) {
            return i == 0;
        }

        public String setColumnValue(String s, Object o, int i) {
            // Only column 0 is editable, so o is the checkbox Boolean. The contains check keeps
            // each name at most once in the selection.
            if( (Boolean)o) {
                if (!selectedOutgroups.contains(s)) selectedOutgroups.add(s);
            }
            else selectedOutgroups.remove(s);
            return null;
        }

        public int getColumnCount() {
            return cols.length;
        }

        public String getColumnName(int i) {
            return cols[i];
        }

        public Object getColumnValue(String s, int i) {
            switch (i){
                // The checkbox state is derived from membership in the selection rather than
                // stored per row.
                case 0: return selectedOutgroups.contains(s);
                case 1: return s;
            }
            return null;
        }
    }

}
