/*
 * Shows one script data input: a header gives its variable name and the simple name of its
 * expected class, with the full class name as a tooltip. Below the header is an entity list that
 * holds the values for that input. The list's drag widget can be attached to a split pane, and the
 * list contents are handed out through getData.
 */
package epos.ui.applications.script;

import epos.ui.util.ComponentUtils;
import epos.ui.util.components.EntityListPanel;
import epos.workspace.Workspace;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class DataPanel extends JPanel {
	private EntityListPanel dataList;
	private String name;

	public DataPanel(String name, Class<?> dataClass, Workspace workspace) {
		this.name = name;
		JLabel nameLabel = ComponentUtils.createLabel(name);
		JLabel classLabel = ComponentUtils.createLabel(dataClass
				.getSimpleName());
		classLabel.setToolTipText(dataClass.getName());
		dataList = new EntityListPanel<Object>(dataClass, workspace, true);
		dataList.addFilter(dataClass);
		dataList.setDragText("Drag your data here");

		// Two columns: labels are right-aligned at preferred width, and values fill the rest. The
		// two header rows take preferred height, and the last row grows to fill the panel.
		setLayout(new MigLayout("ins 0, fill",
				// columns
				"[al right, p]3[fill, grow]",
				// rows
				"[p]3[p]0[fill, grow]"));

		add(ComponentUtils.createLabel("Variable:", Color.lightGray));
		add(nameLabel, "wrap");
		add(ComponentUtils.createLabel("Class:", Color.lightGray));
		add(classLabel, "wrap");
		// Spanning both columns lets the list use the full width under the two header rows.
		add(dataList, "span 2, grow");

	}

	/**
	 * Returns the variable name given to the constructor. DataPanels uses it to match existing
	 * panels to the script's declared inputs.
	 */
	@Override
	public String getName() {
		return name;
	}

	public Object getData() {
		return dataList.getElements();
	}

	public void installDraggableWidgetOnSplitPane(JSplitPane dataEditorSplit) {
		dataList.installDraggableWidgetOnSplitPane(dataEditorSplit);
	}

}
