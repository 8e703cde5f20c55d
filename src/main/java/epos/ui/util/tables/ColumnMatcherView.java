/*
 * Builds one Swing row for editing a single ColumnMatcher. The row holds a join box, a column box,
 * an operator box, a search field and a remove button, laid out right-aligned. Each control's
 * action pushes its selection into the matcher. A NumberFormatException from parsing is shown in a
 * red label instead of propagating. The column passed to the matcher is the column box's index, so
 * the names list must be in the table format's column order. Removal is reported as a
 * "removedFromView" property change for the container to handle.
 */
package epos.ui.util.tables;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import epos.ui.util.ComponentUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class ColumnMatcherView<T> extends JPanel {
	private ColumnMatcher<T> matcher;
	private EventList<String> columns;
	private EventList<TableFilter.Operator> operators;
	private EventList<TableFilter.Concatiantion> concatiantions;
	AbstractButton removeButton;
	private JComboBox concatBox;

	public ColumnMatcherView(final ColumnMatcher<T> matcher, List<String> columns) {
		super();
		this.matcher = matcher;

		this.columns = new BasicEventList<String>();
		this.columns.addAll(columns);

		operators = new BasicEventList<TableFilter.Operator>();
		Collections.addAll(operators, TableFilter.Operator.values());

		concatiantions = new BasicEventList<TableFilter.Concatiantion>();
		Collections.addAll(concatiantions, TableFilter.Concatiantion.values());

		// The starting selections are the first column, Contains and the first join value, And,
		// which equal the matcher's own defaults, so no event is needed to sync them.
		final JComboBox columnsBox = ComponentUtils.createComboBox(
				this.columns, this.columns.get(0));

		final JComboBox predicatesBox = ComponentUtils.createComboBox(
				operators, TableFilter.Operator.CONTAINS);
		concatBox = ComponentUtils.createComboBox(this.concatiantions,
				this.concatiantions.get(0));
		final JTextField textField = ComponentUtils.createSearchField();

		removeButton = ComponentUtils.createToolbarButton("");

		removeButton.setIcon(ComponentUtils.MINUS_ICON);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeFromView();
			}
		});
		// Look-and-feels that read this client property draw the boxes in their small size.
		columnsBox.putClientProperty("JComponent.sizeVariant", "small");
		concatBox.putClientProperty("JComponent.sizeVariant", "small");
		predicatesBox.putClientProperty("JComponent.sizeVariant", "small");
		errorLabel = ComponentUtils.createLabel("", Color.RED);
		// The builder lays out directly into this panel, and the leading glue pushes every control
		// to the right; the panel getPanel returns is this one, so its result is not kept.
		ButtonBarBuilder bb = new ButtonBarBuilder(this);
		bb.addGlue();
		bb.addFixed(errorLabel);
		bb.addFixed(concatBox);
		bb.addFixed(columnsBox);
		bb.addFixed(predicatesBox);
		bb.addFixed(textField);
		bb.addFixed(removeButton);
		bb.getPanel();

		// The text reaches the matcher only when the field fires its action. Each action clears
		// any earlier error before trying again.
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setError("");
				try {
					matcher.setFilterText(textField.getText());
				} catch (NumberFormatException e1) {
					setError("Unable to parse number");
				}

			}
		});
		columnsBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setError("");
				try {
					// Changing the column reparses the current text against the new column type,
					// so non-numeric text on a numeric column raises the parse error here.
					matcher.setColumn(columnsBox.getSelectedIndex());
				} catch (NumberFormatException e1) {
					setError("Unable to parse number");
				}
			}
		});
		predicatesBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setError("");
				try {
					matcher.setOperator((TableFilter.Operator) predicatesBox
							.getSelectedItem());
				} catch (NumberFormatException e1) {
					setError("Unable to parse number");
				}
			}
		});
		// Setting the join only fires a change and parses nothing, so no error handling is needed.
		concatBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				matcher
						.setConcatiantion((TableFilter.Concatiantion) concatBox
								.getSelectedItem());
			}
		});

	}

	private JLabel errorLabel;

	public void setError(String text) {
		errorLabel.setText(text);
	}

	protected void removeFromView() {
		// The old and new values always differ, so the event fires on every click.
		firePropertyChange("removedFromView", false, true);
	}

	/**
	 * Forcing And on a row whose join box is hidden makes the box's listener set And on the
	 * matcher too, so an empty condition there stays neutral.
	 */
	public void setConcatinationsEnabled(boolean enabled) {
		concatBox.setVisible(enabled);
		revalidate();
		repaint();
		if (!enabled)
			concatBox.setSelectedItem(TableFilter.Concatiantion.And);
	}

	public ColumnMatcher getMatcher() {
		return matcher;
	}

	
}
