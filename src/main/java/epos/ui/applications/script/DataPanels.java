/*
 * Rebuilds this panel's contents from the data inputs of the application's current script, with
 * one DataPanel per input name. Panels are kept across rebuilds, so the data in them survives as
 * long as their input stays declared. When there are panels, they go into a StackPanel under a
 * header that holds the add/remove data actions and previous/next navigation. When there are none,
 * one large add-data button fills the area. activeDataPanel follows the shown stack index, so
 * removeActivePanel knows which panel to drop; removeActivePanel then calls apply again.
 */
package epos.ui.applications.script;

import epos.ui.Applications;
import epos.ui.util.ComponentUtils;
import epos.ui.util.components.StackPanel;
import epos.workspace.Workspace;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class DataPanels extends JPanel {
	private GroovyApplication application;
	private List<DataPanel> dataPanels;
	private Workspace workspace;
	/**
	 * Index into dataPanels of the shown panel. It starts at 0 by Java default and becomes -1 only
	 * when removeActivePanel empties the list.
	 */
	private int activeDataPanel;

	DataPanels(GroovyApplication application, Workspace workspace) {
		this.application = application;
		this.workspace = workspace;
		dataPanels = new ArrayList<DataPanel>();
		this.setLayout(new BorderLayout());
	}

	public void apply() {
		// clear all
		removeAll();

		GroovyScript script = application.getScript();
		// if there is no loaded script present nothing to do
		if (script == null) {
			revalidate();
			repaint();
			return;
		}

		// get all needed datainputs, keeping the panels (and their data) of inputs still declared
		Map<String, Class> inputs = script.getDataInputs();
		// Panels whose names are no longer declared are discarded. The remaining panels keep their
		// list order and their data.
		dataPanels.removeIf(p -> !inputs.containsKey(p.getName()));

		for (Map.Entry<String, Class> stringClassEntry : inputs.entrySet()) {
			String name = stringClassEntry.getKey();
			// ensure that each dataInput get a DataPanel
			DataPanel dataPanel = null;
			// Panels are matched to inputs by exact, case-sensitive name comparison.
			for (DataPanel p : dataPanels) {
				if (p.getName().equals(name)) {
					dataPanel = p;
					break;
				}
			}
			// A missing input gets a new empty panel appended at the end, so it appears after the
			// kept panels.
			if (dataPanel == null) {
				dataPanel = new DataPanel(stringClassEntry.getKey(),
						stringClassEntry.getValue(), workspace);
				dataPanel.setBorder(ComponentUtils.createInsetBorder(1, 1, 0,
						1));
				dataPanel
						.installDraggableWidgetOnSplitPane(application.dataEditorSplit);
				dataPanels.add(dataPanel);
			}
		}

		if (dataPanels.size() > 0) {
			// prepare some navigation ui.
			final JLabel headerText = ComponentUtils.createLabel();
			// create stack
			final StackPanel stackPanel = new StackPanel(
					new ArrayList<JComponent>(dataPanels));
			// Keeps activeDataPanel in step with user navigation, so the next removeActivePanel or
			// apply acts on the panel actually shown.
			stackPanel.addPropertyChangeListener("activeIndex",
					new PropertyChangeListener() {
						/**
						 * {@inheritDoc}
						 * 
						 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
						 */
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							activeDataPanel = stackPanel.getActiveIndex();
						}
					});

			// create header panel
			final JPanel header = ComponentUtils.createPanel();
			header.setLayout(new MigLayout("ins 3, fill"));
			header.add(headerText, "push");

			// add navigation bars from built in action lists
			final ActionMap actions = Applications.getActions(stackPanel);
			// The add/remove data actions come from the application's action map, and
			// previous/next come from the stack's action map.
			ActionMap thisactions = Applications.getActions(application);
			JComponent addDataBar = ComponentUtils
					.createButtonGroupComponent(new Action[] {
							thisactions.get("addData"),
							thisactions.get("removeData") });
			JComponent buttonBar = ComponentUtils
					.createButtonGroupComponent(new Action[] {
							actions.get("previous"), actions.get("next") });
			header.add(addDataBar);
			header.add(buttonBar, "wrap");

			// create panel for tabs
			final JPanel stack = ComponentUtils.createPanel();
			stack.setLayout(new BorderLayout());
			stack.add(header, BorderLayout.NORTH);
			stack.add(stackPanel, BorderLayout.CENTER);

			// set stack and navigate to active datapanel
			if (activeDataPanel >= 0) {
				stackPanel.setActiveIndex(activeDataPanel);
			} else {
				// if there was no active panel select last panel
				stackPanel.setActiveIndex(dataPanels.size() - 1);
			}

			// add the global stage components with dataPanels
			add(stack, BorderLayout.CENTER);
		} else {
			// With no inputs declared, the add-data action is offered as a large centered icon
			// button.
			Action dataAction = Applications.getActions(application).get(
					"addData");
			Icon bigIcon = Applications.getResources(GroovyApplication.class)
					.getIcon("addData.Action.bigIcon");

			JButton button = ComponentUtils.createToolbarIconButton(dataAction);
			button.setHorizontalAlignment(SwingConstants.CENTER);
			button.setVerticalAlignment(SwingConstants.CENTER);
			button.setIcon(bigIcon);
			add(button, BorderLayout.CENTER);
		}
		// After removeAll and add, Swing must re-lay out and repaint, or the old children would
		// stay visible.
		revalidate();
		repaint();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Iterable<? extends DataPanel> getPanels() {
		return dataPanels;
	}

	/**
	 * Example: with 3 panels and index 2 active, removal leaves 2 panels and clamps the index to
	 * 1. The panel is detached from its current parent before apply builds a new stack. If the
	 * script still declares that name, apply creates a fresh empty panel for it. Returns the
	 * removed name, or null when the index is out of range.
	 */
	public String removeActivePanel() {
		if (activeDataPanel >= 0 && dataPanels.size() > activeDataPanel) {
			DataPanel p = dataPanels.get(activeDataPanel);
			if (p.getParent() != null) {
				p.getParent().remove(p);
			}
			dataPanels.remove(p);
			if (activeDataPanel >= dataPanels.size()) {
				activeDataPanel = dataPanels.size() - 1;
			}
			apply();
			return p.getName();
		}
		return null;
	}

}
