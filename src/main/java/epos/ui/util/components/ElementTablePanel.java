/*
 * Shows a Glazed Lists event list in a table whose model and selection model both wrap that same
 * list, so row indices and selected elements stay in step. The add button hands the panel itself
 * to the supplied action, which can add through getElements; the remove button deletes whatever is
 * selected.
 */
package epos.ui.util.components;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;

import com.explodingpixels.macwidgets.SourceListControlBar;

import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * A table of elements above a control bar. With an AddElementsAction the bar has "+" (runs the
 * action) and "-" (removes the selected elements) buttons.
 */
public class ElementTablePanel<T> extends JPanel {

	public interface AddElementsAction {
		/**
		 * Receives the panel so the action can reach its elements.
		 */
		void addElements(ElementTablePanel p);
	}

	private final EventList<T> elements = new BasicEventList<T>();
	private final EventSelectionModel<T> selection;
	private final JTable table;
	private final SourceListControlBar controlBar;

	public ElementTablePanel(final AddElementsAction addAction, TableFormat<T> format) {
		super(new BorderLayout());
		table = ComponentUtils.createTable(new EventTableModel<T>(elements, format));
		selection = new EventSelectionModel<T>(elements);
		table.setSelectionModel(selection);
		JScrollPane scroll = ComponentUtils.createScrollPane(table);
		add(scroll, BorderLayout.CENTER);
		controlBar = ComponentUtils.createControlBar(false);
		// Without an action the bar has no buttons and the list changes only through getElements.
		if (addAction != null) {
			controlBar.createAndAddButton(ComponentUtils.PLUS_ICON, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addAction.addElements(ElementTablePanel.this);
				}
			});
			controlBar.createAndAddButton(ComponentUtils.MINUS_ICON, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					removeSelected();
				}
			});
		}
		add(controlBar.getComponent(), BorderLayout.SOUTH);
	}

	public EventList<T> getElements() {
		return elements;
	}

	/**
	 * A copy of the selected elements.
	 */
	public List<T> getSelected() {
		// Copying keeps the returned list fixed while removeSelected takes elements out, which
		// also changes the selection.
		return new ArrayList<T>(selection.getSelected());
	}

	public void removeSelected() {
		elements.removeAll(getSelected());
	}

	public JTable getList() {
		return table;
	}

	public SourceListControlBar getControlBar() {
		return controlBar;
	}
}
