/*
 * Stacks filter rows vertically, one ColumnMatcherView per ColumnMatcher created in the shared
 * TableFilter. A glue component always stays last, so rows are inserted before it, and a component
 * count above one means rows exist. The panel is hidden while it has no rows. Only the first row
 * hides its join box. A row's remove button reaches removeColumnView through the property-change
 * listener.
 */
package epos.ui.util.tables;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TableFilterView extends JPanel implements PropertyChangeListener {
	private TableFilter tableFilter;
	private List<ColumnMatcherView> views = new ArrayList<ColumnMatcherView>();

	public TableFilterView(TableFilter tableFilter) {
		super();
		this.tableFilter = tableFilter;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setVisible(false);
		add(Box.createGlue());
	}

	public void addFilter() {
		ColumnMatcherView view = createFilterComponent();
		// Minimum and maximum heights are pinned to the preferred height, so BoxLayout stretches a
		// row only in width.
		Dimension pref = view.getPreferredSize();
		view.setMinimumSize(new Dimension(0, pref.height));
		view.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));

		add(view, getComponentCount() - 1);
		setVisible(true);
		((JComponent) getParent()).revalidate();
		getParent().repaint();
		views.add(view);
		checkConcationationButtons();
	}

	private void checkConcationationButtons() {
		for (int i = 0; i < views.size(); i++) {
			views.get(i).setConcatinationsEnabled(i > 0);
		}
	}

	ColumnMatcherView createFilterComponent() {
		ColumnMatcher matcher = tableFilter.createColumnMatcher();

		@SuppressWarnings("unchecked")
		ColumnMatcherView view = new ColumnMatcherView(matcher, tableFilter
				.getColumns());
		view.addPropertyChangeListener(this);
		return view;
	}

	/**
	 * The matcher is removed, firing a change, before the join boxes are rechecked. Through its
	 * listener, the new first row is then forced to And.
	 */
	void removeColumnView(ColumnMatcherView view) {

		view.removePropertyChangeListener(this);
		remove(view);
		views.remove(view);
		tableFilter.removeColumnMatcher(view.getMatcher());
		checkConcationationButtons();
		setVisible(getComponentCount() > 1);
		((JComponent) getParent()).revalidate();
		getParent().repaint();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("removedFromView")) {
			ColumnMatcherView view = (ColumnMatcherView) evt.getSource();
			removeColumnView(view);
		}
	}
}
